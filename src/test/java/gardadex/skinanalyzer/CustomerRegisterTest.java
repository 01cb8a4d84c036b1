/*
 * Drives the customer list and customer info screens under Robolectric against a real DBManager.
 * Each test seeds rows through add, then opens CustomerListActivity through list, which waits
 * until the list holds the expected count. It then acts through clicks, dialogs and started
 * intents. Results from the info screen are handed back to the list with receiveResult, so both
 * the list's own refresh and the database rows are checked. names reads the list in adapter order,
 * and row forces a layout pass so child views exist before a button in them is pressed.
 */
package gardadex.skinanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The customer list and its searches, register, edit, delete, pick. */
@RunWith(RobolectricTestRunner.class)
public class CustomerRegisterTest {
    /**
     * Used both to seed rows and to check them afterwards. The exact counts asserted below hold
     * only if the database starts each test with no customers.
     */
    private final DBManager db = new DBManager(RuntimeEnvironment.getApplication());

    /**
     * Every seeded customer is female (gender 1, which the list shows as "F") with the same
     * birthday, so only name and phone tell the rows apart. insertCustomer sets c.id, which the
     * edit test uses to look its row up again.
     */
    private CustomerInfo add(String name, String phone) {
        CustomerInfo c = new CustomerInfo();
        c.name = name;
        c.phone = phone;
        c.gender = 1;
        c.birthday = new GregorianCalendar(1990, Calendar.MARCH, 15).getTime();
        db.insertCustomer(c);
        return c;
    }

    /**
     * Compares dates by calendar day only, so the time of day that a picker or an insert adds does
     * not matter.
     */
    private static String day(java.util.Date d) {
        return new SimpleDateFormat("yyyyMMdd").format(d);
    }

