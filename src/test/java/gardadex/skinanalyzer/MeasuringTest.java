/*
 * Runs the measuring screens against the UnitStub that Host.start brings up, with the real
 * UnitService bound: quick measurement, selective measurement and the scope preview. setUp gives
 * BaseActivity a default SettingValue, makes the image folder and starts the service. It then
 * waits until the handshake has filled mMoistureC0, because the screens expect a connected unit.
 * Each test waits on the main looper through Host.waitFor, for up to WAIT, for the steps the unit
 * drives. It then checks the MeasureData, the saved row and the image files renamed with the row
 * id.
 */
package gardadex.skinanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Date;

/**
 * With the unit stand-in: quick measurement, selective measurement and scope.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasuringTest {
    /**
     * Time limit in milliseconds for each wait: 30 seconds.
     */
    static final long WAIT = 30000;
    Application mApp;
    UnitService mService;
    String mDir;

    @Before
    public void setUp() throws Exception {
        BaseActivity.settingValue = new SettingValue();
        mApp = RuntimeEnvironment.getApplication();
        // Captured images land here, first under plain names and, once the measurement is saved,
        // with the row id and an underscore as a prefix.
        mDir = SettingValue.getImageDir() + "/";
        new File(mDir).mkdirs();
        mService = Host.start();
        // the screens are opened from a connected unit (handshake done), as a user does from the main menu
        assertTrue(Host.waitFor(() -> mService.mMoistureC0 != null, WAIT));
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * The customer has a name, a phone and a birthday, which insertCustomer requires, so the
     * customer gets an id.
     */
    CustomerInfo addCustomer() {
        CustomerInfo info = new CustomerInfo();
        info.name = "Kim";
        info.phone = "0101234";
        info.birthday = new Date(0);
        info.gender = 1;
        new DBManager(mApp).insertCustomer(info);
        return info;
    }

    /**
     * A step counts as done once its icon is selected.
     */
    static boolean stepSelected(QuickMeasureActivity act, int step) {
        return act.findViewById(step).findViewById(R.id.step_icon).isSelected();
    }

    /** The started screen must be the results, with the saved measurement. */
    static MeasureData resultOf(BaseActivity act) {
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(act.isFinishing());
        return (MeasureData) started.getSerializableExtra("NewMeasureData");
    }

    /**
     * For each name, the id-prefixed file must exist and the plain one must be gone; for example,
     * id 5 with "uv.jpg" expects 5_uv.jpg and no uv.jpg.
     */
    void assertRenamed(long id, String... names) {
        for (String name : names) {
            assertTrue(name, new File(mDir + id + "_" + name).isFile());
            assertFalse(name, new File(mDir + name).exists());
        }
    }

    @Test
    public void quickMeasurementOnSkinContactSavesForCustomerAndOpensResults() throws Exception {
        CustomerInfo customer = addCustomer();
        Intent intent = new Intent(mApp, QuickMeasureActivity.class).putExtra("CustomerInfo", customer);
        QuickMeasureActivity act = Robolectric.buildActivity(QuickMeasureActivity.class, intent).setup().get();
        View next = act.findViewById(R.id.next_button);
        // Next stays disabled until all four steps have finished.
        assertFalse(next.isEnabled());

        // the probe touches the skin a moment after #M: the steps follow on their own
        for (int step : new int[]{R.id.step1_layout, R.id.step2_layout, R.id.step3_layout, R.id.step4_layout}) {
            assertTrue(Host.waitFor(() -> stepSelected(act, step), WAIT));
        }
        assertTrue(next.isEnabled());
        // The normal, pl and uv shots exist under plain names before Next is pressed.
        for (String name : new String[]{"normal.jpg", "pl.jpg", "uv.jpg"}) {
            assertTrue(name, new File(mDir + name).isFile());
        }
        MeasureData data = act.newMeasureData;
        // getScore covers indexes 0 to 4, and every one must hold a score of zero or more.
        for (int i = 0; i < 5; i++) {
            assertTrue("score " + i, data.getScore(i) >= 0);
        }
        // moisture above the floor: the raised probe reading was used, not the zero reading
        assertTrue(data.moisture_score > 0);
        assertTrue(data.skin_tone_L > 0 && data.skin_tone_a >= 0 && data.skin_tone_b != -1);
        assertTrue(data.skin_tone_x >= 0 && data.skin_tone_y >= 0);

        next.performClick();
        MeasureData saved = resultOf(act);
        // Because a customer was passed, the result carries a positive id that matches the last
        // saved row in mode 1. Its scores and tone match the screen's, and all seven images now
        // carry that id.
        assertTrue(saved.id > 0);
        MeasureData row = new DBManager(mApp).searchLastMeasureData(customer.id);
        assertEquals(saved.id, row.id);
        assertEquals(1, row.measure_mode);
        for (int i = 0; i < 5; i++) {
            assertEquals(data.getScore(i), row.getScore(i));
        }
        assertEquals(data.skin_tone_x, row.skin_tone_x, 1e-6);
        assertRenamed(row.id, "normal.jpg", "uv.jpg", "pl.jpg", "skin_texture_res.jpg", "porphyrin_res.jpg",
                "pigmentation_res.jpg", "pore_res.jpg");
    }

    @Test
    public void quickMeasurementByUnitButtonAsGuestIsNotSaved() throws Exception {
        BaseActivity.settingValue.mAutoMeasure = false;
        QuickMeasureActivity act = Robolectric.buildActivity(QuickMeasureActivity.class).setup().get();
        // no probe-contact capture with auto measure off: the unit's button starts it
        Host.unit.pressButton();
        // Waiting for step 4 alone is enough, because the steps are selected in order.
        assertTrue(Host.waitFor(() -> stepSelected(act, R.id.step4_layout), WAIT));

        act.findViewById(R.id.next_button).performClick();
        // Without a CustomerInfo extra the screen runs as a guest: the result's id stays -1,
        // nothing is saved, and normal.jpg keeps its plain name.
        assertEquals(-1, resultOf(act).id);
        assertTrue(new File(mDir + "normal.jpg").isFile());
    }

    @Test
    public void selectiveMeasurementOfEachItemComparesWithLastAndSaves() throws Exception {
        CustomerInfo customer = addCustomer();
        // An earlier mode 2 row, with the scores 11 to 55, supplies the second bar set that each
        // new score is compared against.
        MeasureData earlier = new MeasureData();
        earlier.customer_id = customer.id;
        earlier.measureDate = new Date(0);
        earlier.measure_mode = 2;
        earlier.skin_texture_score = 11;
        earlier.moisture_score = 22;
        earlier.pigmentation_score = 33;
        earlier.porphyrin_score = 44;
        earlier.pore_score = 55;
        new DBManager(mApp).insertMeasureData(earlier, mApp);

        Intent intent = new Intent(mApp, MeasureActivity.class).putExtra("CustomerInfo", customer);
        // a tap on the preview before the service is bound (it binds on resume) does nothing
        Robolectric.buildActivity(MeasureActivity.class, intent).create().get().findViewById(R.id.scope_view).performClick();
        MeasureActivity act = Robolectric.buildActivity(MeasureActivity.class, intent).setup().get();
        // Pressing Next before any item is measured shows msg_not_com_measure and starts no
        // screen.
        act.findViewById(R.id.next_button).performClick();
        assertEquals(act.getString(R.string.msg_not_com_measure),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(act).getNextStartedActivity());

        // {button, index for MeasureData.getScore or -1 for the tone}; texture is selected first
        int[][] items = {{R.id.skin_texture_button, 0}, {R.id.pigmentation_button, 2}, {R.id.skin_tone_button, -1},
                {R.id.porphyrin_button, 3}, {R.id.pore_button, 4}, {R.id.moisture_button, 1}};
        BarChart chart = act.findViewById(R.id.chart);
        for (int[] item : items) {
            View button = act.findViewById(item[0]);
            button.performClick();
            // A button turns selected once the measurement for its item has come back.
            assertTrue(Host.waitFor(button::isSelected, WAIT));
            MeasureData data = act.newMeasureData;
            // The skin tone hides the bar chart and moves the brightness graph's marker to the
            // tone's x and y.
            if (item[1] < 0) {
                assertEquals(View.GONE, chart.getVisibility());
                assertTrue(data.skin_tone_x >= 0 && data.skin_tone_y >= 0);
                assertEquals(data.skin_tone_x, act.mBrightnessGraph.mX, 1e-3);
                assertEquals(data.skin_tone_y, act.mBrightnessGraph.mY, 1e-3);
                continue;
            }
            int score = data.getScore(item[1]);
            assertTrue(score >= 0);
            BarData bars = chart.getBarData();
            assertEquals(View.VISIBLE, chart.getVisibility());
            // The first bar set holds the new score and the second holds the earlier row's score
            // at the same index.
            assertEquals(score, bars.getDataSets().get(0).getEntries().get(0).getY(), 0);
            assertEquals(earlier.getScore(item[1]), bars.getDataSets().get(1).getEntries().get(0).getY(), 0);
        }
        MeasureData data = act.newMeasureData;
        // Moisture, measured last, also drives the water-drop view and the score text.
        assertTrue(data.moisture_score > 0);
        assertEquals(data.moisture_score, act.mWaterdropView.mValue);
        assertEquals(String.valueOf(data.moisture_score), ((TextView) act.findViewById(R.id.moisture_score_text)).getText().toString());

        act.findViewById(R.id.next_button).performClick();
        MeasureData saved = resultOf(act);
        MeasureData row = new DBManager(mApp).searchLastMeasureData(customer.id);
        assertEquals(saved.id, row.id);
        // Selective measurement saves in mode 2. Each item's photo and result photo gets the id
        // prefix; the skin tone has no result photo, and moisture has no photo at all.
        assertEquals(2, row.measure_mode);
        for (int i = 0; i < 5; i++) {
            assertEquals(data.getScore(i), row.getScore(i));
        }
        assertRenamed(row.id, "skin_texture.jpg", "skin_texture_res.jpg", "pigmentation.jpg", "pigmentation_res.jpg",
                "skin_tone.jpg", "porphyrin.jpg", "porphyrin_res.jpg", "pore.jpg", "pore_res.jpg");
    }

    @Test
    public void scopeShowsLivePictureUntilPaused() throws Exception {
        // the unit's light off, as the main menu leaves it
        mService.offLed();
        assertEquals(0, Host.unit.light());

        ActivityController<ScopeActivity> controller = Robolectric.buildActivity(ScopeActivity.class).setup();
        View view = controller.get().findViewById(R.id.scope_view);
        // Opening the scope turns the unit's light to 1 and starts filling mLiveBuffer, with
        // frames going to this screen's own MjpegView.
        assertTrue(Host.waitFor(() -> Host.unit.light() == 1 && mService.mLiveBuffer != null, WAIT));
        assertSame(view, mService.mMjpegView);
        byte[] frame = mService.mLiveBuffer;
        // A different buffer object shows that frames keep coming, not just a single one.
        assertTrue(Host.waitFor(() -> mService.mLiveBuffer != frame, WAIT));

        // Pausing turns the light off again and detaches the view from the service.
        controller.pause();
        assertEquals(0, Host.unit.light());
        assertNull(mService.mMjpegView);
    }
}
