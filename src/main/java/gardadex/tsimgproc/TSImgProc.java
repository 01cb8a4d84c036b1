/*
 * Exposes pixel analyses implemented in a native library, which is loaded once when the class
 * initializes and works on int pixel arrays with a width and height. Two helpers are written in
 * Java: saveJpeg writes a bitmap at quality 100, and normalizeValue_5 maps a raw measurement to a
 * score from four breakpoints.
 */
package gardadex.tsimgproc;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class TSImgProc {
    static {
        System.loadLibrary("tsimgporc");
    }

    public static void saveJpeg(Bitmap rbmp, String fileName) {
        try {
            FileOutputStream file = new FileOutputStream(fileName);
            rbmp.compress(Bitmap.CompressFormat.JPEG, 100, file);
            file.close();
        } catch (IOException e) {}
    }

    public native void getRGB(int[] src, byte[] dst, int width, int height);

    public native SkinColor analyzeBrightness(int[] pixels, int width, int height);

    public native int getAvgRGB(int[] pixels, int sx, int sy, int sw, int sh, int width, int height);

    public native ObjectInfo[] analyzePore(int[] inputPixels, int[] outputPixels, int width, int height);

    /**
     * Piecewise linear: each quartile band spans 25 points, the top band 24 up to 99; with min 0,
     * Q1 10, median 20, Q3 30, max 40, v 15 gives 50 - 0.5 * 25 = 37.5, truncated to 37.
     */
    public static int normalizeValue_5(double v, double min, double Q1, double median, double Q3, double max) {
        int val;

        // The input is clamped to [min, max] first, so the ratios below stay between 0 and 1.
        if (v < min) {
            v = min;
        }
        if (v > max) {
            v = max;
        }
        if (v <= Q1) {
            val = (int) (25 - ((Q1 - v) / (Q1 - min)) * 25.0);
        } else if (v <= median) {
            val = (int) (50 - ((median - v) / (median - Q1)) * 25.0);
        } else if (v <= Q3) {
            val = (int) (75 - ((Q3 - v) / (Q3 - median)) * 25.0);
        } else {
            val = (int) (99 - ((max - v) / (max - Q3)) * 24.0);
        }
        // The final clamp keeps scores within 4 to 92, so v = max, which computes 99, returns 92.
        if (val > 92) { val = 92; }
        if (val < 4) { val = 4; }

        return val;
    }

    public native ObjectInfo[] analyzePorphyrin(int[] inputPixels, int[] outputPixels, int width, int height);

    public native ObjectInfo analyzeSkinTexture(int[] inputPixels, int[] outputPixels, int width, int height);

    public native ObjectInfo analyzePigmentation(int[] inputPixels, int[] outputPixels, int width, int height);
}
