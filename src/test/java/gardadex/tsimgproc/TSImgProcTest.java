/*
 * Tests TSImgProc on small synthetic ARGB pictures built with picture and fill. Each test lays
 * known rectangles on a plain background and runs one or more analyses with a fresh out buffer of
 * the same length. It then checks the returned counts and surfaces and the colours left in out,
 * where found objects are recoloured and every other pixel matches the input. Pixels are indexed
 * row-major, y * width + x.
 */
package gardadex.tsimgproc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runs these tests on the JVM with the Android framework classes available.
 */
@RunWith(RobolectricTestRunner.class)
public class TSImgProcTest {
    static final int GREY = 0xFFC8C8C8;
    static final int BLACK = 0xFF000000;

    /**
     * JUnit builds a new test-class instance for each test method, so no state is carried between
     * tests through this field.
     */
    private final TSImgProc mImgProc = new TSImgProc();

    /**
     * Returns a w by h picture filled with one colour.
     */
    private static int[] picture(int w, int h, int color) {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, color);
        return px;
    }

    /**
     * Paints the rw by rh rectangle whose top-left corner is (x, y); the rectangle must lie inside
     * the w-wide picture, or the index wraps into the next row or runs past the array.
     */
    private static void fill(int[] px, int w, int x, int y, int rw, int rh, int color) {
        for (int j = y; j < y + rh; j++) {
            for (int i = x; i < x + rw; i++) {
                px[j * w + i] = color;
            }
        }
    }

    // 100x80 grey skin: dark squares of 9, 36 and 144 pixels (pores), a 30-pixel line, a 625-pixel spot.
    private static int[] darkFeatures() {
        int[] px = picture(100, 80, GREY);
        fill(px, 100, 5, 5, 3, 3, BLACK);
        fill(px, 100, 20, 5, 6, 6, BLACK);
        fill(px, 100, 40, 5, 12, 12, BLACK);
        // One pixel wide and 30 high, so it is long rather than compact.
        fill(px, 100, 70, 5, 1, 30, BLACK);
        fill(px, 100, 5, 40, 25, 25, BLACK);
        return px;
    }

    @Test
    public void analyzePore_findsCompactDarkBlobsBySize() {
        int[] in = darkFeatures();
        int[] out = new int[in.length];
        ObjectInfo[] pores = mImgProc.analyzePore(in, out, 100, 80);

        // Each of the three size classes holds exactly one square, smallest first.
        assertEquals(3, pores.length);
        assertArrayEquals(new int[] {1, 1, 1}, new int[] {pores[0].count, pores[1].count, pores[2].count});
        assertArrayEquals(new int[] {9, 36, 144}, new int[] {pores[0].surface, pores[1].surface, pores[2].surface});
        // (6, 6) lies inside the 3x3 square that covers 5..7 on both axes.
        assertEquals(0xFF00FF00, out[6 * 100 + 6]);
        assertEquals(0xFFFFFF00, out[7 * 100 + 22]);
        assertEquals(0xFFFF0000, out[10 * 100 + 45]);
        // the line and the big spot are no pores
        assertEquals(BLACK, out[10 * 100 + 70]);
        assertEquals(BLACK, out[50 * 100 + 10]);
        assertEquals(GREY, out[70 * 100 + 90]);
    }

    @Test
    public void analyzeSkinTextureAndPigmentation_findLinesAndLargeSpots() {
        int[] in = darkFeatures();
        int[] out = new int[in.length];
        ObjectInfo lines = mImgProc.analyzeSkinTexture(in, out, 100, 80);
        assertEquals(1, lines.count);
        assertEquals(30, lines.surface);
        assertEquals(0xFF0000FF, out[10 * 100 + 70]);
        assertEquals(BLACK, out[10 * 100 + 45]);

        // This call uses the same out buffer as the texture call, and the line's pixel reads BLACK
        // afterwards, so it writes over the earlier blue marking.
        ObjectInfo spots = mImgProc.analyzePigmentation(in, out, 100, 80);
        assertEquals(1, spots.count);
        assertEquals(625, spots.surface);
        assertEquals(0xFFFF00FF, out[50 * 100 + 10]);
        assertEquals(BLACK, out[10 * 100 + 70]);
    }

    @Test
    public void analyzePorphyrin_findsRedAndWhiteSpots() {
        int[] in = picture(60, 40, 0xFF46286E);
        fill(in, 60, 5, 5, 4, 4, 0xFFF03C28);
        fill(in, 60, 30, 20, 3, 3, 0xFFF0F0F0);
        int[] out = new int[in.length];
        ObjectInfo[] spots = mImgProc.analyzePorphyrin(in, out, 60, 40);

        // Index 0 holds the 4x4 red patch (16 pixels) and index 1 the 3x3 white one (9 pixels).
        assertEquals(2, spots.length);
        assertArrayEquals(new int[] {1, 16, 1, 9},
                new int[] {spots[0].count, spots[0].surface, spots[1].count, spots[1].surface});
        assertEquals(0xFFFF0000, out[6 * 60 + 6]);
        assertEquals(0xFF00FFFF, out[21 * 60 + 31]);
        assertEquals(0xFF46286E, out[30 * 60 + 50]);
    }

    @Test
    public void plainPicture_findsNothing() {
        int[] in = picture(50, 40, GREY);
        int[] out = new int[in.length];
        ObjectInfo[] pores = mImgProc.analyzePore(in, out, 50, 40);
        ObjectInfo[] spots = mImgProc.analyzePorphyrin(in, out, 50, 40);

        assertEquals(0, pores[0].count + pores[1].count + pores[2].count + spots[0].count + spots[1].count);
        assertEquals(0, mImgProc.analyzeSkinTexture(in, out, 50, 40).count);
        assertEquals(0, mImgProc.analyzePigmentation(in, out, 50, 40).surface);
        // With nothing found, every output pixel equals the input.
        assertArrayEquals(in, out);
    }

    @Test
    public void analyzeBrightnessAndGetAvgRGB_measureColours() {
        SkinColor white = mImgProc.analyzeBrightness(picture(4, 4, 0xFFFFFFFF), 4, 4);
        assertEquals(255, white.red);
        // The expected values are the CIE L*a*b* coordinates of sRGB white and of pure red.
        assertEquals(100.0, white.L, 0.01);
        assertEquals(0.0, white.a, 0.01);
        assertEquals(0.0, white.b, 0.01);

        SkinColor red = mImgProc.analyzeBrightness(picture(4, 4, 0xFFFF0000), 4, 4);
        assertArrayEquals(new int[] {255, 0, 0}, new int[] {red.red, red.green, red.blue});
        assertEquals(53.24, red.L, 0.05);
        assertEquals(80.09, red.a, 0.05);
        assertEquals(67.20, red.b, 0.05);

        // right half (x >= 5) coloured; rectangles given as sx, sy, sw, sh
        int[] px = picture(10, 10, BLACK);
        fill(px, 10, 5, 0, 5, 10, 0xFF0A141E);
        assertEquals(0xFF0A141E, mImgProc.getAvgRGB(px, 5, 0, 5, 10, 10, 10));
        // The rectangle covers columns 3..6 of rows 2..7, and two of those four columns are
        // coloured, so each channel averages to half: 0x0A to 0x05, 0x14 to 0x0A and 0x1E to 0x0F.
        assertEquals(0xFF050A0F, mImgProc.getAvgRGB(px, 3, 2, 4, 6, 10, 10));
    }

    @Test
    public void normalizeValue_5_mapsQuartileBandsAndClamps() {
        // The second to fifth arguments mark four bands of 25 points each; 15 is halfway from 10
        // to 20, so 25 + 12.5 truncates to 37, and 5, 25 and 35 give 12, 62 and 87 the same way.
        assertEquals(37, TSImgProc.normalizeValue_5(15, 0, 10, 20, 30, 40));
        assertEquals(12, TSImgProc.normalizeValue_5(5, 0, 10, 20, 30, 40));
        assertEquals(62, TSImgProc.normalizeValue_5(25, 0, 10, 20, 30, 40));
        assertEquals(87, TSImgProc.normalizeValue_5(35, 0, 10, 20, 30, 40));
        // Inputs outside 0..40 still land inside the 0..100 scale: -5 gives 4 and 100 gives 92.
        assertEquals(4, TSImgProc.normalizeValue_5(-5, 0, 10, 20, 30, 40));
        assertEquals(92, TSImgProc.normalizeValue_5(100, 0, 10, 20, 30, 40));
    }
}
