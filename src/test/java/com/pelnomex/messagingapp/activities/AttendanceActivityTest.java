/*
 * Robolectric tests that drive AttendanceActivity through its widgets against the backend server
 * that BackendTest provides, then check both the screen and the server's JSON state. Each test
 * starts from openAttendance, which returns only once both slots, all three member rows and the
 * end of loading are in. The table is read by walking its view tree. rows() reaches the list of
 * row views, column() turns one cell index into text or "checked"/"unchecked", and tapPresence
 * finds a member's row by name in column 1 and clicks cell 2. Server state is read or changed only
 * while holding the server's lock, since the server answers requests on other threads.
 */
package com.pelnomex.messagingapp.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.utils.UrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Taking a group's attendance from its card: slots and members, dates, the recorded sheet, first
 * submission, edits, search, sort and close.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceActivityTest extends BackendTest {

    /**
     * Member names in ascending order: the tests tap every member from it and also expect this
     * order after sorting on the name column.
     */
    private static final List<String> BY_NAME = Arrays.asList("Anil Joshi", "Karan Mehta", "Priya Nair");

    /**
     * The trainer opens the attendance of the classroom group and waits for today's two slots and
     * the three members.
     */
    private static AttendanceActivity openAttendance() throws Exception {
        // Signs in as a trainer and opens the attendance screen from a named group card through
        // one of its bottom boxes.
        HomeActivity home = TestSupport.signIn("9000000108", "nisha1234");
        TestSupport.groupCard(home, "Cash Handling").findViewById(R.id.rl_bottom_box_four).performClick();
        final AttendanceActivity screen = TestSupport.nextScreen(AttendanceActivity.class);
        // Slots and members arrive separately, so the wait needs two slots and three presence
        // cells (column 2) at once.
        TestSupport.waitFor(() -> slotCount(screen) == 2 && column(screen, 2).size() == 3);
        // Until every answer is in, the loader shows
        TestSupport.waitForLoaderGone(screen);
        return screen;
    }

    /**
     * An unset adapter counts as zero slots, so polling before the slots arrive returns 0 instead
     * of throwing.
     */
    private static int slotCount(AttendanceActivity screen) {
        Spinner slots = (Spinner) screen.findViewById(R.id.spinner_slot_fillter);
        return slots.getAdapter() == null ? 0 : slots.getAdapter().getCount();
    }

    /**
     * The table's child 0 is the header (the sort test clicks its children); child 1 wraps the
     * body, whose first child holds one view per row.
     */
    private static ViewGroup rows(AttendanceActivity screen) {
        ViewGroup table = (ViewGroup) screen.findViewById(R.id.sortable_tableview);
        return (ViewGroup) ((ViewGroup) table.getChildAt(1)).getChildAt(0);
    }

    /**
     * A column's cells as shown: text, or "checked"/"unchecked" for an editable presence box.
     */
    private static List<String> column(AttendanceActivity screen, int column) {
        List<String> cells = new ArrayList<>();
        ViewGroup rows = rows(screen);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row is a ViewGroup with one child per column: 0 holds a number, 1 the name and
            // 2 the presence cell, which is a CheckBox while editable and a TextView once
            // recorded.
            View cell = ((ViewGroup) rows.getChildAt(i)).getChildAt(column);
            cells.add(cell instanceof CheckBox ? (((CheckBox) cell).isChecked() ? "checked" : "unchecked")
                    : ((TextView) cell).getText().toString());
        }
        return cells;
    }

    private static void waitForColumn(final AttendanceActivity screen, final int column, String... cells) throws Exception {
        final List<String> expected = Arrays.asList(cells);
        TestSupport.waitFor(() -> expected.equals(column(screen, column)));
    }

    /**
     * Taps the presence box of the member, in the table's current order.
     */
    private static void tapPresence(AttendanceActivity screen, String name) {
        // indexOf gives -1 for a name the table does not show (for example one hidden by a
        // search); getChildAt(-1) returns null and the click then throws NullPointerException.
        int row = column(screen, 1).indexOf(name);
        ((ViewGroup) rows(screen).getChildAt(row)).getChildAt(2).performClick();
    }

    /**
     * Pending loads must end before the date field is tapped, so the loader wait comes first.
     */
    private static void pickDate(AttendanceActivity screen, Calendar date) throws Exception {
        TestSupport.waitForLoaderGone(screen);
        screen.findViewById(R.id.et_attn_date).performClick();
        // The picker opens after the click, so the test waits until the newest dialog is a showing
        // DatePickerDialog before setting the date.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Pressing the positive button is what hands the chosen date to the screen; updateDate
        // alone only moves the picker.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Today shifted by the offset in the default zone: 1 is tomorrow, -1 yesterday and 0 today.
     * Calendar.add rolls months, so -1 on the first of a month gives the previous month's last
     * day.
     */
    private static Calendar day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        return day;
    }

    private static String dateText(AttendanceActivity screen) {
        return ((EditText) screen.findViewById(R.id.et_attn_date)).getText().toString();
    }

    /**
     * Both ids overloads build sets, so expected and recorded ids compare without regard to order
     * or repeats.
     */
    private static Set<String> ids(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static Set<String> ids(JsonArray array) {
        Set<String> ids = new HashSet<>();
        for (JsonElement id : array) {
            ids.add(id.getAsString());
        }
        return ids;
    }

    /**
     * Returns a deep copy taken under the lock, so later server changes do not alter what the test
     * asserts on. A slot with no sheet yields null, and deepCopy then throws.
     */
    private JsonObject sheet(String slotId) {
        synchronized (server) {
            return server.state().getAsJsonObject("attendance").getAsJsonObject(slotId).deepCopy();
        }
    }

    @Test
    public void slotsOfThePickedDateAndTheMembersFillTheSheet() throws Exception {
        final AttendanceActivity screen = openAttendance();
        Spinner slots = (Spinner) screen.findViewById(R.id.spinner_slot_fillter);
        // Today's slots, in the order the spinner lists them.
        assertEquals("09:30 AM - 11:00 AM", slots.getAdapter().getItem(0).toString());
        assertEquals("02:00 PM - 03:30 PM", slots.getAdapter().getItem(1).toString());
        // Today's first slot has no sheet yet: every member is present and can be changed
        waitForColumn(screen, 2, "checked", "checked", "checked");

        // A future date is refused; date, slot and sheet stay, and the sheet goes to the shown slot
        tapPresence(screen, "Karan Mehta");
        String today = dateText(screen);
        pickDate(screen, day(1));
        TestSupport.waitFor(() -> screen.getString(R.string.date_cannot_be_in_future).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(today, dateText(screen));
        assertEquals(2, slotCount(screen));
        // The row is found by name because the row order is not fixed.
        assertEquals("unchecked", column(screen, 2).get(column(screen, 1).indexOf("Karan Mehta")));
        // The submission goes to today's first slot (slt41), which the screen still shows.
        screen.findViewById(R.id.btn_attn_submit).performClick();
        TestSupport.waitFor(() -> screen.findViewById(R.id.ibtn_edit).isShown());
        // Only the member unticked before the refused date is recorded absent.
        assertEquals(ids("usr107"), ids(sheet("slt41").getAsJsonArray("absent")));

        // Yesterday's slot has a recorded sheet: read only, with Edit
        pickDate(screen, day(-1));
        // Yesterday has exactly one slot.
        TestSupport.waitFor(() -> slotCount(screen) == 1);
        assertEquals("10:00 AM - 12:00 PM", slots.getAdapter().getItem(0).toString());
        // After the change of date, the test waits for three rows whose read-only column marks two
        // members Yes and the third No, in the order shown.
        TestSupport.waitFor(() -> column(screen, 1).size() == 3
                && column(screen, 2).equals(Arrays.asList(presenceByRow(screen, "Priya Nair", "Anil Joshi"))));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ibtn_edit).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_attn_submit).getVisibility());

        // Today's second slot: an empty sheet, editable again
        pickDate(screen, day(0));
        // Back to today, with two slots in the spinner.
        TestSupport.waitFor(() -> slotCount(screen) == 2);
        // The first slot's sheet loads behind the loader before the second can be picked
        TestSupport.waitForLoaderGone(screen);
        // Index 1 is the second slot. It has no sheet, so every box comes back ticked and
        // editable.
        slots.setSelection(1);
        waitForColumn(screen, 2, "checked", "checked", "checked");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_attn_submit).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ibtn_edit).getVisibility());
    }

    /**
     * The read-only presence column ("Yes"/"No") for the rows as they are shown.
     */
    private static String[] presenceByRow(AttendanceActivity screen, String... present) {
        // Maps each name in display order to the Yes or No string. Example: names shown as [X, Y,
        // Z] with present {Z, X} give [yes, no, yes].
        List<String> names = column(screen, 1);
        String[] cells = new String[names.size()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = screen.getString(Arrays.asList(present).contains(names.get(i)) ? R.string.yes : R.string.no);
        }
        return cells;
    }

    @Test
    public void firstSubmissionThenAnEditSendOnlyWhatTheyMust() throws Exception {
        final AttendanceActivity screen = openAttendance();
        tapPresence(screen, "Karan Mehta");
        screen.findViewById(R.id.btn_attn_submit).performClick();

        TestSupport.waitFor(() -> screen.findViewById(R.id.ibtn_edit).isShown());
        // The first submission records usr106 and usr109 as present and usr107, the unticked
        // member, as absent.
        assertEquals(ids("usr106", "usr109"), ids(sheet("slt41").getAsJsonArray("present")));
        assertEquals(ids("usr107"), ids(sheet("slt41").getAsJsonArray("absent")));
        // After the submit, the presence column is read-only and marks two members Yes.
        assertTrue(column(screen, 2).equals(Arrays.asList(presenceByRow(screen, "Priya Nair", "Anil Joshi"))));

        // An edit sends only the two changes and shows the new present set
        screen.findViewById(R.id.ibtn_edit).performClick();
        // Toggles two members: the absent one becomes present and a present one becomes absent.
        tapPresence(screen, "Karan Mehta");
        tapPresence(screen, "Priya Nair");
        screen.findViewById(R.id.btn_attn_submit).performClick();
        TestSupport.waitFor(() -> column(screen, 2).equals(Arrays.asList(presenceByRow(screen, "Anil Joshi", "Karan Mehta"))));
        // The edit adds one entry to "edits" that holds just the two changed ids: usr107 now
        // present, usr106 now absent.
        assertEquals(new JsonParser().parse("[{\"present\":[\"usr107\"],\"absent\":[\"usr106\"]}]"), sheet("slt41").get("edits"));

        // Cancel drops an edit
        screen.findViewById(R.id.ibtn_edit).performClick();
        tapPresence(screen, "Anil Joshi");
        // The assertions that follow Cancel come at once, with no wait, so the old marks are back
        // when the click returns.
        screen.findViewById(R.id.btn_attn_cancel).performClick();
        assertEquals(Arrays.asList(presenceByRow(screen, "Anil Joshi", "Karan Mehta")), column(screen, 2));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_attn_cancel).getVisibility());

        // An edit the backend refuses stays open with its marks
        screen.findViewById(R.id.ibtn_edit).performClick();
        tapPresence(screen, "Anil Joshi");
        synchronized (server) {
            // Deleting the slot's sheet on the server makes it refuse the edit that follows.
            server.state().getAsJsonObject("attendance").remove("slt41");
        }
        screen.findViewById(R.id.btn_attn_submit).performClick();
        TestSupport.waitFor(() -> screen.getString(R.string.unable_to_save_attendance).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_attn_submit).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ibtn_edit).getVisibility());
        // After the refusal, the untick made in the open edit is still on screen.
        assertEquals("unchecked", column(screen, 2).get(column(screen, 1).indexOf("Anil Joshi")));
    }

    @Test
    public void refusedSubmissionsKeepTheSheetEditable() throws Exception {
        final AttendanceActivity screen = openAttendance();
        // Tapping every member unticks all three, so nobody is present.
        for (String name : BY_NAME) {
            tapPresence(screen, name);
        }
        screen.findViewById(R.id.btn_attn_submit).performClick();
        // Checked right after the click, so this error toast is already shown when the click
        // returns.
        assertEquals(screen.getString(R.string.submit_attendance_error), ShadowToast.getTextOfLatestToast());

        // Another trainer has recorded the slot meanwhile: the backend refuses the first submission
        tapPresence(screen, "Priya Nair");
        synchronized (server) {
            // The server gets a sheet for the slot before the submission, so it refuses it as a
            // first one.
            server.state().getAsJsonObject("attendance").add("slt41",
                    new JsonParser().parse("{\"present\":[\"usr109\"],\"absent\":[]}"));
        }
        screen.findViewById(R.id.btn_attn_submit).performClick();
        TestSupport.waitFor(() -> screen.getString(R.string.unable_to_save_attendance).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_attn_submit).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ibtn_edit).getVisibility());
        // After the refusal, the re-ticked member stays ticked.
        assertEquals("checked", column(screen, 2).get(column(screen, 1).indexOf("Priya Nair")));
    }

    @Test
    public void sheetsAndSlotsThatCannotLoadLeaveNothingToSend() throws Exception {
        final AttendanceActivity screen = openAttendance();
        // The backend stops answering
        String url = server.url();
        server.stop();
        // The URL property is set to the stopped server's address, so the activity opened later in
        // this test also sends its requests there.
        System.setProperty(UrlBuilder.SERVER_URL_PROPERTY, url);
        // The second slot's recorded sheet cannot be loaded
        ((Spinner) screen.findViewById(R.id.spinner_slot_fillter)).setSelection(1);
        TestSupport.waitFor(() -> screen.getString(R.string.load_data_error).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitForLoaderGone(screen);
        // After the failed load, submit is disabled.
        assertFalse(screen.findViewById(R.id.btn_attn_submit).isEnabled());

        // Opened again, its slots cannot be loaded: a picked date has none
        final AttendanceActivity again = Robolectric.buildActivity(AttendanceActivity.class, screen.getIntent()).setup().get();
        pickDate(again, day(-1));
        // After a date is picked, the spinner holds one entry and submit stays disabled.
        TestSupport.waitFor(() -> slotCount(again) == 1);
        assertFalse(again.findViewById(R.id.btn_attn_submit).isEnabled());
    }

    @Test
    public void searchSortAndCloseWork() throws Exception {
        final AttendanceActivity screen = openAttendance();
        EditText search = (EditText) screen.findViewById(R.id.et_search);
        // The search ignores case: upper-case input still finds the matching name.
        search.setText("PRIYA");
        assertEquals(Arrays.asList("Priya Nair"), column(screen, 1));
        // The search also matches the number in column 0, which finds a different member.
        search.setText("7000109");
        assertEquals(Arrays.asList("Anil Joshi"), column(screen, 1));
        // An empty search shows all three rows again.
        search.setText("");
        assertEquals(3, column(screen, 1).size());

        ViewGroup header = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.sortable_tableview)).getChildAt(0);
        // The name header's first click sorts the names ascending.
        header.getChildAt(1).performClick();
        assertEquals(BY_NAME, column(screen, 1));
        header.getChildAt(0).performClick();
        // Two clicks on the number header leave column 0 in descending order.
        header.getChildAt(0).performClick();
        assertEquals(Arrays.asList("7000109", "7000107", "7000106"), column(screen, 0));

        // The home (up) menu item closes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
