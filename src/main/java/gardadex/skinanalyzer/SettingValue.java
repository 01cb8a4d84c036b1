/*
 * Holds the measuring settings and builds the app's folder paths under external storage.
 * getSettingValue loads the settings from the default shared preferences, using each field's
 * current value as the fallback. The image and capture folders sit under getAppDir, and the temp
 * folder sits under the image folder.
 */
package gardadex.skinanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The app's folders and the measuring settings, read once at start from the default shared
 * preferences.
 */
public class SettingValue {
    public boolean mAutoMeasure = true;
    public int mAutoMeasureCycleTime = 750;
    public int mChannelDev = 30;
    public int mDelayFrame = 3;
    public boolean mDebugMode = false;
    public String mApName = "";

    /**
     * A key missing from the preferences keeps the field's current value, so on a fresh install
     * the initializers above stand. A second call reads every key again.
     */
    public void getSettingValue(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        mAutoMeasure = pref.getBoolean("auto_measure", mAutoMeasure);
        mAutoMeasureCycleTime = pref.getInt("auto_measure_cycle_time", mAutoMeasureCycleTime);
        mChannelDev = pref.getInt("channel_dev", mChannelDev);
        mDelayFrame = pref.getInt("delay_frame", mDelayFrame);
        mDebugMode = pref.getBoolean("debug_mode", mDebugMode);
        mApName = pref.getString("ap_name", mApName);
    }

    // Each folder's parent comes earlier in MainActivity.makeFiles, which creates them in this order.
    public static String getAppDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/SkinAnalyzer";
    }

    public static String getImageDir() {
        return getAppDir() + "/image";
    }

    public static String getImageTempDir() {
        return getImageDir() + "/temp";
    }

    public static String getCaptureImageDir() {
        return getAppDir() + "/capture";
    }
}
