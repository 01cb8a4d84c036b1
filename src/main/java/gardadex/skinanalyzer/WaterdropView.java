/*
 * Draws a water-drop gauge: the lower part, proportional to value over maximum, comes from the
 * filled drop image, and the part above it comes from the empty drop image, both centred
 * horizontally. init must run with both resource ids before anything is drawn, since drawGraph
 * does nothing while the filled image is null. setValue changes the level and requests a redraw.
 */
package gardadex.skinanalyzer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class WaterdropView extends AppCompatImageView {
    int mMax = 100;
    int mValue = 0;
    boolean mGuideLine;
    Bitmap mEmptyWaterdropImg, mWaterdropImg;
    Paint mPaint = new Paint();

    public WaterdropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEmptyWaterdropImg = mWaterdropImg = null;
    }

    public void init(int value, int maxValue, int emptyWaterDropId, int waterDropId, boolean isGuideLine) {
        mValue = value;
        mMax = maxValue;
        mEmptyWaterdropImg = BitmapFactory.decodeResource(getResources(), emptyWaterDropId);
        mWaterdropImg = BitmapFactory.decodeResource(getResources(), waterDropId);
        mGuideLine = isGuideLine;
    }

    public void setValue(int value) {
        mValue = value;

        // postInvalidate lets the value be set from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawGraph(canvas);
    }

    public void drawGraph(Canvas canvas) {
        Rect src, dst;
        int w = getWidth();
        int h = getHeight();
        int currentWaterdropHeight;
        int waterdropImgWidth;

        if (mWaterdropImg != null) {
            // Boundary row between the empty and filled parts; with h 200, mValue 30 and mMax 100
            // this is 200 - 60 = 140, so rows 140 to 200 are filled.
            currentWaterdropHeight = (int) (h - ((float) mValue / mMax) * h);
            waterdropImgWidth = mWaterdropImg.getWidth();
            src = new Rect();
            {
                src.left = 0;
                // Source and destination use the same rows, so the image is not stretched
                // vertically.
                src.top = currentWaterdropHeight;
                src.right = waterdropImgWidth;
                src.bottom = h;
            }
            dst = new Rect();
            {
                dst.left = (w - waterdropImgWidth) / 2;
                dst.top = currentWaterdropHeight;
                dst.right = dst.left + waterdropImgWidth;
                dst.bottom = h;
            }
            canvas.drawBitmap(mWaterdropImg, src, dst, null);

            // Draw Empty Waterdrop
            src.top = 0;
            // The same rectangles are reused for the rows above the boundary, so both images meet
            // exactly at currentWaterdropHeight.
            src.bottom = currentWaterdropHeight;
            dst.top = 0;
            dst.bottom = currentWaterdropHeight;
            canvas.drawBitmap(mEmptyWaterdropImg, src, dst, null);
        }
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();

        if (mWaterdropImg != null) {
            mWaterdropImg.recycle();
            // Nulling after recycle makes later draws skip the gauge rather than use the freed
            // bitmap.
            mWaterdropImg = null;
        }
    }
}
