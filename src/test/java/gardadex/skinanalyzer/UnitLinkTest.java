/*
 * Tests the link between UnitService and the unit, reached through the service returned by
 * Host.start. They check the main menu's Wi-Fi box and battery image, losing and regaining the
 * link, the low-battery message, the MJPEG stream, the skin-contact capture, the unit's button,
 * and the Wi-Fi broadcast receiver. setUp clears MainActivity.RUNNING and gives BaseActivity fresh
 * settings. tearDown stops Host and resets the unit's battery to 3, because several tests change
 * the level. Every wait polls a condition through Host.waitFor with a time limit, and most tests
 * assert that it came true in time.
 */
package gardadex.skinanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The unit link, with the unit stand-in, the main menu's view of it and the Wi-Fi keeper that
 * the service registers.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitLinkTest {
    /**
     * The host part is empty, so the stream is read from port 8080 with the stream action; read
     * returns null when the unit is stopped.
     */
    static final String STREAM = "http://:8080?action=stream";

    final Application app = RuntimeEnvironment.getApplication();
    UnitService service;

    @Before
    public void setUp() throws Exception {
        service = Host.start();
        // A static flag, so it is reset and no earlier test's value carries over.
        MainActivity.RUNNING = false;
        BaseActivity.settingValue = new SettingValue();
    }

    @After
    public void tearDown() {
        Host.stop();
        Host.unit.setBattery(3);
    }

    /**
     * The tests compare this bitmap by identity with assertSame, so the image view must hold the
     * very bitmap from mBatteryImages or mBatteryImagesX.
     */
    static Bitmap batteryImage(MainActivity main) {
        return ((BitmapDrawable) main.mBatteryImageView.getDrawable()).getBitmap();
    }

    /** Connected and the handshake (#u, #a) is over. */
    boolean handshakeDone() {
        // The connect thread must also have finished, so the handshake is complete and not just
        // begun.
        return service.isConnect() && service.mMoistureC0 != null && !service.mConnectThread.isAlive();
    }

    @Test
    public void connect_mainShowsUnitAndBattery_keepAliveHoldsLink() throws Exception {
        Host.unit.setBattery(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> main.mWifiCheck.isChecked() && main.mCurBatteryIndex == 2, 20000));
        // Marks the connection time, so the silence check below can wait until it is over 7 s old.
        long connected = System.currentTimeMillis();
        assertSame(main.mBatteryImages[2], batteryImage(main));
        // Kept to prove later that the same command thread is still running and was never replaced
        // by a reconnect.
        UnitService.CommandThread link = service.mCommandThread;

        // the keep-alive's #E poll brings the new level
        Host.unit.setBattery(4);
        assertTrue(Host.waitFor(() -> main.mCurBatteryIndex == 4, 10000));
        assertSame(main.mBatteryImages[4], batteryImage(main));

        // past the 5 s silence limit with nothing but the keep-alive on the link
        Host.waitFor(() -> System.currentTimeMillis() - connected > 7000, 10000);
        assertTrue(service.isConnect() && link.isAlive() && service.mCommandThread == link);
        assertTrue(main.mWifiCheck.isChecked());
    }

    @Test
    public void silentUnit_disconnectShown_thenReconnects() throws Exception {
        Host.unit.setBattery(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> main.mWifiCheck.isChecked() && main.mCurBatteryIndex == 0, 20000));

        // The finally block restarts the unit even if an assertion fails, so later tests find it
        // running.
        Host.unit.stop();
        try {
            assertTrue(Host.waitFor(() -> !main.mWifiCheck.isChecked() && !service.isConnect(), 15000));
            // While disconnected, the crossed-out image for level 0 is shown and the level reads
            // -1.
            assertSame(main.mBatteryImagesX[0], batteryImage(main));
            assertEquals(-1, main.mCurBatteryIndex);
            assertNull(MjpegInputStream.read(STREAM));
        } finally {
            Host.unit.start();
        }
        assertTrue(Host.waitFor(() -> main.mWifiCheck.isChecked() && main.mCurBatteryIndex == 0, 30000));
        assertSame(main.mBatteryImages[0], batteryImage(main));
    }

    @Test
    public void emptyBattery_lowBatteryMessageShown() throws Exception {
        Host.unit.setBattery(0);
        String text = app.getString(R.string.msg_low_battery);
        // Level 0 must bring the low-battery toast within 20 s.
        assertTrue(Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void liveStream_deliversVgaJpegFrames() throws Exception {
        MjpegInputStream stream = MjpegInputStream.read(STREAM);
        try {
            // Two frames in a row, each decoded from its JPEG bytes to 640×480.
            for (int i = 0; i < 2; i++) {
                byte[] jpeg = stream.getMjpegFrame();
                Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                assertEquals(640, frame.getWidth());
                assertEquals(480, frame.getHeight());
            }
        } finally {
            stream.close();
        }
    }

    @Test
    public void probeOnSkin_firesAutoCapture() throws Exception {
        List<Integer> events = new ArrayList<>();
        // Records each message's what value, so the test can look for EVENT_BUTTON_PRESSED.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> events.add(msg.what));
        // started as soon as the link is up, before the handshake brings C0: it waits for it
        assertTrue(Host.waitFor(service::isConnect, 20000));
        service.setHandler(handler);
        service.startAutoMeasure();
        assertTrue(Host.waitFor(this::handshakeDone, 20000));

        // probe off the skin: the moisture stays at C0, no capture
        service.endMeasure();
        // assertFalse waits the full 2.5 s and passes only if no capture event arrived in that
        // time.
        assertFalse(Host.waitFor(() -> events.contains(UnitService.EVENT_BUTTON_PRESSED), 2500));

        // after #M the probe touches the skin
        service.startMeasure((byte) 1);
        assertTrue(Host.waitFor(() -> events.contains(UnitService.EVENT_BUTTON_PRESSED), 20000));
    }

    @Test
    public void unitButton_startsQuickAnalysis() throws Exception {
        // Quick analysis writes its pictures into the image folder, so the folder must exist.
        new File(SettingValue.getImageDir()).mkdirs();
        assertTrue(Host.waitFor(this::handshakeDone, 20000));
        QuickMeasureActivity quick = Robolectric.buildActivity(QuickMeasureActivity.class).setup().get();
        // The activity must first hand the service its MJPEG view before the button press can
        // start step 1.
        assertTrue(Host.waitFor(() -> !service.isMjpegViewNull(), 10000));
        View step1 = quick.findViewById(R.id.step1_layout).findViewById(R.id.step_icon);
        assertFalse(step1.isSelected());

        Host.unit.pressButton();
        assertTrue(Host.waitFor(step1::isSelected, 10000));
    }

    @Test
    public void wifiKeeper_turnsWifiBackOn() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        // Running the main looper delivers the broadcast to the receiver, which turns Wi-Fi back
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void wifiKeeper_steersToConfiguredAccessPoint() {
        // Quoted like the SSIDs that WifiConfiguration holds, so the name can be matched against
        // them.
        BaseActivity.settingValue.mApName = "\"SalonAP\"";
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration other = new WifiConfiguration();
        other.SSID = "\"Cafe\"";
        // The other network is added first, so choosing the first configured network would not
        // pass.
        wifi.addNetwork(other);
        WifiConfiguration ap = new WifiConfiguration();
        ap.SSID = "\"SalonAP\"";
        int apId = wifi.addNetwork(ap);

        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must have enabled the network whose SSID matches mApName.
        assertEquals(apId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }
}
