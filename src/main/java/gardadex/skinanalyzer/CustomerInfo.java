/*
 * Serializable customer record, passed between screens in intents and filled column by column from
 * a database cursor, with its dates stored as digit strings.
 */
package gardadex.skinanalyzer;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class CustomerInfo implements Serializable{
    long id;
    String name;
    /**
     * 1 is shown as female; the edit screen writes 2 for male.
     */
    byte gender;
    String phone;
    String mail;
    String address;
    Date birthday;
    String comment;
    Date createDate;
    Date lastVisitedDate;

    CustomerInfo(){
    }
    /**
     * Columns are read by position 0..9. Columns 6, 8 and 9 must be non-null strings whose first 8
     * characters are digits. Example: "19900315" parses to 15 March 1990 (Calendar counts months from 0). A shorter or null
     * string throws.
     */
    CustomerInfo(Cursor cursor){
        id = cursor.getLong(0);
        name = cursor.getString(1);
        gender = (byte) cursor.getInt(2);
        phone = cursor.getString(3);
        mail = cursor.getString(4);
        address = cursor.getString(5);
        String dateStr = cursor.getString(6);
        int year;
        int month;
        int day;
        year = Integer.parseInt(dateStr.substring(0,4));
        month = Integer.parseInt(dateStr.substring(4,6));
        day = Integer.parseInt(dateStr.substring(6,8));
        // A fresh Calendar keeps the current time of day, and set(year, month, day) changes only
        // the date fields, so each parsed Date carries the time at which it was read. Out-of-range
        // parts roll over; for example, a month of 13 becomes January of the next year.
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day);
        birthday = c.getTime();
        comment = cursor.getString(7);

        dateStr = cursor.getString(8);
        year = Integer.parseInt(dateStr.substring(0,4));
        month = Integer.parseInt(dateStr.substring(4,6));
        day = Integer.parseInt(dateStr.substring(6,8));
        c = Calendar.getInstance();
        c.set(year, month - 1, day);
        createDate = c.getTime();

        dateStr = cursor.getString(9);
        year = Integer.parseInt(dateStr.substring(0,4));
        month = Integer.parseInt(dateStr.substring(4,6));
        day = Integer.parseInt(dateStr.substring(6,8));
        c = Calendar.getInstance();
        c.set(year, month - 1, day);

        lastVisitedDate = c.getTime();
    }
}