    /**
     * A layoutId of 0 opens the default list; any other id is passed as EXTRA_LAYOUT_ID, as the
     * pick test does with the popup layout.
     */
    private CustomerListActivity list(int layoutId, int rows) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerListActivity.class);
        if (layoutId != 0) {
            intent.putExtra(CustomerListActivity.EXTRA_LAYOUT_ID, layoutId);
        }
        CustomerListActivity a = Robolectric.buildActivity(CustomerListActivity.class, intent).setup().get();
        // Idles the main looper for up to 10 seconds until the count matches, so a wrong count
        // fails the assert instead of hanging.
        assertTrue(Host.waitFor(() -> a.customerList.getCount() == rows, 10000));
        return a;
    }

    /**
     * Joins the names in adapter order with commas, with no trailing comma; for example, three
     * rows give "A,B,C".
     */
    private static String names(CustomerListActivity a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.customerList.getCount(); i++) {
            s.append(i > 0 ? "," : "").append(((CustomerInfo) a.customerList.getItemAtPosition(i)).name);
        }
        return s.toString();
    }

    /** The row's view as the list shows it, after a layout pass. */
    private static View row(ListView list, int position) {
        // Idling the main looper for 100 ms lets the ListView lay out its children. getChildAt
        // counts only visible children, so the first visible position is subtracted from the
        // adapter position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Clicks a button on the info screen. If that raised a visible alert, it returns the alert's
     * message after pressing the positive button to dismiss it. It returns null when no alert is
     * showing, which the tests read as the save having gone through. The isShowing check is needed
     * because the latest alert may be one that an earlier call already dismissed.
     */
    private static String click(CustomerInfoActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        if (dlg == null || !dlg.isShowing()) return null;
        String msg = shadowOf(dlg).getMessage().toString();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return msg;
    }

    @Test
    public void listShowsEveryCustomerAndBothSearchesFindByNameOrPhone() throws Exception {
        add("Anna Lee", "010-1234-5678");
        add("Bob Kim", "010-9999-0000");
        add("Joanna", "555-0101");
        CustomerListActivity a = list(0, 3);
        assertEquals("Anna Lee,Bob Kim,Joanna", names(a));
        View first = row(a.customerList, 0);
        // Gender 1 is shown as "F", and the birthday is shown in the default locale's medium date
        // format.
        assertEquals("F", ((TextView) first.findViewById(R.id.gender_text)).getText().toString());
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(1990, Calendar.MARCH, 15).getTime()),
                ((TextView) first.findViewById(R.id.birthday_text)).getText().toString());

        // "aNN" finds two rows, one of which has the letters in the middle of the name, so the
        // button search matches any part of the name regardless of case.
        a.mSearchEdit.setText("aNN");
        a.findViewById(R.id.search_button).performClick();
        assertTrue(Host.waitFor(() -> a.customerList.getCount() == 2, 10000));
        assertEquals("Anna Lee,Joanna", names(a));

        // The SearchView is a second search path. Its inner text field is found through the
        // platform id android:id/search_src_text, and the IME search action submits the query;
        // here the query is a phone fragment that only one row contains.
        SearchView search = a.getWindow().getDecorView().findViewById(R.id.search);
        EditText text = search.findViewById(search.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        text.setText("9999");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Host.waitFor(() -> a.customerList.getCount() == 1, 10000));
        assertEquals("Bob Kim", names(a));
    }

    @Test
    public void registerNamesTheFirstMissingFieldThenSavesAndListShowsIt() throws Exception {
        add("Anna Lee", "1");
        CustomerListActivity list = list(0, 1);
        list.findViewById(R.id.register_button).performClick();
        // Register starts the info screen for a result without the EXTRA_CUSTOMER_INFO extra that
        // edit passes.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertNull(started.getSerializableExtra(CustomerInfoActivity.EXTRA_CUSTOMER_INFO));
        CustomerInfoActivity info = Robolectric.buildActivity(CustomerInfoActivity.class, started).setup().get();

        // Each OK press names only the first missing field, in the order name, gender, birthday,
        // and each step then fills the field the previous message named.
        assertEquals("Please enter the name.", click(info, R.id.ok_button));
        ((EditText) info.findViewById(R.id.name_edit)).setText("Carla Diaz");
        assertEquals("Please choose the gender.", click(info, R.id.ok_button));
        info.findViewById(R.id.female_radio).performClick();
        assertEquals("Please set the birthday.", click(info, R.id.ok_button));
        info.findViewById(R.id.set_date_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's positive button puts the chosen day on the screen, and idling delivers it
        // before the final OK.
        picker.updateDate(1985, Calendar.JULY, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) info.findViewById(R.id.mobile_edit)).setText("070-1111");
        // A null return means no alert was showing: the save went through, and the screen is
        // finishing with RES_REGISTER_CUSTOMER.
        assertNull(click(info, R.id.ok_button));

        assertTrue(info.isFinishing());
        assertEquals(CustomerListActivity.RES_REGISTER_CUSTOMER, shadowOf(info).getResultCode());
        // An id of -1 applies no id filter. The lowercase name fragment finds exactly the new row,
        // which holds the picked day, gender 1 from the female radio and the typed phone.
        ArrayList<CustomerInfo> saved = db.searchCustomerInfo(-1, "carla", null);
        assertEquals(1, saved.size());
        assertEquals("19850704", day(saved.get(0).birthday));
        assertEquals(1, saved.get(0).gender);
        assertEquals("070-1111", saved.get(0).phone);

        // Hands the info screen's result to the list as the system would; the list then shows the
        // new customer after the existing one.
        shadowOf(list).receiveResult(started, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals("Anna Lee,Carla Diaz", names(list));
    }

    @Test
    public void editSavesTheCustomerAndReplacesItsRow() throws Exception {
        add("Anna Lee", "1");
        CustomerInfo bob = add("Bob Kim", "2");
        CustomerListActivity list = list(0, 2);
        // Index 1 is the second row. Its edit button opens the info screen already filled from
        // that customer.
        row(list.customerList, 1).findViewById(R.id.edit_button).performClick();
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<CustomerInfoActivity> screen = Robolectric.buildActivity(CustomerInfoActivity.class, started).setup();
        CustomerInfoActivity info = screen.get();
        EditText name = info.findViewById(R.id.name_edit);
        assertEquals("Bob Kim", name.getText().toString());
        name.setText("Bob Park");
        // a birthday picked before the screen turns is the one saved
        info.findViewById(R.id.set_date_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1991, Calendar.DECEMBER, 24);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Recreating the screen rebuilds it as a configuration change would; the typed name is
        // still in the field afterwards.
        info = screen.recreate().get();
        assertEquals("Bob Park", ((EditText) info.findViewById(R.id.name_edit)).getText().toString());
        assertNull(click(info, R.id.ok_button));

        assertEquals(CustomerListActivity.RES_UPDATE_CUSTOMER, shadowOf(info).getResultCode());
        // Looking the row up by its original id shows that the edit updated that row in place. The
        // phone was never touched on screen, so it keeps its seeded value "2".
        CustomerInfo saved = db.searchCustomerInfo((int) bob.id, null, null).get(0);
        assertEquals("Bob Park", saved.name);
        assertEquals("19911224", day(saved.birthday));
        assertEquals("2", saved.phone);
        shadowOf(list).receiveResult(started, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals("Anna Lee,Bob Park", names(list));
    }

    @Test
    public void deleteAsksAndYesDeletesThePressedRow() throws Exception {
        add("Anna Lee", "1");
        add("Bob Kim", "2");
        add("Carla Diaz", "3");
        CustomerListActivity list = list(0, 3);
        // A row's delete button first asks with the row's name. The negative button leaves both
        // the list and the database at three customers.
        row(list.customerList, 1).findViewById(R.id.delete_button).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete customer Bob Kim?", shadowOf(dlg).getMessage().toString());
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna Lee,Bob Kim,Carla Diaz", names(list));
        assertEquals(3, db.searchCustomerInfo(-1, null, null).size());

        row(list.customerList, 2).findViewById(R.id.delete_button).performClick();
        // This assertion reads the same dialog object as before, so it passes only if the list
        // puts the new row's question into that one AlertDialog.
        assertEquals("Delete customer Carla Diaz?", shadowOf(dlg).getMessage().toString());
        // The positive button removes only the asked row: two customers remain, and none matches
        // the removed name.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna Lee,Bob Kim", names(list));
        assertEquals(0, db.searchCustomerInfo(-1, "carla", null).size());
        assertEquals(2, db.searchCustomerInfo(-1, null, null).size());
    }

    @Test
    public void pickReturnsTheCheckedCustomerOrNoneAndCancelCloses() throws Exception {
        add("Anna Lee", "1");
        add("Bob Kim", "2");
        // The popup layout turns the list into a picker, with a guest check box and select and
        // cancel buttons.
        CustomerListActivity pick = list(R.layout.popup_customer_list, 2);
        ListView rows = pick.customerList;
        // The item click checks row 1. The select button then finishes with RES_CUSTOMER_INFO and
        // returns that customer in the "CustomerInfo" extra.
        rows.performItemClick(row(rows, 1), 1, 1);
        pick.findViewById(R.id.sel_customer_button).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(CustomerListActivity.RES_CUSTOMER_INFO, shadowOf(pick).getResultCode());
        assertEquals("Bob Kim", ((CustomerInfo) shadowOf(pick).getResultIntent().getSerializableExtra("CustomerInfo")).name);

        CustomerListActivity guest = list(R.layout.popup_customer_list, 2);
        // Checking guest and then tapping a row clears the guest check. Checking guest again
        // clears the row selection, so a row and guest are never checked together.
        guest.findViewById(R.id.guest_check).performClick();
        guest.customerList.performItemClick(row(guest.customerList, 0), 0, 0);
        assertFalse(guest.mGuestCheck.isChecked());
        guest.findViewById(R.id.guest_check).performClick();
        assertEquals(-1, guest.customerList.getCheckedItemPosition());
        guest.findViewById(R.id.sel_customer_button).performClick();
        assertEquals(CustomerListActivity.RES_CUSTOMER_INFO, shadowOf(guest).getResultCode());
        // A guest pick still answers RES_CUSTOMER_INFO but with no result intent, so no customer
        // comes back.
        assertNull(shadowOf(guest).getResultIntent());

        CustomerListActivity cancel = list(R.layout.popup_customer_list, 2);
        cancel.findViewById(R.id.cancel_button).performClick();
        assertTrue(cancel.isFinishing());
        // Cancel finishes without a pick and with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
    }
}
