/*
 * Robolectric tests for the results screen and the per-item detail screen. Each test first builds
 * measurements with measure, which writes JPEG files of distinct widths into the image folder and
 * saves the measurement through DBManager when it is selective or belongs to a customer. It then
 * opens ResultActivity or ImageViewerActivity with result or viewer, passing the measurement in
 * the intent. The checks tell which file a view shows by its bitmap width, looked up in mWidths.
 * setUp starts Host, gives BaseActivity a fresh SettingValue and opens the database, and tearDown
 * stops Host after every test.
 */
package gardadex.skinanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The results (ResultActivity) and the item detail (ImageViewerActivity). */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    // texture, moisture, pigmentation, porphyrin, pore (the charts' order); at the colour bands' edges
    static final int[] TODAY = {32, 15, 33, 69, 70};
    /**
     * Pictures written for today's selective measurement in the first test: each item's own and
     * analysed picture, plus skin_tone.
     */
    static final String[] SELECTIVE = {"skin_texture", "skin_texture_res", "pigmentation", "pigmentation_res",
            "porphyrin", "porphyrin_res", "pore", "pore_res", "skin_tone"};
    /**
     * Pictures of a quick measurement: the three captures (normal, uv, pl) and the four analysed
     * pictures; each item's own picture is one of the three captures, as listed in
     * itemDetailForEachItem.
     */
    static final String[] QUICK = {"normal", "uv", "pl", "skin_texture_res", "pigmentation_res", "porphyrin_res", "pore_res"};
    /**
     * Medium date with short time in the default locale; the tests compare the previous dates
     * shown against this format applied to each saved measureDate.
     */
    static final DateFormat SHOWN = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    Application mApp;
    DBManager mDb;
    /**
     * Ends with a slash so that file names can be appended; measure writes here, and the retry
     * test compares media-scanned paths built from it.
     */
    String mDir;
    // picture file name -> its width, a different one for every file
    final Map<String, Integer> mWidths = new HashMap<>();
    /**
     * Counts the pictures written by this test instance, so picture n is 8·n pixels wide; at 1/8
     * size it shows as n pixels.
     */
    int mCount;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // settingValue is a static field, so each test replaces it and no setting carries over
        // from an earlier test.
        BaseActivity.settingValue = new SettingValue();
        mApp = RuntimeEnvironment.getApplication();
        mDb = new DBManager(mApp);
        mDir = SettingValue.getImageDir() + "/";
        // measure writes with FileOutputStream, which fails if the folder does not exist.
        new File(mDir).mkdirs();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void resultsForCustomerWithEarlierMeasurements() throws Exception {
        // Gender 1 is expected to read "Female" and gender 2 "Male", and the 35-year-old from
        // customer reads "30s".
        CustomerInfo c = customer("Hanako Sato", 1);
        // Row 0 is today and rows 1 to 3 are the earlier measurements, newest first; slot k gets
        // row k.
        int[][] scores = {TODAY, {5, 0, 99, 45, 60}, {55, 65, 75, 85, 95}, {10, 20, 30, 40, 50}};
        MeasureData[] slots = new MeasureData[4];
        slots[3] = measure(c.id, "2024-01-10 10:00:00", 1, scores[3]);
        slots[2] = measure(c.id, "2024-05-20 11:30:00", 1, scores[2]);
        slots[1] = measure(c.id, "2024-09-30 16:45:00", 1, scores[1]);
        // Today's measurement is selective (mode 2), so it is saved and its SELECTIVE pictures are
        // keyed by its id.
        slots[0] = measure(c.id, null, 2, TODAY, SELECTIVE);
        ResultActivity a = result(slots[0], c);

        assertEquals("Hanako Sato 30s Female", text(a, R.id.customer_info_text));
        int[] dates = {R.id.prev1_date_text, R.id.prev2_date_text, R.id.prev3_date_text};
        // prev1 is the newest earlier measurement (slot 1, September) and prev3 is the oldest
        // (slot 3, January).
        for (int k = 1; k < 4; k++) {
            assertEquals(SHOWN.format(slots[k].measureDate), text(a, dates[k - 1]));
        }
        assertCharts(a, scores);

        // today's pictures at 1/8 size (skin tone with y = 5) and one graph per score
        int[] views = {R.id.skin_texture_view, R.id.pigmentation_view, R.id.porphyrin_view, R.id.pore_view, R.id.skin_tone_view};
        String[] pictures = {"skin_texture", "pigmentation_res", "porphyrin_res", "pore_res", "skin_tone"};
        // The earlier slots have no pictures, so SELECTIVE pictures are files 1 to 9. For example,
        // pigmentation_res is the 4th file, 32 pixels wide, and is expected to show 4 pixels wide.
        // Skin texture shows its own picture, while the others show their analysed one.
        for (int i = 0; i < views.length; i++) {
            Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(views[i])).getDrawable()).getBitmap();
            assertEquals(pictures[i], mWidths.get(slots[0].id + "_" + pictures[i]) / 8, shown.getWidth());
        }
        int[] graphs = {R.id.skin_texture_graph, R.id.moisture_graph, R.id.pigmentation_graph, R.id.porphyrin_graph, R.id.pore_graph};
        // The graphs follow the score order of TODAY, so graph i must hold TODAY[i].
        for (int i = 0; i < graphs.length; i++) {
            assertEquals(TODAY[i], ((SingleVerticalGraphView) a.findViewById(graphs[i])).mValue);
        }
        // the bar climbs to its score on its surface, and again when the surface comes back
        SingleVerticalGraphView bar = a.findViewById(graphs[0]);
        // The proxy returns this canvas from every lockCanvas call; every other SurfaceHolder
        // method returns null.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        SurfaceHolder surface = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
        // The second round checks that surfaceCreated starts a new live drawing thread after
        // surfaceDestroyed, and that the bar again reaches 32.
        for (int k = 0; k < 2; k++) {
            bar.surfaceCreated(surface);
            assertTrue(bar.mThread.isAlive());
            assertTrue(Host.waitFor(() -> bar.mDrawValue == TODAY[0], 5000));
            bar.surfaceDestroyed(surface);
        }

        // tapping an item opens its detail with today's measurement
        int[][] items = {{R.id.skin_texture_layout, 1, 0}, {R.id.pigmentation_layout, 2, 0},
                {R.id.skin_tone_layout, 3, R.layout.brightness_popup}, {R.id.porphyrin_layout, 4, 0},
                {R.id.pore_layout, 5, 0}, {R.id.moisture_layout, 6, R.layout.popup_moisture}};
        // Each row holds the item's layout, the detail mode it must send, and the popup layout it
        // must send (0 when there is none); only skin tone and moisture send a popup.
        for (int[] item : items) {
            a.findViewById(item[0]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each click is checked
            // against the intent it started.
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(ImageViewerActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(item[1], next.getIntExtra(ImageViewerActivity.EXTRA_MEASURE_MODE, 0));
            assertEquals(item[2], next.getIntExtra(ImageViewerActivity.EXTRA_LAYOUT_ID, 0));
            assertEquals(slots[0].id, ((MeasureData) next.getSerializableExtra("NewMeasureData")).id);
        }
    }

    @Test
    public void resultsForGuestAndForCustomerWithOneEarlierMeasurement() throws Exception {
        CustomerInfo c = customer("Taro Yamada", 2);
        int[] earlier = {12, 34, 56, 78, 90};
        MeasureData prev = measure(c.id, "2024-03-03 09:15:00", 1, earlier);
        // Each case holds the customer (null for a guest), the expected info text, the expected
        // prev1 date, and the chart rows, with null for empty slots.
        Object[][] cases = {
                {c, "Taro Yamada 30s Male", SHOWN.format(prev.measureDate), new int[][]{TODAY, earlier, null, null}},
                {null, "Guest", "-", new int[][]{TODAY, null, null, null}}};
        for (Object[] k : cases) {
            CustomerInfo who = (CustomerInfo) k[0];
            // A guest uses customer id -1 and mode 1, so measure does not save that measurement;
            // the customer's measurement is saved because its id is at least 0.
            ResultActivity a = result(measure(who == null ? -1 : who.id, null, 1, TODAY), who);
            assertEquals(k[1], text(a, R.id.customer_info_text));
            assertEquals(k[2], text(a, R.id.prev1_date_text));
            assertEquals("-", text(a, R.id.prev2_date_text));
            assertEquals("-", text(a, R.id.prev3_date_text));
            assertCharts(a, (int[][]) k[3]);
        }
    }

    @Test
    public void itemDetailForEachItem() throws Exception {
        // Scores 32, 33, 69 and 70 sit at the band edges checked in the retry test (below 33 bad,
        // below 70 normal, otherwise good), so texture shows bad, pigmentation and porphyrin
        // normal, and pore good.
        Object[][] items = {
                // mode, title, score index, score colour, own picture (quick, selective), analysed picture, samples
                {1, R.string.skin_texture, 0, R.color.colorBad, "normal", "skin_texture", "skin_texture_res", "texture"},
                {2, R.string.pigmentation, 2, R.color.colorNormal, "pl", "pigmentation", "pigmentation_res", "pigmentation"},
                {4, R.string.porphyrin, 3, R.color.colorNormal, "uv", "porphyrin", "porphyrin_res", "pore"},
                {5, R.string.pore, 4, R.color.colorGood, "normal", "pore", "pore_res", "elasticity"}};
        // Radio i selects sample i+1: good _1, normal _2, bad _3.
        int[] radios = {R.id.good_radio, R.id.normal_radio, R.id.bad_radio};
        MeasureData quick = null;
        for (Object[] item : items) {
            int mode = (Integer) item[0], index = (Integer) item[2];
            // a guest's selective measurement of this item only (saved: pictures named by id),
            // then a guest's quick one (not saved)
            int[] only = {-1, -1, -1, -1, -1};
            // Only this item's score is set; the rest stay -1.
            only[index] = TODAY[index];
            // Selective pictures are saved and keyed by id. The quick measurement is not saved, so
            // its plain-named files and mWidths keys are overwritten on each pass with new widths.
            MeasureData selective = measure(-1, null, 2, only, (String) item[5], (String) item[6]);
            quick = measure(-1, null, 1, TODAY, QUICK);
            // In the quick measurement the item's own picture is a capture such as "normal" or
            // "uv"; the analysed picture is the same _res file a selective one has.
            ownPictures(viewer(quick, mode, 0), quick, (String) item[4], (String) item[6]);
            ImageViewerActivity a = viewer(selective, mode, 0);
            ownPictures(a, selective, (String) item[5], (String) item[6]);
            assertEquals(a.getString((Integer) item[1]), text(a, R.id.title_text));
            assertScore(a, String.valueOf(TODAY[index]), (Integer) item[3]);
            ImageView sample = a.findViewById(R.id.sample_image);
            // The detail opens on the good sample (_1).
            assertSample(sample, item[7] + "_1");
            // The order normal, bad, good makes every click change the selection, since good is
            // already selected. Each sample tap swaps to the _res image and the next one swaps
            // back.
            for (int i : new int[]{1, 2, 0}) {
                a.findViewById(radios[i]).performClick();
                assertSample(sample, item[7] + "_" + (i + 1));
                sample.performClick();
                assertSample(sample, item[7] + "_" + (i + 1) + "_res");
                sample.performClick();
                assertSample(sample, item[7] + "_" + (i + 1));
            }
        }

        // Its only picture is skin_tone; its scores are TODAY, so moisture is 15.
        MeasureData selective = measure(-1, null, 2, TODAY, "skin_tone");
        // skin tone: its one picture and its point (L 46, a 5) on the brightness graph
        for (MeasureData d : new MeasureData[]{quick, selective}) {
            ImageViewerActivity a = viewer(d, 3, R.layout.brightness_popup);
            assertEquals(a.getString(R.string.skin_tone), text(a, R.id.title_text));
            MjpegView own = a.findViewById(R.id.scope_view);
            assertEquals(1, own.mImages.length);
            // A quick measurement shows the pl capture for skin tone, and a selective one shows
            // its own skin_tone picture.
            assertPicture(d, d == quick ? "pl" : "skin_tone", own.mImages[0]);
            BrightnessGraphView graph = a.findViewById(R.id.brightness_graph);
            // For L 46 and a 5 the marker is expected at x 67.56, while y equals a.
            assertEquals(67.56f, graph.mX, 0.01f);
            assertEquals(5f, graph.mY, 0.01f);
            // labels switched off after the layout give the grid the whole view; a smaller view
            // moves the marker onto the new grid
            graph.showLabel(false);
            // Advancing the main looper by 100 ms runs the work that showLabel posted, after which
            // the colour grid starts at the view's left edge.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(0f, graph.mColorRect.left, 0f);
            Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
            graph.draw(canvas);
            // Halving the height and drawing again must move the point so that it stays inside the
            // shrunk grid.
            graph.layout(graph.getLeft(), graph.getTop(), graph.getRight(), graph.getTop() + graph.getHeight() / 2);
            graph.draw(canvas);
            assertTrue(graph.mPointPt.y <= graph.mColorRect.bottom);
        }
        // moisture: score and water drop
        ImageViewerActivity a = viewer(selective, 6, R.layout.popup_moisture);
        assertEquals(a.getString(R.string.moisture), text(a, R.id.title_text));
        assertScore(a, "15", R.color.colorBad);
        assertEquals(15, ((WaterdropView) a.findViewById(R.id.waterdrop_view)).mValue);
    }

    @Test
    public void retryMeasuresTheItemAgainWithTheUnit() throws Exception {
        MeasureData saved = measure(-1, null, 2, TODAY, "pore", "pore_res");
        // saving renames the pictures there are; the missing ones reach no media scan
        assertEquals(new HashSet<>(Arrays.asList(mDir + saved.id + "_pore.jpg", mDir + saved.id + "_pore_res.jpg")),
                ShadowMediaScannerConnection.getSavedPaths());
        ImageViewerActivity a = viewer(saved, 5, 0);
        // the service is bound and has finished its handshake with the unit
        assertTrue(Host.waitFor(() -> a.mUnitService != null && a.mUnitService.mMoistureC0 != null, 30000));
        View retry = a.findViewById(R.id.retry_button);
        TextView score = a.findViewById(R.id.score_text);
        MjpegView own = a.findViewById(R.id.scope_view);
        // Retry hides its button and clears the score until the new result arrives.
        retry.performClick();
        assertEquals(View.INVISIBLE, retry.getVisibility());
        assertEquals("", score.getText().toString());
        // the unit measures again: captured on skin contact, analysed as a pore picture, shown
        assertTrue(Host.waitFor(() -> retry.getVisibility() == View.VISIBLE && score.length() > 0, 30000));
        int s = a.mMeasureData.pore_score;
        // The colour follows the new score's band; for example, a score of 50 must show
        // colorNormal.
        assertScore(a, String.valueOf(s), s < 33 ? R.color.colorBad : s < 70 ? R.color.colorNormal : R.color.colorGood);
        // the new capture and its analysed picture (saved under plain names), the analysed one shown
        assertTrue(own.mImages[0].sameAs(BitmapFactory.decodeFile(mDir + "pore.jpg")));
        assertTrue(own.mImages[1].sameAs(BitmapFactory.decodeFile(mDir + "pore_res.jpg")));
        assertEquals(1, own.index);
    }

    /** A customer saved and read back as the customer list does; 35 years old. */
    CustomerInfo customer(String name, int gender) {
        CustomerInfo c = new CustomerInfo();
        c.name = name;
        c.gender = (byte) gender;
        c.phone = "0312345678";
        Calendar birthday = Calendar.getInstance();
        // Going back one extra day puts the birthday just past, so the age is 35 on any run date.
        birthday.add(Calendar.YEAR, -35);
        birthday.add(Calendar.DAY_OF_MONTH, -1);
        c.birthday = birthday.getTime();
        // The row id from insertCustomer is narrowed to int and read back, so the returned object
        // carries the stored id and fields.
        return mDb.searchCustomerInfo((int) mDb.insertCustomer(c), null, null).get(0);
    }

    /**
     * A measurement as the measuring screens leave it: its pictures in the image folder, saved
     * with insertMeasureData (which names them by id) when selective or for a customer.
     */
    MeasureData measure(long customer, String date, int mode, int[] s, String... pictures) throws Exception {
        MeasureData d = new MeasureData();
        d.customer_id = customer;
        // Integer division drops the milliseconds; for example, 1700000000123 becomes
        // 1700000000000, so today's date carries whole seconds like the parsed ones.
        d.measureDate = date == null ? new Date(System.currentTimeMillis() / 1000 * 1000)
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
        d.measure_mode = mode;
        d.skin_texture_score = s[0];
        d.moisture_score = s[1];
        d.pigmentation_score = s[2];
        d.porphyrin_score = s[3];
        d.pore_score = s[4];
        d.skin_tone_L = 46;
        d.skin_tone_a = 5;
        // x and y come from getSkinTonePoint on L 46 and a 5; the detail test expects the point at
        // 67.56 and 5.
        Point p = d.getSkinTonePoint();
        d.skin_tone_x = p.x;
        d.skin_tone_y = p.y;
        int[] widths = new int[pictures.length];
        for (int i = 0; i < pictures.length; i++) {
            // The pre-increment makes the first picture 8 pixels wide, the second 16, and so on,
            // and every picture is 8 pixels tall.
            widths[i] = 8 * ++mCount;
            // Files are always written under plain names; only insertMeasureData renames them by
            // id.
            try (FileOutputStream out = new FileOutputStream(mDir + pictures[i] + ".jpg")) {
                Bitmap.createBitmap(widths[i], 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        if (mode == 2 || customer >= 0) {
            mDb.insertMeasureData(d, mApp);
        }
        for (int i = 0; i < pictures.length; i++) {
            // The id is read after the save: a non-negative id gives the id-prefixed key that the
            // saved files carry, otherwise the plain name is kept.
            mWidths.put((d.id >= 0 ? d.id + "_" : "") + pictures[i], widths[i]);
        }
        return d;
    }

    ResultActivity result(MeasureData d, CustomerInfo c) {
        Intent intent = new Intent(mApp, ResultActivity.class).putExtra(QuickMeasureActivity.EXTRA_NEW_MEASURE_DATA, d);
        // A guest gets no CustomerInfo extra, which the results screen shows as "Guest".
        if (c != null) {
            intent.putExtra("CustomerInfo", c);
        }
        // setup() drives the activity through create, start and resume, so the checks see its
        // laid-out views.
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    ImageViewerActivity viewer(MeasureData d, int mode, int layout) {
        Intent intent = new Intent(mApp, ImageViewerActivity.class).putExtra("NewMeasureData", d)
                .putExtra(ImageViewerActivity.EXTRA_MEASURE_MODE, mode).putExtra(ImageViewerActivity.EXTRA_LAYOUT_ID, layout);
        return Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
    }

    /** Bar sets in slot order (today first), radar sets oldest first, in the slots' colours; empty slots are 0. */
    void assertCharts(Activity a, int[][] scores) {
        List<BarDataSet> bars = ((BarChart) a.findViewById(R.id.barchart)).getBarData().getDataSets();
        // The radar chart's data is read from its mData field through reflection.
        List<RadarDataSet> radar = ((RadarData) ReflectionHelpers.getField(a.findViewById(R.id.radarchart), "mData")).getDataSets();
        int[] colors = {R.color.colorToday, R.color.colorPrevData1, R.color.colorPrevData2, R.color.colorPrevData3};
        assertEquals(4, bars.size());
        assertEquals(4, radar.size());
        for (int k = 0; k < 4; k++) {
            // Bars run from today to the oldest, while the radar runs the other way: slot k is
            // radar set 3-k, so today is radar set 3.
            assertEquals(a.getResources().getColor(colors[k]), bars.get(k).getColor(0));
            assertEquals(a.getResources().getColor(colors[k]), radar.get(3 - k).getColor(0));
            for (int i = 0; i < 5; i++) {
                // An empty slot must chart as 0 for all five scores.
                float expected = scores[k] == null ? 0 : scores[k][i];
                assertEquals(expected, bars.get(k).getEntries().get(i).getY(), 0);
                assertEquals(expected, radar.get(3 - k).getEntries().get(i).getY(), 0);
            }
        }
    }

    /** The item's own picture is shown; a tap switches to the analysed one and another back. */
    void ownPictures(ImageViewerActivity a, MeasureData d, String own, String analysed) {
        MjpegView view = a.findViewById(R.id.scope_view);
        assertPicture(d, own, view.mImages[view.index]);
        // Each tap on the scope view toggles its index between the own and the analysed picture.
        view.performClick();
        assertPicture(d, analysed, view.mImages[view.index]);
        view.performClick();
        assertPicture(d, own, view.mImages[view.index]);
    }

    void assertPicture(MeasureData d, String name, Bitmap shown) {
        // Uses the same key rule as measure, so a saved measurement's picture is found under its
        // id prefix.
        assertEquals(name, (int) mWidths.get((d.id >= 0 ? d.id + "_" : "") + name), shown.getWidth());
    }

    void assertScore(Activity a, String score, int color) {
        TextView view = a.findViewById(R.id.score_text);
        assertEquals(score, view.getText().toString());
        assertEquals(a.getResources().getColor(color), view.getCurrentTextColor());
    }

    void assertSample(ImageView view, String drawable) {
        // Looks up the sample drawable by its name, and sameAs then compares the shown pixels with
        // the decoded resource.
        int id = mApp.getResources().getIdentifier(drawable, "drawable", mApp.getPackageName());
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertTrue(drawable, shown.sameAs(BitmapFactory.decodeResource(mApp.getResources(), id)));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
