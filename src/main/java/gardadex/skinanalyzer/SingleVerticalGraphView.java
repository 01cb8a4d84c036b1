/*
 * Draws one vertical bar whose filled height follows a value against a maximum, with the number
 * printed centred above it. When the surface is created, a background thread paints a frame,
 * sleeps 20 ms and calls animateValue, stepping the drawn value up by 5 toward the target so the
 * bar grows. willNotDraw is true only while that thread owns painting. When the surface is
 * destroyed, the thread is stopped and joined, the drawn value jumps to the target and onDraw
 * paints again. setValues resets the drawn value to zero, so the next animation starts from an
 * empty bar.
 */
package gardadex.skinanalyzer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SingleVerticalGraphView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Step added per frame; with 20 ms sleeps, going from 0 to 100 takes 20 frames.
     */
    final int INC_VALUE = 5;

    int mMax = 100;
    int mValue = 0;
    /**
     * Value the bar currently shows; it trails mValue during animation and equals it after
     * surfaceDestroyed.
     */
    int mDrawValue;
    Bitmap mBarBmp;
    GraphViewThread mThread;

    public SingleVerticalGraphView(Context context) {
        super(context);
        setWillNotDraw(false);
        getHolder().addCallback(this);
    }

    public SingleVerticalGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        getHolder().addCallback(this);
    }

    public SingleVerticalGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        getHolder().addCallback(this);
    }

    /**
     * With isList true, neither the callback nor setWillNotDraw(false) is applied, so this view
     * never starts an animation thread.
     */
    public SingleVerticalGraphView(Context context, boolean isList) {
        super(context);
        if (isList == false) {
            setWillNotDraw(false);
            getHolder().addCallback(this);
        }
    }

    public void init() {
        mDrawValue = 0;
    }

    public void setBarBmp(Resources res, int id) {
        mBarBmp = BitmapFactory.decodeResource(res, id);
    }

    /**
     * Runs on the drawing thread after each posted frame and clamps so it never overshoots; for a
     * target of 12 the drawn values are 0, 5, 10, 12.
     */
    public void animateValue() {
        if (mDrawValue < mValue) {
            mDrawValue += INC_VALUE;
        }

        if (mDrawValue > mValue) {
            mDrawValue = mValue;
        }
    }

    /**
     * Blocks the caller until the thread's loop exits; an interrupted join is retried, so this
     * never returns while the thread may still lock the canvas.
     */
    public void stopGraphThread() {
        if (mThread != null) {
            boolean bRetry = true;
            mThread.setRunning(false);
            while (bRetry) {
                try {
                    mThread.join();
                    bRetry = false;
                } catch (InterruptedException e) {
                    // try again shutting down the thread
                }
            }
            // A surface created again starts a new thread.
            mThread = null;
        }
    }

    /**
     * Restarting from 0 means a running thread animates the new value up from an empty bar.
     */
    public void setValues(int v) {
        mValue = v;
        init();
    }

    public void setMax(int v) {
        mMax = v;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w, h;
        w = getWidth();
        h = getHeight();
        drawGraph(canvas, w, h);
    }

    /**
     * The null check keeps a second thread from starting while one is still referenced.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (mThread == null) {
            init();
            // The thread paints while willNotDraw() is true; surfaceDestroyed hands drawing back to onDraw.
            setWillNotDraw(true);
            mThread = new GraphViewThread(holder, this);
            mThread.setRunning(true);
            mThread.start();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The thread must be stopped before the surface goes away, so it does not lock a destroyed
        // surface.
        stopGraphThread();

        mDrawValue = mValue;
        setWillNotDraw(false);
    }

    public void drawGraph(Canvas canvas, int w, int h) {
        final float scale = getResources().getDisplayMetrics().density;
        int top = (int) (15 * scale);
        int barTop;
        int barWidth;
        int barHeight;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0f, 0f, w, h, paint);

        paint.setTextSize((int)(15 * scale));

        // A negative value leaves only the white background, with no bar or label.
        if (mValue >= 0) {
            if (mBarBmp != null) {
                barWidth = mBarBmp.getWidth();
                barHeight = mBarBmp.getHeight();
                // Rows hidden above the fill level; with barHeight 200, mMax 100 and mDrawValue 40
                // this is 200 - 80 = 120, so the bottom 80 rows show.
                barTop = barHeight - (int) ((float) barHeight / mMax * mDrawValue);

                Rect src = new Rect(0, barTop, barWidth, barHeight);
                Rect dst = new Rect();
                dst.left = (w - barWidth) / 2;
                // The 15 dp offset leaves room for the label, and the bottom stretches to h, so
                // the slice may be scaled vertically.
                dst.top = top + barTop;
                dst.right = dst.left + barWidth;
                dst.bottom = h;

                canvas.drawBitmap(mBarBmp, src, dst, null);
            }
            paint.setColor(0xFF6F6F6E);
            paint.setTextAlign(Paint.Align.CENTER);
            String text = String.valueOf(mValue);

            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);

            // A baseline of -bounds.top puts the top of the glyphs at y = 0.
            canvas.drawText(String.valueOf(mValue), w / 2, -bounds.top, paint);
        }
    }

    class GraphViewThread extends Thread {
        volatile boolean mRun;
        private SurfaceHolder mHolder;
        private SingleVerticalGraphView mGraphView;

        public void setRunning(boolean run) {
            this.mRun = run;
        }

        public GraphViewThread(SurfaceHolder holder, SingleVerticalGraphView graphView) {
            this.mHolder = holder;
            this.mGraphView = graphView;
        }

        @Override
        public void run() {
            int w, h;
            // Size is read once when the thread starts, so later size changes are not picked up.
            w = mGraphView.getWidth();
            h = mGraphView.getHeight();

            while (mRun) {
                if (mGraphView.willNotDraw()) {
                    Canvas c = mHolder.lockCanvas(null);
                    if (c != null) {
                        synchronized (mHolder) {
                            mGraphView.drawGraph(c, w, h);
                        }
                        mHolder.unlockCanvasAndPost(c);
                        // Advancing after posting means the first frame shows the starting value.
                        animateValue();
                    }
                }
                try {
                    sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the loop as if mRun were cleared.
                    break;
                }
            }

            Log.i("Thread", "GraphThread Exit");
        }
    }

}
