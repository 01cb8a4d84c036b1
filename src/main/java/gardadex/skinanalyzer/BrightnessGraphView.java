/*
 * A text view that paints a grid of coloured cells, optional axis labels and a round marker for
 * one value given in percent on each axis. onLayout does all the geometry: it reserves margins for
 * labels when they are shown, then builds the data rectangle, one rectangle per cell and the
 * marker radius. onDraw only paints from those results, so it depends on a layout having run
 * first. The marker position is computed in setValue when the geometry exists, or lazily in onDraw
 * otherwise. init swaps the colour table and grid size, and mColorMap must hold at least mRow rows
 * of mCol colours because drawing indexes it by those counts.
 */
package gardadex.skinanalyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.github.mikephil.charting.utils.Utils;

public class BrightnessGraphView extends AppCompatTextView {
    /**
     * Cell rectangles indexed [row][col], rebuilt in every onLayout.
     */
    RectF[][] mColorUnitRect;
    Paint mPaint = new Paint();
    /**
     * Whole grid area in view pixels; null until the first layout.
     */
    RectF mColorRect;
    /**
     * ARGB colours. Row 0 is drawn at the top.
     */
    int[][] mColorMap = {
            {0xfff9c19c, 0xfff1c189, 0xfff4c585,},
            {0xfff0b484, 0xffe8b587, 0xffebb87d,},
            {0xffeaac7c, 0xffdfa977, 0xffebb57d,},
    };
    int mRow = 3;
    int mCol = 3;

    String mLabelYMax = "LIGHT";
    String mLabelYMin = "DARK";
    String mLabelXMax = "WARM";
    String mLabelXMin = "COOL";
    Point mLabelYMinPt;
    Point mLabelYMaxPt;
    Point mLabelXMinPt;
    Point mLabelXMaxPt;
    boolean mShowLabel = false;
    Point mPointPt;
    /**
     * Value in percent, 0 to 100 on each axis; -1 means no value, so no marker is drawn.
     */
    float mX = -1;
    float mY = -1;
    /**
     * Marker radius in pixels; it stays 0 until onLayout, and the guards treat 0 as meaning there
     * is no geometry yet.
     */
    float mPointSize = 0;
    int mPointColor = 0xfff6818d;

    void init( int row, int col, int[][] colors){
        mColorMap = colors;
        mRow = row;
        mCol = col;

    }
    /**
     * When the geometry already exists the marker is placed now; otherwise onDraw places it later.
     * A negative coordinate gives a null point and so removes the marker.
     */
    void setValue( float x, float y ){
        mX = x;
        mY = y;

        if(mPointSize > 0 && mColorRect != null) {
            mPointPt = calPointPos(x,y);
        }
        invalidate();
    }
    void showLabel( boolean show ){
        // Margins and label positions are computed in onLayout, so a change here asks for a new
        // layout.
        mShowLabel = show;
        requestLayout();
    }

    public BrightnessGraphView(Context context) {
        super(context);
    }

    public BrightnessGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrightnessGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Labels are right-aligned, so each stored point is the right end of its text baseline;
        // the points exist only after a layout made with labels on.
        if( mShowLabel ){
            mPaint.setColor(0xff000000);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText( mLabelYMax, (int)mLabelYMaxPt.x, (int)mLabelYMaxPt.y, mPaint);
            canvas.drawText( mLabelYMin, (int)mLabelYMinPt.x, (int)mLabelYMinPt.y, mPaint);
            canvas.drawText( mLabelXMin, (int)mLabelXMinPt.x, (int)mLabelXMinPt.y, mPaint);
            canvas.drawText( mLabelXMax, (int)mLabelXMaxPt.x, (int)mLabelXMaxPt.y, mPaint);

        }


        for(int row = 0; row < mRow; row++ ){
            for( int col = 0; col < mCol; col++){
                mPaint.setColor(mColorMap[row][col]);
                canvas.drawRect(mColorUnitRect[row][col], mPaint);
            }
        }

