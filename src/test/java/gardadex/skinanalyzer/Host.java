package gardadex.skinanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import unitstub.UnitStub;

/**
 * The host's part that Android does on a phone, for the start class and the tests: the unit
 * stand-in on this machine, the storage permission a user grants, a MediaStore provider, and the
 * real UnitService's binder handed to bindService.
 */
public class Host {
    static UnitStub unit;
    static UnitService service;

    /** Android's MediaStore provider, reduced to an empty image table. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return new MatrixCursor(new String[]{"_id", "_data"});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static UnitService start() throws Exception {
        if (unit == null) {
            unit = new UnitStub().start();
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        service = Robolectric.buildService(UnitService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UnitService.class), service.onBind(null));
        return service;
    }

    static void stop() {
        if (service != null) {
            service.onDestroy();
            service = null;
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
