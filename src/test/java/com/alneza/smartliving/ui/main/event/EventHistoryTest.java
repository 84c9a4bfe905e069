/*
 * Seeds a simulated lock with two alarm entries two days apart, opens its event history, and
 * checks that the app asked for the whole log and lists both entries newest first. The list is
 * then narrowed by the event-type menu and by a picked date, widened again with Today, and
 * searched by keyword; a second test checks that the search ignores case. logTexts reads whichever
 * list is on top, so one helper serves both the history and the search screens.
 */
package com.alneza.smartliving.ui.main.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.AppTestBase;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The event history of a lock, read from it (74B6) into the app's events and shown by day. */
public class EventHistoryTest extends AppTestBase {
    private static final String BATTERY = "The battery is low. Replace the batteries.";
    private static final String INSIDE = "The door was opened from inside.";

    @Before
    public void registeredLock() {
        frontDoor();
        // Entry times are in seconds since the epoch, as logAlarm takes them.
        long now = System.currentTimeMillis() / 1000;
        lock.logAlarm(0x16, 1, now - 2 * 86400);  // opened from inside, two days ago
        lock.logAlarm(0xA7, 0, now - 60);         // low battery, a minute ago
        lock.advertise();
    }

    @Test
    public void theLocksLogIsShownByDayFilteredAndSearched() throws Exception {
        openEvents();
        boolean fetched = false;
        for (NMessage m : lock.requests()) {
            // event and subEvent are bytes, so 0xB6 is cast to byte before comparing; a first data
            // byte of 0 is the request for the whole log.
            fetched |= m.event == 0x74 && m.subEvent == (byte) 0xB6 && m.data[0] == 0;
        }
        assertTrue("the whole log was not asked for", fetched);
        // Newest first: the low-battery entry from a minute ago comes before the one from two days
        // ago.
        assertEquals(Arrays.asList(BATTERY, INSIDE), logTexts());
        // the 5-day strip ends today and marks the days with events
        assertNotNull(shown(R.id.event_day_item_dot_icon_05));
        assertNull(shown(R.id.event_day_item_dot_icon_04));
        assertNotNull(shown(R.id.event_day_item_dot_icon_03));

        tap(R.id.event_history_more);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The bottom sheet is a dialog outside the activity's views, so its item is clicked
        // through the dialog.
        sheet.findViewById(R.id.bottom_sheet_event_menu_03).performClick();  // Warning
        pass(300);
        assertEquals(Arrays.asList(BATTERY), logTexts());

        tap(R.id.event_history_selected_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -2);
        // Moving the date back two days leaves only the entry logged then.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(300);
        assertEquals(Arrays.asList(INSIDE), logTexts());

        // After Today both entries are listed again, so neither the Warning filter nor the picked
        // date still applies.
        tap(R.id.event_history_search_keyword);  // Today
        pass(300);
        assertEquals(Arrays.asList(BATTERY, INSIDE), logTexts());

        tap(R.id.event_history_search);
        type(R.id.ex_edittext_input, "battery");
        tap(R.id.search_event_search);
        // The result is asserted straight after the tap, with no time passed, so the search must
        // fill its list at once.
        assertEquals(Arrays.asList(BATTERY), logTexts());
    }

    /** The search finds an event whatever the case of the words typed. */
    @Test
    public void aSearchTypedInAnotherCaseListsTheEvent() throws Exception {
        openEvents();
        tap(R.id.event_history_search);
        type(R.id.ex_edittext_input, "Battery");
        tap(R.id.search_event_search);
        assertEquals(Arrays.asList(BATTERY), logTexts());
    }

    /** The event texts listed on the top-most screen, newest first. */
    private List<String> logTexts() {
        // The search list is preferred when shown, as the search screen sits above the history and
        // both use the same item layout.
        RecyclerView list = (RecyclerView) (shown(R.id.search_event_recyclerview) != null
                ? shown(R.id.search_event_recyclerview) : shown(R.id.event_history_recyclerview));
        List<String> texts = new ArrayList<>();
        // Only the rows laid out as children are read, so the check relies on the few entries all
        // fitting on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.event_item_log_text)).getText().toString());
        }
        return texts;
    }

    private void openEvents() throws InterruptedException {
        openFromRow(R.id.home_device_item_events);
    }
}
