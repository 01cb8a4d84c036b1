/*
 * Displays decoded JPEG frames and bitmaps on a SurfaceView, scaled into a rectangle that keeps
 * the UnitService.IMAGE_WIDTH to IMAGE_HEIGHT ratio and centred in the view. Every picture goes
 * through drawBitmap, which locks the holder's canvas, fills it grey, draws the bitmap into
 * mDstRect and can overlay an average colour that is recomputed at most once a second. A
 * registered bitmap array can be stepped through with an index that wraps around. mDstRect is
 * recomputed on layout changes and when the surface is created, and surfaceCreated chooses the
 * first picture to show.
 */
package gardadex.skinanalyzer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import gardadex.tsimgproc.TSImgProc;

public class MjpegView extends SurfaceView implements
		SurfaceHolder.Callback , View.OnClickListener
{
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
	SurfaceHolder mSurfaceHolder = null;

	Bitmap       mInitImage = null;
	Bitmap       mStartImage = null;
	/**
	 * Images registered by setImage; index selects the one that nextImage and drawImage() show.
	 */
	Bitmap[]     mImages    = null;
	int          index      = 0;

	Rect         mDstRect   = null;


	/**
	 * When true, drawBitmap overlays the average colour of the frame, with mShowAvgRGBTime
	 * limiting how often mAvgRGB is recomputed.
	 */
	boolean   mShowAvgRGB  = false;
	int       mAvgRGB;
	long      mShowAvgRGBTime = 0;
	Paint     mTextPaint = new Paint();




	// 생성자
	public MjpegView(Context context)
	{
		super(context);

		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		setFocusable(true);
	}


	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		setFocusable(true);
	}

	void showAvgRGB(boolean show)
	{
		mShowAvgRGB = show;
	}

	// 시작 이미지를 설정
	public void setInitImage(Bitmap bitmap){
		mInitImage = bitmap;
	}

	// View에 보여 줄 이미지를 등록한다.
	public void setImage(Bitmap[] images, boolean show){
		mImages = images;
		index = 0;
		// When show is true the array must hold at least one element, because element 0 is drawn
		// at once.
		if(show)
			drawBitmap(mImages[0]);
	}

	/**
	 * The parameter shadows the index field, so the chosen image is drawn without changing the
	 * position used by nextImage.
	 */
	public  boolean drawImage(int index){
		if(mImages != null) {
			drawBitmap(mImages[index]);
			return true;
		}
		return false;
	}

	public void nextImage(){
		if(mImages.length > 1){
			index++;
			// The index wraps to 0 after the last image. With three images it goes 0, 1, 2, 0. A
			// single image is never redrawn here.
			if(index > mImages.length - 1)
				index = 0;
			drawBitmap(mImages[index]);
		}
	}

	public void drawImage(){
		if(mImages != null)
			drawBitmap(mImages[index]);
	}

	public void setStartImage(int resourceId){
		// 시작 이미지 셋팅
		mStartImage = BitmapFactory.decodeResource(getResources(), resourceId);
	}

	public void drawBuffer(byte[] buffer){
		if(buffer == null )
			return;
		// decodeByteArray gives null for bytes it cannot decode, and drawBitmap then returns
		// without drawing.
		Bitmap image =  BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		drawBitmap(image);
	}

	/** 전달 받은 비트맵으로 그린다. */
	public void drawBitmap(Bitmap  image){
		if(image == null)
			return;

		// lockCanvas gives null while the surface does not exist, so draws made before
		// surfaceCreated or after the surface is destroyed are silently dropped.
		Canvas canvas = mSurfaceHolder.lockCanvas();
		if (canvas != null) {
			 synchronized (mSurfaceHolder) {
				// 회색으로 채운다
				 canvas.drawColor(0xFF7F7F7F, PorterDuff.Mode.SRC);

				canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), mDstRect, paint);

				if (mShowAvgRGB == true) {
					// Reading all pixels is costly, so the average is refreshed only after more
					// than 1000 ms. Frames in between reuse the cached mAvgRGB.
					if (System.currentTimeMillis() - mShowAvgRGBTime > 1000) {
						mShowAvgRGBTime = System.currentTimeMillis();
						mAvgRGB = getAvgRGB(image);
					}
					drawAvgRGB(canvas, mAvgRGB);
				}
			}
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	public void drawStartImage(){
		drawBitmap(mStartImage);
	}

	public void drawBlack(){
		// Clears the surface to the same grey that drawBitmap uses as its background.
		Canvas canvas = mSurfaceHolder.lockCanvas();
		if (canvas != null) {
			 synchronized (mSurfaceHolder) {
			 	 canvas.drawColor(0xFF7F7F7F, PorterDuff.Mode.SRC);
			}
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	Rect calViewRect(int viewWidth, int viewHeight)
	{
	    int dstX, dstY, dstWidth, dstHeight;

        // The view is compared with the image ratio. With a 4:3 image size and a 1200x1200 view,
        // 1200/W is below 1200/H, so the width fills and the rectangle is 1200x900 at y=150.
        // Otherwise the height fills and the picture is centred horizontally.
        float viewRatio = viewWidth / (float)UnitService.IMAGE_WIDTH;
        if((viewRatio < viewHeight/(float)UnitService.IMAGE_HEIGHT)) {
            dstWidth = viewWidth;
            dstHeight = (int)(dstWidth * (float)UnitService.IMAGE_HEIGHT/UnitService.IMAGE_WIDTH);
                dstX = 0;
                dstY = (viewHeight - dstHeight)/2;
        }else {
                dstHeight = viewHeight;
                // Integer arithmetic, so the width is truncated and may be a pixel short of the
                // exact ratio.
                dstWidth = dstHeight * UnitService.IMAGE_WIDTH / UnitService.IMAGE_HEIGHT;
                dstY = 0;
                dstX = (viewWidth - dstWidth)/2;
        }

	    return new Rect(dstX, dstY, dstX + dstWidth, dstY + dstHeight);
	}

	@Override
	public void onLayout(boolean changed , int left,
						 int top,
						 int right,
						 int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		if(changed) {
			// Recomputed only when the bounds changed, using the new width and height.
			mDstRect = calViewRect((right - left), bottom - top);
		}
	}



	//  SurfaceHolder.Callback interface 함수
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// Recomputed here as well, because the surface can be created after layout and drawing
		// must have a target rectangle.
		mDstRect = calViewRect(getWidth(), getHeight());
		mTextPaint.setTextSize(27);

		// An initial image takes priority over the registered array. With neither, the surface is
		// cleared to grey.
		if(mInitImage != null){
			drawBitmap(mInitImage);
		}else  if(mImages != null){
			drawImage(0);
		}else {
			drawBlack();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onClick(View v) {
		nextImage();
	}

	public int getAvgRGB(){
		return mAvgRGB;
	}


	public int getAvgRGB(Bitmap image) {

		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = new int[width * height];
		image.getPixels(rgb, 0, width, 0, 0, width, height);

		TSImgProc tsImgProc = new TSImgProc();
		// Passes the full pixel array with a region inset by 70 pixels on every side, so the image
		// must be wider and taller than 140 pixels for the region to have a positive size.
		return  tsImgProc.getAvgRGB(rgb, 70, 70 ,  width - 140,  height - 140, width, height);
	}

	public void drawAvgRGB(Canvas canvas , int avgRGB){

		mTextPaint.setColor(Color.WHITE);
		// White box 300x35 at the top left, with black text whose baseline sits on its lower edge
		// at y=35. The text size of 27 is set in surfaceCreated.
		canvas.drawRect(0, 0, 300, 35, mTextPaint);

		String value = String.format("R(%d) G(%d) B(%d)",
								 Color.red(avgRGB),
								 Color.green(avgRGB),
								 Color.blue(avgRGB));

		mTextPaint.setColor(Color.BLACK);

		canvas.drawText(value, 0, 35 , mTextPaint);

	}

}
