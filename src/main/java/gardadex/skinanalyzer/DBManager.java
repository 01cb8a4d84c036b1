/*
 * Stores customer records and skin measurement results in a local SQLite database and links each
 * saved measurement to its captured image files. The constructor opens the database through the
 * inner OpenHelper, which creates both tables on first use and rebuilds the measurement table on
 * upgrade. Every query and write method then works through the single writable handle kept in db.
 * Customer timestamps are written as plain digit strings, while measurement dates use a dashed,
 * colon-separated form. Saving a measurement inserts its row, renames the pending image files with
 * the new row id as a prefix, and then stamps the owning customer's last-visit time through
 * updateCustomer.
 */
package gardadex.skinanalyzer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DBManager {
    /**
     * Raising this value makes the helper run onUpgrade on the next open, which rebuilds the
     * MeasureData table and discards its rows while leaving CustomerInfo untouched.
     */
    public static final int DB_VERSION = 4;
    private static final String DB_NAME = "skinanalyzer.db";
    private static final String TABLE_CUSTOMER_INFO = "CustomerInfo";
    /**
     * Column names are instance fields rather than static ones, so the inner OpenHelper reads them
     * through its enclosing DBManager when it builds the schema.
     */
    final String COLUMN_CUSTOMER_INFO_ID = "id";
    final String COLUMN_CUSTOMER_INFO_NAME = "name";
    final String COLUMN_CUSTOMER_INFO_GENDER = "gender";
    final String COLUMN_CUSTOMER_INFO_PHONE = "phone";
    final String COLUMN_CUSTOMER_INFO_MAIL = "mail";
    final String COLUMN_CUSTOMER_INFO_ADDRESS = "address";
    final String COLUMN_CUSTOMER_INFO_BIRTHDAY = "birthday";
    final String COLUMN_CUSTOMER_INFO_COMMENT = "comments";
    final String COLUMN_CUSTOMER_INFO_CREATE_DATE = "create_date";
    final String COLUMN_CUSTOMER_INFO_LAST_VISITED_DATE = "last_visited_date";

    /**
     * Each MeasureData row refers to its customer only through the customer_id integer column; the
     * schema declares no foreign key between the two tables.
     */
    final String TABLE_MEASURE_DATA = "MeasureData";
    final String COLUMN_MEASURE_DATA_ID = "id";
    final String COLUMN_MEASURE_DATA_CUSTOMER_ID = "customer_id";
    final String COLUMN_MEASURE_DATA_MEASURE_DATE = "measure_date";
    final String COLUMN_MEASURE_DATA_MEASURE_MODE = "measure_mode";
    final String COLUMN_MEASURE_DATA_SKIN_TEXTURE_SURFACE = "skin_texture_surface";
    final String COLUMN_MEASURE_DATA_SKIN_TEXTURE_COUNT = "skin_texture_count";
    final String COLUMN_MEASURE_DATA_SKIN_TEXTURE_SCORE = "skin_texture_score";
    final String COLUMN_MEASURE_DATA_SKIN_TEXTURE_GRADE = "skin_texture_grade";
    final String COLUMN_MEASURE_DATA_MOISTURE_SCORE = "moisture_score";
    final String COLUMN_MEASURE_DATA_MOISTURE_GRADE = "moisture_grade";
    final String COLUMN_MEASURE_DATA_PORPHYRIN_RED_SURFACE = "porphyrin_red_surface";
    final String COLUMN_MEASURE_DATA_PORPHYRIN_RED_COUNT = "porphyrin_red_count";
    final String COLUMN_MEASURE_DATA_PORPHYRIN_WHITE_SURFACE = "porphyrin_white_surface";
    final String COLUMN_MEASURE_DATA_PORPHYRIN_WHITE_COUNT = "porphyrin_white_count";
    final String COLUMN_MEASURE_DATA_PORPHYRIN_SCORE = "porphyrin_score";
    final String COLUMN_MEASURE_DATA_PORPHYRIN_GRADE = "porphyrin_grade";
    final String COLUMN_MEASURE_DATA_PIGMENTATION_SURFACE = "pigmentation_surface";
    final String COLUMN_MEASURE_DATA_PIGMENTATION_COUNT = "pigmentation_count";
    final String COLUMN_MEASURE_DATA_PIGMENTATION_SCORE = "pigmentation_score";
    final String COLUMN_MEASURE_DATA_PIGMENTATION_GRADE = "pigmentation_grade";
    /**
     * The five skin tone columns are the only ones declared float in the schema; every other
     * measurement value is stored as an integer.
     */
    final String COLUMN_MEASURE_DATA_SKIN_TONE_L = "skin_tone_L";
    final String COLUMN_MEASURE_DATA_SKIN_TONE_A = "skin_tone_a";
    final String COLUMN_MEASURE_DATA_SKIN_TONE_B = "skin_tone_b";
    final String COLUMN_MEASURE_DATA_SKIN_TONE_X = "skin_tone_x";
    final String COLUMN_MEASURE_DATA_SKIN_TONE_Y = "skin_tone_y";
    final String COLUMN_MEASURE_DATA_PORE_RED_SURFACE = "pore_red_surface";
    final String COLUMN_MEASURE_DATA_PORE_RED_COUNT = "pore_red_count";
    final String COLUMN_MEASURE_DATA_PORE_YELLOW_SURFACE = "pore_yellow_surface";
    final String COLUMN_MEASURE_DATA_PORE_YELLOW_COUNT = "pore_yellow_count";
    final String COLUMN_MEASURE_DATA_PORE_SCORE = "pore_score";
    final String COLUMN_MEASURE_DATA_PORE_GRADE = "pore_grade";

    private OpenHelper opener;
    /**
     * All the search, insert, update and delete methods share this one handle, which is opened in
     * the constructor.
     */
    private SQLiteDatabase db;
    private Context context;

    /**
     * Opening the writable database here runs OpenHelper.onCreate when the file does not exist
     * yet, or onUpgrade when its stored version is below DB_VERSION, so schema work happens during
     * construction rather than on the first query.
     */
    public DBManager(Context context) {
        this.context = context;
        opener = new OpenHelper(context, DB_NAME, null, DB_VERSION);
        db = opener.getWritableDatabase();
    }

    /**
     * Inserts a new customer and writes the generated row id back into info.id as well as
     * returning it. Name, birthday and phone are required: if any of them is null, the method
     * returns -1 before touching the database. Address, mail and comment are written only when
     * set, and both the create and last-visited dates are set to the current time.
     */
    public long insertCustomer(CustomerInfo info) {
        if (db == null) return -1;
        ContentValues values = new ContentValues();

        // convert data to string from object
        if (info.name != null) {
            values.put(COLUMN_CUSTOMER_INFO_NAME, info.name);
        } else {
            return -1;
        }
        if (info.birthday != null) {
            // The birthday is stored as eight digits, year then month then day, which matches the
            // char(8) column declared in onCreate.
            values.put(COLUMN_CUSTOMER_INFO_BIRTHDAY, (new SimpleDateFormat("yyyyMMdd")).format(info.birthday));
        } else {
            return -1;
        }
        if (info.phone != null) {
            values.put(COLUMN_CUSTOMER_INFO_PHONE, info.phone);
        } else {
            return -1;
        }
        values.put(COLUMN_CUSTOMER_INFO_GENDER, info.gender);
        // Both timestamps come from one clock reading, so a new customer's create and last-visited
        // strings are identical fourteen-digit values running from the year down to the seconds.
        long date = System.currentTimeMillis();
        Date currentDate = new Date(date);
        SimpleDateFormat fm = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDateStr = fm.format(currentDate);
        values.put(COLUMN_CUSTOMER_INFO_CREATE_DATE, currentDateStr);
        values.put(COLUMN_CUSTOMER_INFO_LAST_VISITED_DATE, currentDateStr);
        if (info.address != null) {
            values.put(COLUMN_CUSTOMER_INFO_ADDRESS, info.address);
        }
        if (info.mail != null) {
            values.put(COLUMN_CUSTOMER_INFO_MAIL, info.mail);
        }
        if (info.comment != null) {
            values.put(COLUMN_CUSTOMER_INFO_COMMENT, info.comment);
        }

        // insert table
        info.id = db.insert(TABLE_CUSTOMER_INFO, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so callers get the same -1 here as for a
        // missing required field, and info.id holds it too.
        return info.id;
    }

    /**
     * Returns the matching customers as a list, which is empty when nothing matches. A positive id
     * selects that single row and ignores name and phone. Otherwise name and phone are OR-combined
     * substring matches. When both are null or empty, the selection is null and every customer is
     * returned.
     */
    ArrayList<CustomerInfo> searchCustomerInfo(int id, String name, String phone) {
        final ArrayList<CustomerInfo> results = new ArrayList<>();

        // searching customer info.
        String selectStr = new String();
        final ArrayList<String> selectArgs = new ArrayList<>();
        if (id > 0) {
            selectStr = String.format("%s = %d", COLUMN_CUSTOMER_INFO_ID, id);
        } else {
            if (name != null && !name.isEmpty()) {
                // Both sides are upper-cased so the name match ignores case; the search text "abc"
                // is compared as UPPER(name) like "%ABC%".
                selectStr += String.format("UPPER(%s) like ? or ", COLUMN_CUSTOMER_INFO_NAME);
                selectArgs.add("%" + name.toUpperCase() + "%");
            }
            if (phone != null && !phone.isEmpty()) {
                selectStr += String.format("%s like ? or ", COLUMN_CUSTOMER_INFO_PHONE);
                selectArgs.add("%" + phone + "%");
            }
            // Cuts the four characters of the trailing " or ". With name "abc" and phone "010",
            // the clause becomes "UPPER(name) like ? or phone like ?" with the arguments "%ABC%"
            // and "%010%".
            if (!selectStr.isEmpty()) {
                // drop the trailing " or "
                selectStr = selectStr.substring(0, selectStr.length() - 4);
            }
        }
        // Passing null rather than an empty string makes query run with no WHERE clause at all.
        selectStr = selectStr.isEmpty() ? null : selectStr;
        Cursor cur = db.query(TABLE_CUSTOMER_INFO,
                null,
                selectStr,
                selectArgs.isEmpty() ? null : selectArgs.toArray(new String[0]),
                null,
                null,
                null);

        // status of searching
        if (cur != null && cur.moveToFirst()) {
            do {
                // Each CustomerInfo is built by its cursor constructor from the row the cursor
                // currently points at, so it must run before moveToNext advances.
                CustomerInfo result = new CustomerInfo(cur);
                results.add(result);
            } while (cur.moveToNext());
        }
        // The cursor is closed only after every row has been copied into objects, so the returned
        // list no longer needs it.
        if (cur != null) cur.close();
       return results;
    }

    /**
     * Returns the customer's measurement with the highest row id, or null for a non-positive id or
     * a customer with no measurements. With an autoincrement key, the highest id is the one
     * inserted last. The stored measure_date plays no part in the order.
     */
    MeasureData searchLastMeasureData(long id) {
        if (id <= 0) {
            return null;
        }
        String selectStr = String.format("%s = %d", COLUMN_MEASURE_DATA_CUSTOMER_ID, id);
        Cursor cur = db.query(TABLE_MEASURE_DATA,
                null,
                selectStr,
                null,
                null,
                null,
                COLUMN_MEASURE_DATA_ID + " desc");

        // moveToFirst returns false on an empty result, which falls through to close the cursor
        // and return null.
        if (cur != null && cur.moveToFirst()) {
            MeasureData result = new MeasureData(cur);
            cur.close();
            return result;
        }
        if (cur != null) cur.close();
        return null;
    }

    /**
     * Returns up to the four newest measurements of a customer, newest first, in a fixed-size
     * array. It returns null for a non-positive id or when the customer has no rows.
     */
    MeasureData[] searchMeasureData(long id) {
        if (id <= 0) {
            return null;
        }
        String selectStr = String.format("%s = %d", COLUMN_MEASURE_DATA_CUSTOMER_ID, id);
        Cursor cur = db.query(TABLE_MEASURE_DATA,
                null,
                selectStr,
                null,
                null,
                null,
                COLUMN_MEASURE_DATA_ID + " desc");

        if (cur != null && cur.moveToFirst()) {
            // The array length is always four. With two stored rows, the loop fills slots 0 and 1,
            // moveToNext returns false after slot 1, and slots 2 and 3 stay null, so callers must
            // check each slot. Rows beyond the fourth are never read.
            MeasureData[] results = new MeasureData[4];
            for (int count=0; count<4; count++) {
                results[count] = new MeasureData(cur);
                if (cur.moveToNext() == false)
                    break;
            }
            cur.close();
            return results;
        }
        if (cur != null) cur.close();
        return null;
    }

    /**
     * Writes only the fields that are set: non-null strings and dates, plus gender only when it is
     * above zero, so a partly filled object updates just those columns. Returns the number of rows
     * changed, which is 0 when no row has the id. It returns -1 when db is missing, the id is
     * negative, or no field is set.
     */
    public long updateCustomer(CustomerInfo info) {
        if (db == null || info.id < 0) return -1;
        ContentValues values = new ContentValues();

        // convert data to string from object
        if (info.name != null) {
            values.put(COLUMN_CUSTOMER_INFO_NAME, info.name);
        }
        if (info.gender > 0) {
            values.put(COLUMN_CUSTOMER_INFO_GENDER, info.gender);
        }
        if (info.address != null) {
            values.put(COLUMN_CUSTOMER_INFO_ADDRESS, info.address);
        }
        if (info.phone != null) {
            values.put(COLUMN_CUSTOMER_INFO_PHONE, info.phone);
        }
        if (info.mail != null) {
            values.put(COLUMN_CUSTOMER_INFO_MAIL, info.mail);
        }
        if (info.birthday != null) {
            values.put(COLUMN_CUSTOMER_INFO_BIRTHDAY, (new SimpleDateFormat("yyyyMMdd")).format(info.birthday));
        }
        if (info.comment != null) {
            values.put(COLUMN_CUSTOMER_INFO_COMMENT, info.comment);
        }
        if (info.lastVisitedDate != null) {
            // The last-visit time uses the same fourteen-digit format as insertCustomer, so values
            // from both paths compare consistently as strings.
            values.put(COLUMN_CUSTOMER_INFO_LAST_VISITED_DATE, (new SimpleDateFormat("yyyyMMddHHmmss")).format(info.lastVisitedDate));
        }

        // update table
        if (values.size() > 0) {
            // SQLite accepts == as equality, so for id 12 the clause reads "id==12".
            String clause = COLUMN_CUSTOMER_INFO_ID + "==" + String.valueOf(info.id);
            return db.update(TABLE_CUSTOMER_INFO, values, clause, null);
        } else {
            return -1;
        }
    }

    /**
     * Deletes one customer row by id and returns the number of rows deleted; a non-positive id
     * returns -1 without running a query. Measurement rows carrying that customer_id are not
     * touched here.
     */
    public long deleteCustomer(long id) {
        if (db == null || id <= 0) return -1;

        // delete data in table
        String clause = COLUMN_CUSTOMER_INFO_ID + "==" + String.valueOf(id);
        return db.delete(TABLE_CUSTOMER_INFO, clause, null);
    }

    /**
     * Inserts a measurement, then renames its images, then updates the customer's last-visit time,
     * in that order because the image prefix needs the row id produced by the insert. Every score,
     * count and tone value is written as it stands, so unmeasured items keep whatever value the
     * object holds. The measure date is written only when it is set.
     */
    public long insertMeasureData(MeasureData data, Context context) {
        if (db == null) return -1;
        ContentValues values = new ContentValues();

        // convert data to string from object
        values.put(COLUMN_MEASURE_DATA_CUSTOMER_ID, data.customer_id);
        if (data.measureDate != null) {
            // The measurement date is written as year-month-day and hour:minute:second with
            // separators, unlike the customer timestamps, to suit the datetime column.
            values.put(COLUMN_MEASURE_DATA_MEASURE_DATE, (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(data.measureDate));
        }
        values.put(COLUMN_MEASURE_DATA_MEASURE_MODE, data.measure_mode);
        values.put(COLUMN_MEASURE_DATA_SKIN_TEXTURE_SURFACE, data.skin_texture_surface);
        values.put(COLUMN_MEASURE_DATA_SKIN_TEXTURE_COUNT, data.skin_texture_count);
        values.put(COLUMN_MEASURE_DATA_SKIN_TEXTURE_SCORE, data.skin_texture_score);
        values.put(COLUMN_MEASURE_DATA_SKIN_TEXTURE_GRADE, data.skin_texture_grade);
        values.put(COLUMN_MEASURE_DATA_MOISTURE_SCORE, data.moisture_score);
        values.put(COLUMN_MEASURE_DATA_MOISTURE_GRADE, data.moisture_grade);
        values.put(COLUMN_MEASURE_DATA_PORPHYRIN_RED_SURFACE, data.porphyrin_redSurface);
        values.put(COLUMN_MEASURE_DATA_PORPHYRIN_RED_COUNT, data.porphyrin_redCount);
        values.put(COLUMN_MEASURE_DATA_PORPHYRIN_WHITE_SURFACE, data.porphyrin_whiteSurface);
        values.put(COLUMN_MEASURE_DATA_PORPHYRIN_WHITE_COUNT, data.porphyrin_whiteCount);
        values.put(COLUMN_MEASURE_DATA_PORPHYRIN_SCORE, data.porphyrin_score);
        values.put(COLUMN_MEASURE_DATA_PORPHYRIN_GRADE, data.porphyrin_grade);
        values.put(COLUMN_MEASURE_DATA_PIGMENTATION_SURFACE, data.pigmentation_surface);
        values.put(COLUMN_MEASURE_DATA_PIGMENTATION_COUNT, data.pigmentation_count);
        values.put(COLUMN_MEASURE_DATA_PIGMENTATION_SCORE, data.pigmentation_score);
        values.put(COLUMN_MEASURE_DATA_PIGMENTATION_GRADE, data.pigmentation_grade);
        values.put(COLUMN_MEASURE_DATA_SKIN_TONE_L, data.skin_tone_L);
        values.put(COLUMN_MEASURE_DATA_SKIN_TONE_A, data.skin_tone_a);
        values.put(COLUMN_MEASURE_DATA_SKIN_TONE_B, data.skin_tone_b);
        values.put(COLUMN_MEASURE_DATA_SKIN_TONE_X, data.skin_tone_x);
        values.put(COLUMN_MEASURE_DATA_SKIN_TONE_Y, data.skin_tone_y);
        values.put(COLUMN_MEASURE_DATA_PORE_RED_SURFACE, data.pore_redSurface);
        values.put(COLUMN_MEASURE_DATA_PORE_RED_COUNT, data.pore_redCount);
        values.put(COLUMN_MEASURE_DATA_PORE_YELLOW_SURFACE, data.pore_yellowSurface);
        values.put(COLUMN_MEASURE_DATA_PORE_YELLOW_COUNT, data.pore_yellowCount);
        values.put(COLUMN_MEASURE_DATA_PORE_SCORE, data.pore_score);
        values.put(COLUMN_MEASURE_DATA_PORE_GRADE, data.pore_grade);

        // insert table
        if (values.size() > 0) {
            // If the insert fails, data.id becomes -1 and renameImages returns without renaming
            // anything, but the customer update below still runs.
            data.id = db.insert(TABLE_MEASURE_DATA, null, values);

            // rename file names
            renameImages(data, context);

            // update customer last date
            CustomerInfo info = new CustomerInfo();
            // The fresh CustomerInfo carries only the customer id and the measure date, so
            // updateCustomer writes the last-visit time plus whatever fields a new object leaves
            // set by default. A null measureDate leaves the stored last-visit time as it was.
            info.id  = data.customer_id;
            info.lastVisitedDate = data.measureDate;
            updateCustomer(info);

            return data.id;
        } else {
            return -1;
        }
    }

    /**
     * Renames the working image files in the image directory to names prefixed with the
     * measurement id, so the record with id 12 gets "12_normal.jpg" and so on. Null data or a
     * negative id returns without renaming anything.
     */
    void renameImages(MeasureData data, Context context) {
        // Mode 0 renames nothing, and neither does any mode other than quick or selection.
        if (data == null || data.id < 0 || data.measure_mode == 0) {
            return;
        }

        String prefix = String.valueOf(data.id) + "_";
        // Source and target names share this one directory from SettingValue, so each rename stays
        // within the same folder.
        String dir = SettingValue.getImageDir() + "/";

        // rename the full image set
        if (data.measure_mode == MeasureData.MEASURE_MODE_QUICK) {
            // A quick measurement renames the normal, uv and pl images and all four result images,
            // whatever the scores.
            MeasureData.renameFile(dir + "normal.jpg", dir + prefix + "normal.jpg", context);
            MeasureData.renameFile(dir + "uv.jpg", dir + prefix + "uv.jpg", context);
            MeasureData.renameFile(dir + "pl.jpg", dir + prefix + "pl.jpg", context);
            MeasureData.renameFile(dir + "skin_texture_res.jpg", dir + prefix + "skin_texture_res.jpg", context);
            MeasureData.renameFile(dir + "porphyrin_res.jpg", dir + prefix + "porphyrin_res.jpg", context);
            MeasureData.renameFile(dir + "pigmentation_res.jpg", dir + prefix + "pigmentation_res.jpg", context);
            MeasureData.renameFile(dir + "pore_res.jpg", dir + prefix + "pore_res.jpg", context);
        } else if (data.measure_mode == MeasureData.MEASURE_MODE_SELECTION) {
            // rename only the images of measured items
            if (data.skin_texture_score >= 0) {
                // In selection mode, a score of zero or more marks an item as measured. Each
                // measured item keeps both its plain image and its _res result image. Moisture has
                // no image to rename.
                MeasureData.renameFile(dir + "skin_texture.jpg", dir + prefix + "skin_texture.jpg", context);
                MeasureData.renameFile(dir + "skin_texture_res.jpg", dir + prefix + "skin_texture_res.jpg", context);
            }
            if (data.porphyrin_score >= 0) {
                MeasureData.renameFile(dir + "porphyrin.jpg", dir + prefix + "porphyrin.jpg", context);
                MeasureData.renameFile(dir + "porphyrin_res.jpg", dir + prefix + "porphyrin_res.jpg", context);
            }
            if (data.pigmentation_score >= 0) {
                MeasureData.renameFile(dir + "pigmentation.jpg", dir + prefix + "pigmentation.jpg", context);
                MeasureData.renameFile(dir + "pigmentation_res.jpg", dir + prefix + "pigmentation_res.jpg", context);
            }
            // Skin tone has no score check here; it counts as measured only when both x and y are
            // non-negative, and it has no result image.
            if (data.skin_tone_x >= 0.0 && data.skin_tone_y >= 0.0) {
                MeasureData.renameFile(dir + "skin_tone.jpg", dir + prefix + "skin_tone.jpg", context);
            }
            if (data.pore_score >= 0) {
                MeasureData.renameFile(dir + "pore.jpg", dir + prefix + "pore.jpg", context);
                MeasureData.renameFile(dir + "pore_res.jpg", dir + prefix + "pore_res.jpg", context);
            }
        }
    }

    /**
     * A non-static inner class, so it can read the enclosing column constants. Its constructor
     * always passes a null cursor factory to the superclass, whatever factory argument it
     * receives.
     */
    private class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, null, version);
        }

        /**
         * Runs only when the database file does not exist yet, and creates both tables. SQLite
         * accepts type names such as char(n) and byte through its type affinity rules and does not
         * enforce the char lengths.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // init customer info table
            final String sqlCustomerInfo = "create table " + TABLE_CUSTOMER_INFO + " (" +
                    COLUMN_CUSTOMER_INFO_ID + " integer primary key autoincrement, " +
                    COLUMN_CUSTOMER_INFO_NAME + " char(30), " +
                    COLUMN_CUSTOMER_INFO_GENDER + " byte, " +
                    COLUMN_CUSTOMER_INFO_PHONE + " char(15), " +
                    COLUMN_CUSTOMER_INFO_MAIL + " char(30), " +
                    COLUMN_CUSTOMER_INFO_ADDRESS + " char(200), " +
                    COLUMN_CUSTOMER_INFO_BIRTHDAY + " char(8), " +
                    COLUMN_CUSTOMER_INFO_COMMENT + " char(500), " +
                    COLUMN_CUSTOMER_INFO_CREATE_DATE + " char(14), " +
                    COLUMN_CUSTOMER_INFO_LAST_VISITED_DATE + " char(14)" +
                    ")";
            db.execSQL(sqlCustomerInfo);

            // init measure data table
            final String sqlMeasureData = "create table " + TABLE_MEASURE_DATA + " (" +
                    COLUMN_MEASURE_DATA_ID + " integer primary key autoincrement, " +
                    COLUMN_MEASURE_DATA_CUSTOMER_ID + " integer, " +
                    COLUMN_MEASURE_DATA_MEASURE_DATE + " datetime, " +
                    COLUMN_MEASURE_DATA_MEASURE_MODE + " integer, " +
                    COLUMN_MEASURE_DATA_SKIN_TEXTURE_SURFACE + " integer, " +
                    COLUMN_MEASURE_DATA_SKIN_TEXTURE_COUNT + " integer, " +
                    COLUMN_MEASURE_DATA_SKIN_TEXTURE_SCORE + " integer, " +
                    COLUMN_MEASURE_DATA_SKIN_TEXTURE_GRADE + " integer, " +
                    COLUMN_MEASURE_DATA_MOISTURE_SCORE + " integer, " +
                    COLUMN_MEASURE_DATA_MOISTURE_GRADE + " integer, " +
                    COLUMN_MEASURE_DATA_PORPHYRIN_RED_SURFACE + " integer, " +
                    COLUMN_MEASURE_DATA_PORPHYRIN_RED_COUNT + " integer, " +
                    COLUMN_MEASURE_DATA_PORPHYRIN_WHITE_SURFACE + " integer, " +
                    COLUMN_MEASURE_DATA_PORPHYRIN_WHITE_COUNT + " integer, " +
                    COLUMN_MEASURE_DATA_PORPHYRIN_SCORE + " integer, " +
                    COLUMN_MEASURE_DATA_PORPHYRIN_GRADE + " integer, " +
                    COLUMN_MEASURE_DATA_PIGMENTATION_SURFACE + " integer, " +
                    COLUMN_MEASURE_DATA_PIGMENTATION_COUNT + " integer, " +
                    COLUMN_MEASURE_DATA_PIGMENTATION_SCORE + " integer, " +
                    COLUMN_MEASURE_DATA_PIGMENTATION_GRADE + " integer, " +
                    COLUMN_MEASURE_DATA_SKIN_TONE_L + " float, " +
                    COLUMN_MEASURE_DATA_SKIN_TONE_A + " float, " +
                    COLUMN_MEASURE_DATA_SKIN_TONE_B + " float, " +
                    COLUMN_MEASURE_DATA_SKIN_TONE_X + " float, " +
                    COLUMN_MEASURE_DATA_SKIN_TONE_Y + " float, " +
                    COLUMN_MEASURE_DATA_PORE_RED_SURFACE + " integer, " +
                    COLUMN_MEASURE_DATA_PORE_RED_COUNT + " integer, " +
                    COLUMN_MEASURE_DATA_PORE_YELLOW_SURFACE + " integer, " +
                    COLUMN_MEASURE_DATA_PORE_YELLOW_COUNT + " integer, " +
                    COLUMN_MEASURE_DATA_PORE_SCORE + " integer, " +
                    COLUMN_MEASURE_DATA_PORE_GRADE + " integer" +
                    ")";
            db.execSQL(sqlMeasureData);
        }

        /**
         * Drops and recreates only MeasureData, whatever the old and new versions are, so every
         * stored measurement is lost on upgrade while customers remain. The table definition must
         * be kept identical to the one in onCreate; a column added to only one of them would make
         * fresh installs and upgraded installs differ.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // init measure data table
            final String sqlDropMeasureData = "drop table if exists " + TABLE_MEASURE_DATA;
            db.execSQL(sqlDropMeasureData);
            final String sqlMeasureData = "create table " + TABLE_MEASURE_DATA + " (" +
                    COLUMN_MEASURE_DATA_ID + " integer primary key autoincrement, " +
                    COLUMN_MEASURE_DATA_CUSTOMER_ID + " integer, " +
                    COLUMN_MEASURE_DATA_MEASURE_DATE + " datetime, " +
                    COLUMN_MEASURE_DATA_MEASURE_MODE + " integer, " +
                    COLUMN_MEASURE_DATA_SKIN_TEXTURE_SURFACE + " integer, " +
                    COLUMN_MEASURE_DATA_SKIN_TEXTURE_COUNT + " integer, " +
                    COLUMN_MEASURE_DATA_SKIN_TEXTURE_SCORE + " integer, " +
                    COLUMN_MEASURE_DATA_SKIN_TEXTURE_GRADE + " integer, " +
                    COLUMN_MEASURE_DATA_MOISTURE_SCORE + " integer, " +
                    COLUMN_MEASURE_DATA_MOISTURE_GRADE + " integer, " +
                    COLUMN_MEASURE_DATA_PORPHYRIN_RED_SURFACE + " integer, " +
                    COLUMN_MEASURE_DATA_PORPHYRIN_RED_COUNT + " integer, " +
                    COLUMN_MEASURE_DATA_PORPHYRIN_WHITE_SURFACE + " integer, " +
                    COLUMN_MEASURE_DATA_PORPHYRIN_WHITE_COUNT + " integer, " +
                    COLUMN_MEASURE_DATA_PORPHYRIN_SCORE + " integer, " +
                    COLUMN_MEASURE_DATA_PORPHYRIN_GRADE + " integer, " +
                    COLUMN_MEASURE_DATA_PIGMENTATION_SURFACE + " integer, " +
                    COLUMN_MEASURE_DATA_PIGMENTATION_COUNT + " integer, " +
                    COLUMN_MEASURE_DATA_PIGMENTATION_SCORE + " integer, " +
                    COLUMN_MEASURE_DATA_PIGMENTATION_GRADE + " integer, " +
                    COLUMN_MEASURE_DATA_SKIN_TONE_L + " float, " +
                    COLUMN_MEASURE_DATA_SKIN_TONE_A + " float, " +
                    COLUMN_MEASURE_DATA_SKIN_TONE_B + " float, " +
                    COLUMN_MEASURE_DATA_SKIN_TONE_X + " float, " +
                    COLUMN_MEASURE_DATA_SKIN_TONE_Y + " float, " +
                    COLUMN_MEASURE_DATA_PORE_RED_SURFACE + " integer, " +
                    COLUMN_MEASURE_DATA_PORE_RED_COUNT + " integer, " +
                    COLUMN_MEASURE_DATA_PORE_YELLOW_SURFACE + " integer, " +
                    COLUMN_MEASURE_DATA_PORE_YELLOW_COUNT + " integer, " +
                    COLUMN_MEASURE_DATA_PORE_SCORE + " integer, " +
                    COLUMN_MEASURE_DATA_PORE_GRADE + " integer" +
                    ")";
            db.execSQL(sqlMeasureData);
        }
    }
}
