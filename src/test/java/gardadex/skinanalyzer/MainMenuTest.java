/*
 * Runs MainActivity under Robolectric with UnitService made bindable through Host.start. It checks
 * that start loads SettingValue from the preferences only once, starts the service, and asks for
 * the storage permission, creating the four folders only when it is granted. It also checks the
 * menu buttons and back. setUp clears the static BaseActivity.settingValue and
 * MainActivity.RUNNING, which outlive any single activity and would otherwise carry one test's
 * start into the next.
 */
package gardadex.skinanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The start (settings, service, folders, storage permission) and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start();
        BaseActivity.settingValue = null;
        MainActivity.RUNNING = false;
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Returns true only when the app folder and the three folders under it that SettingValue names
     * are all directories.
     */
    static boolean foldersExist() {
        for (String dir : new String[] {SettingValue.getAppDir(), SettingValue.getImageDir(),
                SettingValue.getImageTempDir(), SettingValue.getCaptureImageDir()}) {
            if (!new File(dir).isDirectory()) return false;
        }
        return true;
    }

    @Test
    public void start_loadsSettingsOnceStartsServiceAndMakesFolders() {
        // The quotes around ap_name are part of the stored value, and the assertion below shows
        // they are kept as they are on load.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ap_name", "\"SalonAP\"").putBoolean("auto_measure", false)
                .putInt("channel_dev", 40).commit();

        Robolectric.buildActivity(MainActivity.class).setup();

        SettingValue settings = BaseActivity.settingValue;
        assertEquals("\"SalonAP\"", settings.mApName);
        assertFalse(settings.mAutoMeasure);
        assertEquals(40, settings.mChannelDev);
        // Starting the main screen also starts UnitService and sets RUNNING.
        assertEquals(UnitService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(MainActivity.RUNNING);
        assertTrue(foldersExist());

        // loaded once: a second start keeps the loaded settings
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ap_name", "other").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The == check asserts it is the very same SettingValue object, not just one with equal
        // contents; the changed ap_name is not read.
        assertTrue(settings == BaseActivity.settingValue);
        assertEquals("\"SalonAP\"", BaseActivity.settingValue.mApName);
    }

    @Test
    public void storagePermission_foldersOnlyWhenGranted_finishesWhenDenied() {
        // With the permission denied, setup requests WRITE_EXTERNAL_STORAGE and makes no folder
        // until it gets an answer. A denied answer finishes the activity, still without folders.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(new File(SettingValue.getAppDir()).exists());
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertFalse(new File(SettingValue.getAppDir()).exists());

        // RUNNING is cleared again before the second start, as setUp does before the first.
        MainActivity.RUNNING = false;
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        request = shadowOf(granted).getLastRequestedPermission();
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A granted answer keeps the activity open and creates all four folders.
        assertFalse(granted.isFinishing());
        assertTrue(foldersExist());
    }

    @Test
    public void menu_startOpensCustomerList_scopeOpensScope_backStopsService() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.start_button).performClick();
        assertEquals(CustomerListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.scope_button).performClick();
        assertEquals(ScopeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Back clears RUNNING, finishes the activity and stops UnitService. Idling the looper runs
        // whatever back posts before the checks.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.RUNNING);
        assertTrue(main.isFinishing());
        assertEquals(UnitService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
