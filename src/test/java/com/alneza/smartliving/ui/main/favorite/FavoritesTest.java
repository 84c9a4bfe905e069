/*
 * Takes one advertising lock through a full favorite round trip: log in, open the group, star the
 * row, see the lock on the Favorite tab, then remove it from the detail's sheet. The star's image
 * alpha is its visible state, 0 when not a favorite and 255 when it is. Each UI change is checked
 * against GroupManager's isFavorite so the screen and the stored flag agree.
 */
package com.alneza.smartliving.ui.main.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;

/** The star on a list row and the detail's sheet make a lock a favorite; the Favorite tab lists it. */
public class FavoritesTest extends AppTestBase {

    @Before
    public void registeredLock() {
        frontDoor().advertise();
    }

    @Test
    public void theRowStarAddsTheLockToTheFavoriteTabAndTheDetailSheetRemovesIt() throws Exception {
        logIn();
        tap(R.id.group_item_base);
        pass(3000);
        ImageButton star = (ImageButton) shown(R.id.home_device_item_favorite);
        // The star starts fully transparent, so the lock is not yet a favorite.
        assertEquals(0, star.getImageAlpha());

        tap(R.id.home_device_item_favorite);
        assertEquals(255, star.getImageAlpha());
        assertTrue(GroupManager.getInstance().isFavorite(lock.id));

        activity.onBackPressed();
        settle();
        tap(R.id.bottom_tab_02_base);
        pass(1000);
        // The missing empty-state view shows the tab found at least one favorite.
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
        // After removal the tab falls back to its empty-state view, and no device row is left.
        assertNotNull(shown(R.id.main_home_empty_device));
        assertNull(shown(R.id.device_item_name));
    }
}
