package com.alneza.smartliving.ui.main.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.lock.StandInLock;

/** J16: the star on a list row and the detail's sheet make a lock a favorite; the Favorite tab lists it. */
public class FavoritesTest extends AppTestBase {
    private StandInLock lock;

    @Before
    public void registeredLock() {
        lock = new StandInLock("C4:7F:51:00:00:01");
        lock.storeKey("Home", "Front door");
        lock.advertise();
    }

    @After
    public void stopLock() {
        lock.stop();
    }

    @Test
    public void theRowStarAddsTheLockToTheFavoriteTabAndTheDetailSheetRemovesIt() throws Exception {
        logIn();
        tap(R.id.group_item_base);
        pass(3000);
        ImageButton star = (ImageButton) shown(R.id.home_device_item_favorite);
        assertEquals(0, star.getImageAlpha());

        tap(R.id.home_device_item_favorite);
        assertEquals(255, star.getImageAlpha());
        assertTrue(GroupManager.getInstance().isFavorite(lock.id));

        activity.onBackPressed();
        settle();
        tap(R.id.bottom_tab_02_base);
        pass(1000);
        assertNull(shown(R.id.main_home_empty_device));
        assertEquals("Front door", text(R.id.device_item_name));
        assertEquals(255, ((ImageButton) shown(R.id.home_device_item_favorite)).getImageAlpha());

        tap(R.id.device_item_base);
        pass(1000);
        tap(R.id.appbar_right_more);
        tapInSheet("Remove from favorites");
        assertFalse(GroupManager.getInstance().isFavorite(lock.id));

        activity.onBackPressed();
        pass(1000);
        assertNotNull(shown(R.id.main_home_empty_device));
        assertNull(shown(R.id.device_item_name));
    }

    /** Taps the row with this text on the bottom sheet shown on top. */
    private void tapInSheet(String text) throws InterruptedException {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue("no sheet shown\n" + screen(), sheet != null && sheet.isShowing());
        View v = findText(sheet.getWindow().getDecorView(), text);
        assertNotNull("\"" + text + "\" is not on the sheet", v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View c = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (c != null) return c;
            }
        }
        return null;
    }

    private void logIn() throws InterruptedException {
        server.addAccount("kim@example.com", "secret12", "Kim", "01012345678");
        launch();
        tap(R.id.permission_ok);
        await(R.id.login_button, 5000);
        type(R.id.login_id_text, "kim@example.com");
        type(R.id.login_passwd_text, "secret12");
        tap(R.id.login_button);
        await(R.id.group_item_base, 5000);
    }

    /** Lets time pass on the main clock while the app and the lock run, drawing each step. */
    private void pass(long ms) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 100) {
            root.draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            run(30);
        }
    }
}