        // This covers a value set before the first layout or a new layout.
        if(mPointPt == null && mPointSize > 0 && mColorRect != null) {
            mPointPt = calPointPos(mX,mY);
        }
        if(mPointPt != null) {
            mPaint.setColor(mPointColor);
            canvas.drawCircle((float) mPointPt.x, (float) mPointPt.y, mPointSize, mPaint);
        }

    }

    /**
     * x runs from the grid's left edge and y upward from its bottom edge; the result is then
     * pulled in so the whole circle stays inside. Example with a 0..300 square grid and radius 10:
     * x=50, y=0 gives (150, 300), and the bottom clamp moves y to 290. Values past 100 are pulled
     * in the same way.
     */
    Point calPointPos(float x, float y) {
        if( x < 0 || y < 0 ){
            return null;
        }
        float px = mColorRect.left + (x / 100.f)* mColorRect.width();
        float py = mColorRect.bottom - (y / 100.f)* mColorRect.height();

        if( ( px - mPointSize ) < mColorRect.left ){
            px = mColorRect.left + mPointSize;
        } else if( ( px + mPointSize ) > mColorRect.right ){
            px = mColorRect.right - mPointSize;
        }
        if( ( py - mPointSize ) < mColorRect.top ){
            py = mColorRect.top + mPointSize;
        } else if( ( py + mPointSize ) > mColorRect.bottom ){
            py = mColorRect.bottom - mPointSize;
        }
        return new Point( px, py );
    }


    /**
     * With labels on, each side margin is 10% of the view size and spacing is 20% of the left
     * margin. Example for a 500x400 view with a 60 px widest Y label and a 20 px tallest X label:
     * margins are 50 and 40 and spacing is 10. The grid then starts at x = 50+60+10 = 120, with
     * width 500-100-10-60 = 330 and height 400-80-10-20 = 290, so it ends 50 px from the right
     * edge.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mPaint.setAntiAlias(true);
        float topMargin = 0;
        float dataRegionHeight;
        int viewWidth = right - left;
        int viewHeight = bottom - top;
        float leftMargin = 0;
        float dataRegionWidth = viewWidth;
        float dataRegionX = 0;
        float dataRegionY = 0;

        if(mShowLabel) {
            float textSize = Utils.convertDpToPixel(20);
            mPaint.setTextSize(textSize);

            topMargin = viewHeight * 0.2f / 2;
            leftMargin = viewWidth * 0.2f / 2;
            float spacing = leftMargin * 0.2f;

            Rect r1 = new Rect();
            mPaint.getTextBounds(mLabelYMin, 0, mLabelYMin.length(), r1);
            float maxYLabelWidth = r1.width();
            Rect r2 = new Rect();
            mPaint.getTextBounds(mLabelYMax, 0, mLabelYMax.length(), r2);
            if( maxYLabelWidth < r2.width() ){
                maxYLabelWidth = r2.width();
            }
            Rect r3 = new Rect();
            mPaint.getTextBounds(mLabelXMin, 0, mLabelXMin.length(), r3);
            float maxXLabelHeight = r3.height();
            Rect r4 = new Rect();
            mPaint.getTextBounds(mLabelXMax, 0, mLabelXMax.length(), r4);
            if( maxXLabelHeight < r4.height() ){
                maxXLabelHeight = r4.height();
            }
            dataRegionX = leftMargin + maxYLabelWidth + spacing;
            dataRegionY = topMargin;

            dataRegionHeight = viewHeight - topMargin * 2 - spacing - maxXLabelHeight;
            dataRegionWidth = viewWidth - leftMargin * 2 - spacing - maxYLabelWidth;
            // The Y labels end one spacing left of the grid; mLabelYMin's baseline sits on the
            // grid bottom, and mLabelYMax's baseline is one text height below the grid top, so its
            // top lines up with the grid.
            mLabelYMinPt = new Point( dataRegionX - spacing, dataRegionY + dataRegionHeight);

            mLabelYMaxPt = new Point( dataRegionX - spacing,
                                      dataRegionY + r2.height());
            // Both X labels share a baseline that lies one spacing plus the tallest X label height
            // below the grid; with right alignment, mLabelXMax ends at the grid's right edge.
            mLabelXMinPt = new Point( dataRegionX + r1.width(),
                                      dataRegionY + dataRegionHeight + spacing + maxXLabelHeight);
            mLabelXMaxPt = new Point( dataRegionX + dataRegionWidth,
                                      dataRegionY + dataRegionHeight + spacing + maxXLabelHeight);
        } else {
            dataRegionHeight = viewHeight;
            dataRegionWidth = viewWidth;
        }
        mColorRect = new RectF( dataRegionX, dataRegionY, dataRegionX + dataRegionWidth, dataRegionY + dataRegionHeight);

        // Cells split the grid evenly; row 0 is at the top, matching the colour table.
        float unitWidth = dataRegionWidth / mCol;
        float unitHeight = dataRegionHeight/ mRow;

        mColorUnitRect = new RectF[mRow][mCol];
        for(int row = 0; row < mRow; row++ ){
            for( int col = 0; col < mCol; col++){
                float left1 = dataRegionX +(col * unitWidth);
                float top1 = dataRegionY + (row * unitHeight);
                mColorUnitRect[row][col] = new RectF(left1, top1, left1 + unitWidth, top1 + unitHeight);
            }
        }
        // The marker radius is a tenth of a cell width; for example, 330 / 3 = 110 px cells give
        // an 11 px radius.
        mPointSize = unitWidth * 0.1f;
        // The marker is placed again on the new grid at the next draw.
        mPointPt = null;
    }
}
