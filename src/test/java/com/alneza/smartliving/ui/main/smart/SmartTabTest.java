/*
 * Checks that the Smart tab lists only the locks with smart unlock set, under their place's name,
 * and that ticking one in edit mode and confirming turns it off in KeyManager while the others
 * keep theirs. The keys are saved through KeyManager before sign-in so the app finds them when the
 * tab opens.
 */
package com.alneza.smartliving.ui.main.smart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.key.KeyManager;
import com.alneza.smartliving3.R;

import org.junit.Test;

/** The Smart tab lists the locks with smart unlock on; edit, tick, turn off. */
public class SmartTabTest extends AppTestBase {

    @Test
    public void tickedLocksHaveSmartUnlockTurnedOff() throws Exception {
        server.addAccount("smart", "pass1234", "Smart User", "01012345678");
        // Two locks get smart unlock at these coordinates; "Side door" gets none, so it must not
        // be listed.
        registeredLock("Garage", "A1B2C3D4E5F6", "Front door").setAutoUnlock(37.5665, 126.978);
        registeredLock("Garage", "A1B2C3D4E5F7", "Back door").setAutoUnlock(37.5665, 126.978);
        registeredLock("Garage", "A1B2C3D4E5F8", "Side door");
        KeyManager.getInstance().save();
        signIn("smart", "pass1234");

        tap("Smart");
        awaitText("Front door", 2000);
        assertNotNull(shownText("Back door"));
        assertNull(shownText("Side door"));
        assertNotNull(shownText("Garage"));

        // The same string opens edit mode and, once a lock is ticked, asks to confirm; with
        // nothing ticked the right appbar text is disabled.
        tap(string(R.string.cancellation));            // edit mode
        assertFalse(shown(R.id.appbar_right_text).isEnabled());
        tap("Back door");                               // tick
        assertTrue(shown(R.id.smart_list_item_check).isSelected());
        tap(string(R.string.cancellation));
        awaitText(string(R.string.DIALOG_TEXT_15_3), 1000);
        tap(R.id.popup_ok);

        // After the confirmation the list reloads without the ticked lock.
        awaitText("Front door", 1000);
        assertNull(shownText("Back door"));
        assertFalse(KeyManager.getInstance().getKeyWithAddress("A1B2C3D4E5F7").autoUnlock());
        assertTrue(KeyManager.getInstance().getKeyWithAddress("A1B2C3D4E5F6").autoUnlock());
    }
}
