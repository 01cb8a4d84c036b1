/*
 * Checks DBManager directly under Robolectric. It covers the fields insertCustomer requires and
 * the visit dates it stamps, searchCustomerInfo's id lookup, and how searchMeasureData and
 * searchLastMeasureData order and cap a customer's measurements. The helpers build customers with
 * gender 1 and measurements on days of one month at 10:00. Each measurement's moisture score
 * equals its day and its grade is the day mod 5, so the order can be read off the scores.
 */
package gardadex.skinanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** DBManager's rules that the customer register and the measurements rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DBManager db = new DBManager(context);

    private static CustomerInfo customer(String name, String phone, Date birthday) {
        CustomerInfo c = new CustomerInfo();
        c.name = name;
        c.phone = phone;
        c.gender = 1;
        c.birthday = birthday;
        return c;
    }

    /**
     * The fixed hour and minute let a measureDate read back from the database be compared with
     * equals against date(day).
     */
    private static Date date(int day) {
        return new GregorianCalendar(2024, Calendar.JANUARY, day, 10, 0).getTime();
    }

    private static String day(Date d) {
        return new SimpleDateFormat("yyyyMMdd").format(d);
    }

    private void measure(long customerId, int day) {
        MeasureData m = new MeasureData();
        m.customer_id = customerId;
        m.measureDate = date(day);
        m.measure_mode = MeasureData.MEASURE_MODE_SELECTION;
        m.moisture_score = day;
        m.moisture_grade = day % 5;
        // insertMeasureData returns the new row's id, which is positive on success.
        assertTrue(db.insertMeasureData(m, context) > 0);
    }

    @Test
    public void insertCustomerNeedsNameBirthdayAndPhoneAndStampsTheVisit() {
        // A missing name, birthday or phone each makes insertCustomer return -1 and store nothing.
        assertEquals(-1, db.insertCustomer(customer(null, "1", date(1))));
        assertEquals(-1, db.insertCustomer(customer("Anna", "1", null)));
        assertEquals(-1, db.insertCustomer(customer("Anna", null, date(1))));
        assertEquals(0, db.searchCustomerInfo(-1, null, null).size());

        assertTrue(db.insertCustomer(customer("Anna", "1", date(1))) > 0);
        CustomerInfo saved = db.searchCustomerInfo(-1, null, null).get(0);
        // Both createDate and lastVisitedDate are stamped with today, whatever the birthday is.
        assertEquals(day(new Date()), day(saved.createDate));
        assertEquals(day(new Date()), day(saved.lastVisitedDate));
    }

    @Test
    public void searchByIdIgnoresNameAndPhone() {
        CustomerInfo anna = customer("Anna", "111", date(1));
        CustomerInfo bob = customer("Bob", "222", date(2));
        db.insertCustomer(anna);
        db.insertCustomer(bob);
        // A given id wins over the name and phone filters: the second customer's id with the first
        // customer's name and phone still returns the second customer. An id with no row gives an
        // empty list.
        assertEquals("Bob", db.searchCustomerInfo((int) bob.id, "anna", "111").get(0).name);
        assertEquals(0, db.searchCustomerInfo((int) bob.id + 1, "anna", null).size());
    }

    @Test
    public void measurementsComeNewestFirstAtMostFourAndSetTheLastVisit() {
        CustomerInfo anna = customer("Anna", "111", date(1));
        CustomerInfo bob = customer("Bob", "222", date(2));
        db.insertCustomer(anna);
        db.insertCustomer(bob);
        for (int d = 3; d <= 7; d++) {
            measure(anna.id, d);
        }
        measure(bob.id, 9);

        // With measurements on days 3 to 7, only the newest four come back, newest first with
        // scores 7, 6, 5 and 4; day 3 drops out.
        MeasureData[] four = db.searchMeasureData(anna.id);
        assertEquals(4, four.length);
        assertEquals("7654", "" + four[0].moisture_score + four[1].moisture_score + four[2].moisture_score + four[3].moisture_score);
        assertEquals(date(7), four[0].measureDate);
        assertEquals(7, db.searchLastMeasureData(anna.id).moisture_score);
        // The last measurement is day 7, so its grade is 7 % 5 = 2.
        assertEquals(2, db.searchLastMeasureData(anna.id).moisture_grade);
        MeasureData[] one = db.searchMeasureData(bob.id);
        assertEquals(9, one[0].moisture_score);
        // The array still has a second slot, which is null, when the customer has only one
        // measurement. A customer with no measurements gets null instead of an array.
        assertNull(one[1]);
        assertNull(db.searchMeasureData(bob.id + 1));

        // the last measurement sets the customer's last visit and leaves the rest as it was
        CustomerInfo saved = db.searchCustomerInfo((int) anna.id, null, null).get(0);
        assertEquals("20240107", day(saved.lastVisitedDate));
        assertEquals("Anna", saved.name);
        assertEquals(1, saved.gender);
        assertEquals("111", saved.phone);
        assertEquals("20240101", day(saved.birthday));
    }
}
