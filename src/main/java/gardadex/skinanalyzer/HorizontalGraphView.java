/*
 * Draws a line graph of per-slot scores over five level lines, with good/bad and max/zero captions
 * on the left and one label per slot along the bottom. While the surface exists, a background
 * thread paints the graph straight to the surface every 20 ms and reveals it step by step: a white
 * cover starts at the left margin and moves right one step per frame until mCurFrame reaches
 * mFrame. While the thread runs, willNotDraw is set so that onDraw stays idle. When the surface is
 * destroyed, the thread is joined, the animation is marked complete and onDraw takes over
 * painting.
 */
package gardadex.skinanalyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class HorizontalGraphView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Scores, one per slot. A negative entry is not plotted and does not move later points.
     */
    int[] mValues;
    /**
     * Score that maps to the top level line. Zero maps to the fifth line.
     */
    int mMax;
    private String[] mLabels;
    int mLineColor;
    final float UNIT_TEXT_SIZE = getResources().getDimension(R.dimen.result_graph_unit_text_size);
    final float LABEL_TEXT_SIZE = getResources().getDimension(R.dimen.result_graph_label_text_size);
    int mMovePoint = 10;
    /**
     * Number of reveal steps. When it is 0, no cover is drawn and the thread repaints on every
     * tick without stopping.
     */
    int mFrame = 0;
    /**
     * Reveal steps shown so far. It counts from 0 and stops at mFrame.
     */
    int mCurFrame;
    GraphViewThread mThread;

    public HorizontalGraphView() {
        super(null);
    }
    public HorizontalGraphView(Context context) {
        super(context);
        // Lets onDraw run; the thread only paints while willNotDraw() is true, which surfaceCreated
        // sets while the thread runs.
        setWillNotDraw(false);
        getHolder().addCallback(this);
    }
    public HorizontalGraphView(Context context, AttributeSet set) {
        super(context, set);
        setWillNotDraw(false);
        getHolder().addCallback(this);
    }
    public HorizontalGraphView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        setWillNotDraw(false);
        getHolder().addCallback(this);
    }
    /**
     * When flag is true, no surface callback is registered, so no thread ever starts for this
     * view.
     */
    public HorizontalGraphView(Context context, boolean flag) {
        super(context);
        if(!flag)    {
            setWillNotDraw(false);
            getHolder().addCallback(this);
        }
    }

    /**
     * Restarts the reveal animation from its first step.
     */
    public void init() {
        mCurFrame = 0;
    }

    public void setFrame(int frame) {
        mFrame = frame;
    }
    public void animateFrame() {
        if(mCurFrame < mFrame) {
            ++ mCurFrame;
        }
    }
    /**
     * Clears the run flag, then joins the thread. The join is retried after each interrupt until
     * the thread has really ended.
     */
    public void stopGraphThread() {
        if(mThread != null) {
            mThread.setRunning(false);
            boolean retry = true;
            while (retry) {
                try {
                    mThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            // A surface created again starts a new thread.
            mThread = null;
        }
    }
    /**
     * A new series restarts the reveal animation.
     */
    public void setValues(int[] values) {
        mValues = values;
        init();
    }
    public void setMax(int max) {
        mMax = max;
    }
    public void setLabels(String[] labels) {
        mLabels = labels;
    }
    public void setLineColor(int color) {
        mLineColor = color;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGraph(canvas, getWidth(), getHeight());
    }
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    public void surfaceCreated(SurfaceHolder holder) {
        if(mThread == null) {
            init();
            // Suppresses onDraw so that only the thread paints the surface.
            setWillNotDraw(true);
            mThread = new GraphViewThread(holder, this);
            mThread.setRunning(true);
            mThread.start();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Marks the reveal as complete, so that later onDraw calls show the graph with the cover
        // at its final position.
        mCurFrame = mFrame;
        stopGraphThread();
        setWillNotDraw(false);
    }

    class GraphViewThread extends Thread {
        public void setRunning(boolean run) {
            mRun = run;
        }

        private SurfaceHolder mHolder;
        private HorizontalGraphView mGraphView;
        volatile boolean mRun;

        public GraphViewThread(SurfaceHolder surfaceHolder, HorizontalGraphView graphView) {
            mHolder = surfaceHolder;
            mGraphView = graphView;
        }

        public void run() {
            // The size is read once at thread start. A later resize is not seen until a new
            // surface starts a new thread.
            int width = mGraphView.getWidth();
            int height = mGraphView.getHeight();
            while(mRun) {
                Canvas c = null;
                if(mGraphView.willNotDraw()) {
                    // Paints only while steps remain, or on every tick when the animation is off.
                    if(mCurFrame < mFrame || mFrame == 0) {
                        c = mHolder.lockCanvas(null);
                        if(c != null) {
                            synchronized (mHolder) {
                                mGraphView.drawGraph(c, width, height);
                            }
                            mHolder.unlockCanvasAndPost(c);
                            animateFrame();
                        }
                    }
                }
                try {
                    // Paces painting at no more than about 50 frames a second. An interrupt ends
                    // the loop.
                    sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            Log.i("Thread", "GraphThread Exit");
        }
    }

    /**
     * Every call rebuilds the whole picture on a white fill. Example at density 2: the margins are
     * left 120, top 20 and bottom 80 pixels.
     */
    public void drawGraph(Canvas canvas, int viewWidth, int viewHeight) {
        float scale = getResources().getDisplayMetrics().density;
        int marginLeft = (int)(60f * scale);
        int marginRight = (int)(0f * scale);
        int marginTop = (int)(10f * scale);
        int marginBottom = (int)(40f * scale);
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, viewWidth, viewHeight, paint);

        paint.setTextSize(UNIT_TEXT_SIZE);
        // Splits the plot height into five bands. Example: a height of 580 gives (580−80−20)/5 =
        // 96 per band.
        double segment = (viewHeight - marginBottom - marginTop) / 5.0;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(2);
        Rect bound = new Rect();
        String text = getResources().getString(R.string.good);
        paint.getTextBounds(text, 0, text.length(), bound);
        int textWidth = bound.width();
        int textHeight = bound.height();

        // max level string
        paint.setColor(0xff929496);
        // The captions are centred at half the width of the good text, so that text starts at x 0.
        canvas.drawText(getResources().getString(R.string.good), textWidth / 2, marginTop + 0 + textHeight / 2, paint);
        canvas.drawText(String.valueOf(mMax), textWidth / 2, marginTop + 0 + textHeight + textHeight / 2 + 5, paint);
        // min level string
        int zeroY = (int)(segment * 4 + 0.5) + marginTop;
        canvas.drawText("0", textWidth / 2, zeroY + textHeight / 2, paint);
        canvas.drawText(getResources().getString(R.string.bad), textWidth / 2, zeroY - textHeight / 2 - 5, paint);
        // levels
        int[] colors = new int[] {
                0xffb9e58c,
                0xffc4d78b,
                0xffdabc88,
                0xffeba686,
                0xfffe9083
        };
        for(int i=0;i<=4;++i) {
            int y = (int)(segment * i + marginTop + 0.5);
            paint.setColor(0xff929496);
            canvas.drawLine(marginLeft, y, viewWidth - marginRight, y, paint);
            paint.setColor(colors[i]);
            canvas.drawRect(marginLeft - 14, y - 7, marginLeft, y + 7, paint);
        }

        paint.setColor(0xff929496);
        paint.setStrokeWidth(3);
        int bottomY = (int)(segment * 5 + 0.5) + marginTop;
        canvas.drawLine(marginLeft, bottomY, viewWidth - marginRight, bottomY, paint);

        int cpos = (viewWidth - marginLeft);
        int cdiv = (cpos - marginRight);
        // Four bands from the top line to the zero line. Example: 384 pixels with mMax 100 gives
        // cs = 3.84 pixels per point.
        double ch = viewHeight - marginTop - marginBottom - segment;
        double cs = ch / mMax;
        // The zero line. Example: 96·4+20 = 404, so a score of 50 plots at 404−192 = 212.
        int baseY = (int)(segment * 4 + marginTop + 0.5);

        if(mValues != null) {
            int valueNum = mValues.length;
            // Slot width per value. mValues must hold at least one entry, because its length is
            // the divisor.
            int w = cdiv / valueNum;
            paint.setStrokeWidth(4);
            int cx = marginLeft + w / 2;
            int py = baseY - (int)(mValues[0] * cs + 0.5);
            // A negative first value is skipped like the others: px -1 means no point yet.
            int px = mValues[0] >= 0 ? cx : -1;
            paint.setColor(mLineColor);
            // cx advances only past plotted points, so points after a negative entry shift left
            // into the free slot.
            if(mValues[0] >= 0) cx += w;
            for(int i=1;i<valueNum;++i) {
                if(mValues[i] >= 0) {
                    int y = baseY - (int) (mValues[i] * cs + 0.5);
                    if(px >= 0) canvas.drawLine(px, py, cx, y, paint);
                    py = y;
                    px = cx;
                    cx += w;
                }
            }
            cx = marginLeft + w / 2;
            // Second pass, so the markers sit on top of the connecting lines.
            for(int i=0;i<valueNum;++i) {
                if(mValues[i] >= 0) {
                    int y = baseY - (int) (mValues[i] * cs + 0.5);
                    paint.setColor(mLineColor);
                    // A 26-pixel square in the line colour, then a 22-pixel one inside it, which
                    // leaves a 2-pixel border.
                    canvas.drawRect(cx-13, y-13, cx+13, y+13, paint);
                    int offset;
                    // Below 40 uses the last level colour, 40–69 uses the middle one, and 70 or
                    // more uses the first.
                    if(mValues[i] < 40) {
                        offset = 4;
                    }
                    else if(mValues[i] < 70) {
                        offset = 2;
                    }
                    else {
                        offset = 0;
                    }
                    paint.setColor(colors[offset]);
                    canvas.drawRect(cx-11, y-11, cx+11, y+11, paint);
                    cx += w;
                }
            }
            if(mFrame > 0) {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(2);
                // The integer division happens before the multiplication. Example: width 720 with
                // 30 frames gives 600/30 = 20 pixels per step, so step 15 gives x = 420.
                int x = marginLeft + (viewWidth - marginLeft) / mFrame * mCurFrame;
                // Covers from the top down to 10 pixels below the zero line. The bottom axis stays
                // visible.
                canvas.drawRect(x, 0, viewWidth, (float)(ch + marginTop + 10), paint);
                paint.setColor(0xff929496);
                // Redraws the level lines across the covered area so the grid stays whole.
                for(int i=0;i<=4;++i) {
                    int y = (int)(segment * i + marginTop + 0.5);
                    canvas.drawLine(x, y, viewWidth - marginRight, y, paint);
                }
            }
        }

        // Labels
        if(mLabels != null) {
            paint.setTextSize(LABEL_TEXT_SIZE);
            int labelNum = mLabels.length;
            // Each label gets an equal share of the plot width and is centred in its share.
            int labelWidth = (viewWidth - marginLeft - marginRight) / labelNum;
            int drawPosX = marginLeft + labelWidth / 2;
            int drawPosY = viewHeight - (int)(LABEL_TEXT_SIZE / 2);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(0xff929496);
            for(int i=0;i<labelNum;++i) {
                if(mLabels[i] != null) {
                    canvas.drawText(mLabels[i], drawPosX, drawPosY, paint);
                }
                // A null label still uses its slot, so later labels keep their positions.
                drawPosX += labelWidth;
            }
        }

    }
}
