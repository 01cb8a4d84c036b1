/*
 * Runs one skin measurement session for a customer, driving a unit service that streams live
 * images and analyses skin. A mode button stores a mode and LED value, then either prepares a new
 * measurement or, if that mode already has a result, shows the stored images. Service events reach
 * handleMessage through mHandler, and a successful analysis is merged into newMeasureData. The
 * result panel shows a thumbnail, a brightness graph or a water drop, plus a two-bar chart that
 * compares today's score with the customer's last stored one. Once an analysis has succeeded, Next
 * saves newMeasureData and opens ResultActivity.
 */
package gardadex.skinanalyzer;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.FSize;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MeasureActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

	/**
	 * Intent extra key under which the saved MeasureData is handed to ResultActivity.
	 */
	final static String EXTRA_NEW_MEASURE_DATA = "NewMeasureData";

	int layoutId;

	ViewFlipper mViewFlipper;
	BrightnessGraphView mBrightnessGraph;
	WaterdropView mWaterdropView;
	private BarChart mBarChart;
	/**
	 * Single entries of the two chart data sets; setMeasureData changes their Y in place, and a Y
	 * of -1 means no score, which also hides that bar's value label.
	 */
	BarEntry mCurBar, mPrevBar;
	TextView mMoistureScoreText;
	TextView mMoistureCommentText;
	TextView mDebugView;
	ViewFlipper mResultViewFlipper;

	/**
	 * Built with this activity as the Callback, so service events are delivered to handleMessage
	 * on the thread that created the activity.
	 */
	Handler mHandler = new Handler(this);

	/**
	 * Mode and LED value change together only in setMeasureMode, and are reused by retry and by
	 * EVENT_CONNECT.
	 */
	int mMeasureMode = UnitService.MODE_SKIN_TEXTURE;
	byte mLedMode;

	/**
	 * Id of the current mode button; onClick ignores a tap on the button that is already current,
	 * so re-tapping a mode does not restart it.
	 */
	int mSelMeasureId = R.id.skin_texture_button;
	View mRetryButton;
	ImageView mThumbnailImageView;
	BrightnessGraphView mThumbnailBrightnessGraph;
	ImageView mMeasurePointImageView;

	MjpegView mMjpegView;

	/**
	 * Collects results for this session: customer_id is set in onCreate, each successful analysis
	 * is copied in by comAnalyzeSkin, and the date and mode are stamped just before saving.
	 */
	MeasureData newMeasureData;
	/**
	 * Stays null when no customer was passed, so every previous bar is then -1.
	 */
	MeasureData mPrevMeasureData;
	CustomerInfo mSelCustomerInfo;
	/**
	 * Becomes true after the first successful analysis; Next refuses to save until then.
	 */
	boolean mComMeasure = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnitConnection = new UnitServiceConnection();

		// After the activity is recreated, the customer comes from the bundle written in
		// onSaveInstanceState rather than from the launching intent.
		if(savedInstanceState != null) {
			mSelCustomerInfo = (CustomerInfo)savedInstanceState.getSerializable("CustomerInfo");
		} else {
			Intent intent = getIntent();
			mSelCustomerInfo = (CustomerInfo)(intent.getSerializableExtra("CustomerInfo"));
		}

		setContentView(R.layout.activity_measure);

		newMeasureData = new MeasureData();

		if(mSelCustomerInfo != null) {
			DBManager dbMgr = new DBManager(this);
			mPrevMeasureData = dbMgr.searchLastMeasureData(mSelCustomerInfo.id);
			newMeasureData.customer_id = mSelCustomerInfo.id;
		}

		// setLayout must come before setMeasureMode, which uses the flippers, thumbnail and graphs
		// it binds, and setChart must run after mPrevMeasureData is loaded.
		setLayout();
		setChart();

		//処理の最初に選択状態にしたい
		RadioButton rb = (RadioButton)findViewById(R.id.skin_texture_button);
		rb.setChecked(true);
		// isSelected is false, so this prepares a fresh skin texture measurement instead of
		// showing stored images.
		setMeasureMode(UnitService.MODE_SKIN_TEXTURE, (byte)1, false);
	}

	/**
	 * Builds a grouped chart with one data set per bar: today's set starts at -1, and the previous
	 * set holds the stored skin texture score, labelled with its date.
	 */
	void setChart() {
		mBarChart = (BarChart)findViewById(R.id.chart);
		mBarChart.getDescription().setEnabled(false);
		mBarChart.getAxisLeft().setEnabled(false);
		mBarChart.getAxisRight().setEnabled(false);

		final Resources res = getResources();

		ArrayList<BarEntry> curBarList = new ArrayList<BarEntry>();
		ArrayList<BarEntry> prevBarList = new ArrayList<BarEntry>();

		//今回の皮膚測定結果
		//-1の時は測定前になる
		mCurBar = new BarEntry(1, -1);
		curBarList.add(mCurBar);

		// Defaults when there is no earlier measurement: the bar is -1 and the legend entry reads
		// "-".
		int prevScore = -1;
		String label = "-";
		if(mPrevMeasureData != null) {
			prevScore = mPrevMeasureData.skin_texture_score;
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			if(mPrevMeasureData.measureDate != null) {
				label = df.format(mPrevMeasureData.measureDate);
			}
		}
		//前回の皮膚測定結果
		mPrevBar = new BarEntry(1, prevScore);
		prevBarList.add(mPrevBar);

		String[] legend = {"TODAY", label};

		BarDataSet curBarSet = new BarDataSet(curBarList, legend[0]);
		curBarSet.setColor(res.getColor(R.color.colorCurBar));
		curBarSet.setValueFormatter(new IValueFormatter() {
			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
				return String.format("%.0f", value);
			}
		});
		curBarSet.setValueTextSize(15f);
		// Today's label stays hidden until setMeasureData sees a score of 0 or more.
		curBarSet.setDrawValues(false);

		BarDataSet prevBarSet = new BarDataSet(prevBarList, legend[1]);
		prevBarSet.setColors(new int[]{res.getColor(R.color.colorPrevBar)});
		prevBarSet.setValueFormatter(new IValueFormatter() {
			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex,
											ViewPortHandler viewPortHandler) {
				return String.format("%.0f", value);
			}
		});
		prevBarSet.setValueTextSize(15f);
		if(prevScore < 0) {
			prevBarSet.setDrawValues(false);
		}

		String[] xLabels = {"TYPE 1", "TYPE 2"};

		BarData data = new BarData(curBarSet, prevBarSet);
		mBarChart.setData(data);
		// Fixing the left axis at 0 to 100 keeps both bars on one scale even though the axis
		// itself is not drawn.
		mBarChart.getAxisLeft().setAxisMaximum(100);
		mBarChart.getAxisLeft().setAxisMinimum(0);
		mBarChart.getXAxis().setEnabled(false);
		final float barWidth = 0.4f;
		final float barSpace = 0;
		final float groupSpace = 0.6f;
		data.setBarWidth(barWidth);
		mBarChart.getXAxis().setAxisMinimum(0);
		// getGroupWidth gives (barWidth + barSpace) times 2 data sets plus groupSpace, so (0.4 +
		// 0) * 2 + 0.6 = 1.4; the x axis runs from 0 to 1.4, and groupBars(0, ...) lets the single
		// group fill it.
		mBarChart.getXAxis().setAxisMaximum(0 + mBarChart.getBarData().getGroupWidth(groupSpace, barSpace) * 1);
		mBarChart.groupBars(0, groupSpace, barSpace);

		Legend legendX = mBarChart.getLegend();
		legendX.setDrawInside(false);
		legendX.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
		legendX.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
		legendX.setOrientation(Legend.LegendOrientation.VERTICAL);
		legendX.setWordWrapEnabled(true);
		legendX.setTextSize(12f);
		float legendH = 0;
		for(FSize s : legendX.getCalculatedLineSizes()) {
			legendH += s.height;
		}
		// The line sizes are in pixels, while setYOffset takes dp, hence the conversion.
		legendH = Utils.convertPixelsToDp(legendH);
		legendX.setYOffset(legendH);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the customer survives recreation; onCreate rebuilds the measurement data and the
		// mode from scratch.
		outState.putSerializable("CustomerInfo", mSelCustomerInfo);
	}

	@Override
	void setLayout() {
		super.setLayout();
		findViewById(R.id.skin_texture_button).setOnClickListener(this);
		findViewById(R.id.pigmentation_button).setOnClickListener(this);
		findViewById(R.id.skin_tone_button).setOnClickListener(this);
		findViewById(R.id.porphyrin_button).setOnClickListener(this);
		findViewById(R.id.pore_button).setOnClickListener(this);
		findViewById(R.id.moisture_button).setOnClickListener(this);
		findViewById(R.id.next_button).setOnClickListener(this);
		mRetryButton = findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(this);
		mThumbnailImageView = (ImageView)findViewById(R.id.thumbnail_image_view);
		mThumbnailImageView.setOnClickListener(this);

		mMjpegView = (MjpegView)findViewById(R.id.scope_view);
		mMjpegView.setOnClickListener(this);

		mViewFlipper = (ViewFlipper)findViewById(R.id.measure_view_flipper);
		//トーングラフでタッチされると静止画表示
		mBrightnessGraph = (BrightnessGraphView)findViewById(R.id.brightness_graph);
		mBrightnessGraph.showLabel(true);
		mBrightnessGraph.setOnClickListener(this);

		mWaterdropView = (WaterdropView)findViewById(R.id.waterdrop_view);
		mWaterdropView.init(0, 100, R.drawable.water_out, R.drawable.water_in, false);
		mMoistureScoreText = (TextView)findViewById(R.id.moisture_score_text);
		mMoistureCommentText = (TextView)findViewById(R.id.moisture_comment_text);

		mResultViewFlipper = (ViewFlipper)findViewById(R.id.result_view_flipper);
		mThumbnailBrightnessGraph = (BrightnessGraphView)findViewById(R.id.thumbnail_brightness_graph);
		mThumbnailBrightnessGraph.setOnClickListener(this);

		mMeasurePointImageView = (ImageView)findViewById(R.id.measure_point_image);
	}


	@Override
	public void onClick(View v) {
		// Mode buttons pass v.isSelected(), which comAnalyzeSkin sets once that mode has a result,
		// so revisiting a measured mode shows its images and an unmeasured mode starts a new
		// measurement.
		int newId = v.getId();

		switch(newId) {
			case R.id.skin_texture_button:
				if(mSelMeasureId != newId) {
					mSelMeasureId = newId;
					// Each mode sends its own LED value: 1 for skin texture and pore, 2 for
					// pigmentation and porphyrin, 3 for skin tone and 0 for moisture.
					setMeasureMode(UnitService.MODE_SKIN_TEXTURE, (byte)1, v.isSelected());
				}
				break;

			case R.id.pigmentation_button:
				if(mSelMeasureId != newId) {
					mSelMeasureId = newId;
					setMeasureMode(UnitService.MODE_PIGMENTATION, (byte)2, v.isSelected());
				}
				break;

			case R.id.thumbnail_image_view:
			case R.id.thumbnail_brightness_graph:
				// Stops live output and shows the stored images of the current mode.
				showMeasureData(mMeasureMode);
				break;

			case R.id.scope_view:
				// A null view means live output is detached, as showMeasureData leaves it; a tap
				// then flips the still images, otherwise it toggles live. Before the service is
				// bound a tap does nothing.
				if(mUnitService == null) break;
				if(mUnitService.isMjpegViewNull()) {
					if (mMeasureMode == UnitService.MODE_SKIN_TONE) {
						mViewFlipper.setDisplayedChild(1);
					} else {
						mMjpegView.nextImage();
					}
				} else {
					mUnitService.toggleLive();
				}
				break;

			case R.id.skin_tone_button:
				if(mSelMeasureId != newId) {
					mSelMeasureId = newId;
					setMeasureMode(UnitService.MODE_SKIN_TONE, (byte)3, v.isSelected());
				}
				break;

			case R.id.porphyrin_button:
				if(mSelMeasureId != newId) {
					mSelMeasureId = newId;
					setMeasureMode(UnitService.MODE_PORPHYRIN, (byte)2, v.isSelected());
				}
				break;

			case R.id.pore_button:
				if(mSelMeasureId != newId) {
					mSelMeasureId = newId;
					setMeasureMode(UnitService.MODE_PORE, (byte)1, v.isSelected());
				}
				break;

			case R.id.moisture_button:
				if (mSelMeasureId != newId) {
					mSelMeasureId = newId;
					setMeasureMode(UnitService.MODE_MOISTURE, (byte)0, v.isSelected());
				}
				break;

			case R.id.retry_button:
				// Disabled until EVENT_CONNECT or a finished analysis enables it again, so a second
				// retry cannot start while one is pending.
				v.setEnabled(false);
				readyMeasurement(mMeasureMode, mLedMode);
				break;

			case R.id.brightness_graph:
				// Tapping the graph returns the flipper to the image page.
				mViewFlipper.setDisplayedChild(0);
				break;

			case R.id.next_button:
				if(!mComMeasure) {
					showMessage(R.string.msg_not_com_measure);
					break;
				}

				Intent intent = new Intent(this, ResultActivity.class);
				// The save time and the selection mode are stamped only at this point, so the
				// stored record carries the time Next was pressed.
				newMeasureData.measureDate = new Date();
				newMeasureData.measure_mode = MeasureData.MEASURE_MODE_SELECTION;

				DBManager dbMgr = new DBManager(this);
				dbMgr.insertMeasureData(newMeasureData, this);

				intent.putExtra(EXTRA_NEW_MEASURE_DATA, newMeasureData);
				// Copies the incoming extras, including CustomerInfo, so ResultActivity gets the
				// customer as well as the new data.
				intent.putExtras(getIntent());
				startActivity(intent);
				// Finishing removes this screen, so Back from ResultActivity does not return to
				// it.
				finish();
				break;
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		// mUnitService is null until the service is bound, so measuring is ended only if binding
		// has happened.
		if(mUnitService != null) {
			mUnitService.endMeasure();
		}
		super.onPause();
	}

	/**
	 * Sets the selected state of the step_icon and step_text children inside the given layout;
	 * both must exist in it or the lookup returns null.
	 */
	void checkStep(int viewId, boolean on) {
		View layout = findViewById(viewId);
		View iv = layout.findViewById(R.id.step_icon);
		iv.setSelected(on);
		View tv = layout.findViewById(R.id.step_text);
		tv.setSelected(on);
	}


	@Override
	public boolean handleMessage(Message msg) {

		switch(msg.what) {
			case UnitService.EVENT_CONNECT:
				// A new connection re-enables retry and starts measuring with the LED value of the
				// current mode.
				mRetryButton.setEnabled(true);
				mUnitService.startMeasure(mLedMode);
				reset();
				showMessage(R.string.msg_connect);
				break;

			case UnitService.EVENT_DISCONNECT:
				// Detaching the live view stops frames from being drawn; a later tap on the scope
				// view then sees a null view.
				mUnitService.setMjpegView(null);
				showMessage(R.string.msg_disconnect);
				break;

			case UnitService.EVENT_BUTTON_PRESSED:
				// While stored images are shown (no view attached), the unit button only clears
				// the screen instead of starting an analysis.
				if(mUnitService.isMjpegViewNull()) {
					reset();
					break;
				}
				// Auto measurement is stopped before analysis; the result comes back as
				// EVENT_SUCCEED_ANALYZE, with the data in msg.obj.
				mUnitService.stopAutoMeasure();
				mUnitService.startAnalyzeSkin(mMeasureMode, newMeasureData);
				break;

			case UnitService.EVENT_START_MEASURE:
				// Starts auto measurement and reattaches the live view that showMeasureData or a
				// disconnect may have detached.
				mUnitService.startAutoMeasure();
				mUnitService.setMjpegView(mMjpegView);
				break;

			case UnitService.EVENT_FAILED_ANALYZE:
				showMessage(R.string.msg_measure_again);
				break;

			case UnitService.EVENT_SUCCEED_ANALYZE:
				comAnalyzeSkin((MeasureData)msg.obj);
				break;

			case UnitService.EVENT_AUTO_MEASURE:
				//ログの表示
				if(mDebugView != null) {
					if(msg.obj != null) {
						mDebugView.setText((String)msg.obj);
					}
				}
				break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	/**
	 * Marks the mode button selected so later taps show results, merges the analysed data, reloads
	 * scores and images with isSelected true, displays them and re-enables retry.
	 */
	void comAnalyzeSkin(MeasureData data) {
		findViewById(mSelMeasureId).setSelected(true);
		newMeasureData.copyMeasureData(data);

		setMeasureData(mMeasureMode, true);
		showMeasureData(mMeasureMode);
		mRetryButton.setEnabled(true);

		mComMeasure = true;
	}

	/**
	 * Paints the live view black only when the unit is not connected.
	 */
	void reset() {
		if(!mUnitService.isConnect()) {
			mMjpegView.drawBlack();
		}
	}

	@Override
	public void init() {
		mUnitService.setHandler(mHandler);
		mUnitService.setMjpegView(mMjpegView);

		if(mUnitService.isConnect()) {
			mUnitService.startMeasure((byte)1);
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		//表示領域の高さに合わせて4:3の幅を計算
		if(hasFocus) {
			int width;
			// The height is only known after layout, so the 4:3 width is set on gaining focus; for
			// example a height of 600 gives a width of 800.
			int height = mResultViewFlipper.getHeight();
			float rate = 4f / 3f;
			width = (int)(height * rate);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			mResultViewFlipper.setLayoutParams(params);
		}
	}

	/**
	 * Stops analysis and live output, then picks the page from mMeasureMode: skin tone shows the
	 * graph page and image 0 (the original), moisture shows the water drop page, and any other
	 * mode shows the image page with image 1 (the result image).
	 */
	void showMeasureData(int mode) {
		if(mUnitService != null) {
			mUnitService.stopAnalyzeSkin();
			mUnitService.setLive(false);
			mUnitService.setMjpegView(null);
		}

		if(mMeasureMode == UnitService.MODE_SKIN_TONE) {
			mViewFlipper.setDisplayedChild(1);
			mMjpegView.drawImage(0);
		}else if(mMeasureMode == UnitService.MODE_MOISTURE) {
			mViewFlipper.setDisplayedChild(2);
		}else {
			mViewFlipper.setDisplayedChild(0);
			mMjpegView.drawImage(1);
		}
	}

	/**
	 * The page is chosen from mMeasureMode, while the service call uses mode; callers pass the
	 * current mode, so the two agree.
	 */
	void readyMeasurement(int mode, byte led) {
		if(mMeasureMode == UnitService.MODE_MOISTURE) {
			mViewFlipper.setDisplayedChild(2);
			// Resets the water drop to empty before a new moisture reading.
			mWaterdropView.setValue(0);
		}else {
			mViewFlipper.setDisplayedChild(0);
		}
		// Blanks the old frame before a new measurement streams in.
		mMjpegView.drawBlack();

		if(mUnitService != null) {
			// Moisture runs without the live image view; the waterdrop view shows the result
			// instead.
			if(mode == UnitService.MODE_MOISTURE) {
				mUnitService.setMjpegView(null);
				mUnitService.setLive(false);
				mUnitService.startMeasure(led);
			}else {
				mUnitService.setMjpegView(mMjpegView);
				mUnitService.setLive(true);
				mUnitService.startMeasure(led);
			}
		}
	}

	void setMeasureMode(int mode, byte led, boolean isSelected) {
		if(mMeasurePointImageView != null) {
			byte gender = 1; //未設定時は女性にする
			if(mSelCustomerInfo != null) {
				gender = mSelCustomerInfo.gender;
			}
			int drawableId;
			// Only porphyrin shows the nose position; every other mode shows the cheek.
			if(mode == UnitService.MODE_PORPHYRIN) {
				if(gender == 1) {
					drawableId = R.drawable.view_nose;
				}else {
					drawableId = R.drawable.view_nose_male;
				}
			}else {
				if(gender == 1) {
					drawableId = R.drawable.view_cheek;
				}else {
					drawableId = R.drawable.view_cheek_male;
				}
			}
			mMeasurePointImageView.setImageResource(drawableId);
		}
		//メンバー変数にセット
		mMeasureMode = mode;
		mLedMode = led;

		//setMeasureMode呼び出し時点で画面表示が必要なスコアデータはここでセットしとく
		setMeasureData(mMeasureMode, isSelected);
		//モードに応じて測定画面表示
		if(isSelected) {
			showMeasureData(mode);
		}else {
			readyMeasurement(mode, led);
		}
	}

	/**
	 * Chooses the result page, the current and previous scores and the image files for a mode; -1
	 * means no score. Skin tone has no score and hides the chart, and moisture has no image files.
	 */
	void setMeasureData(int mode, boolean isSelected) {
		String dirPath = SettingValue.getImageDir() + "/";
		String origImagePath = null;
		String filePath = null;
		int curScore = -1;
		int prevScore = -1;

		switch(mode) {
			case UnitService.MODE_SKIN_TEXTURE:
				mResultViewFlipper.setDisplayedChild(0);
				curScore = newMeasureData.skin_texture_score;
				if(mPrevMeasureData != null) {
					prevScore = mPrevMeasureData.skin_texture_score;
				}
				origImagePath = dirPath + "skin_texture.jpg";
				filePath = dirPath + "skin_texture_res.jpg";
				break;

			case UnitService.MODE_PIGMENTATION:
				mResultViewFlipper.setDisplayedChild(0);
				curScore = newMeasureData.pigmentation_score;
				if(mPrevMeasureData != null) {
					prevScore = mPrevMeasureData.pigmentation_score;
				}
				origImagePath = dirPath + "pigmentation.jpg";
				filePath = dirPath + "pigmentation_res.jpg";
				break;

			case UnitService.MODE_SKIN_TONE:
				mResultViewFlipper.setDisplayedChild(1);
				origImagePath = dirPath + "skin_tone.jpg";
				Point point = newMeasureData.getSkinTonePoint();
				if(point != null) {
					mBrightnessGraph.setValue((float)point.x, (float)point.y);
					mThumbnailBrightnessGraph.setValue((float)point.x, (float)point.y);
				}
				break;

			case UnitService.MODE_PORPHYRIN:
				mResultViewFlipper.setDisplayedChild(0);
				curScore = newMeasureData.porphyrin_score;
				if(mPrevMeasureData != null) {
					prevScore = mPrevMeasureData.porphyrin_score;
				}
				origImagePath = dirPath + "porphyrin.jpg";
				filePath = dirPath + "porphyrin_res.jpg";
				break;

			case UnitService.MODE_PORE:
				mResultViewFlipper.setDisplayedChild(0);
				curScore = newMeasureData.pore_score;
				if(mPrevMeasureData != null) {
					prevScore = mPrevMeasureData.pore_score;
				}
				origImagePath = dirPath + "pore.jpg";
				filePath = dirPath + "pore_res.jpg";
				break;

			case UnitService.MODE_MOISTURE:
				mResultViewFlipper.setDisplayedChild(2);
				curScore = newMeasureData.moisture_score;
				if(mPrevMeasureData != null) {
					prevScore = mPrevMeasureData.moisture_score;
				}
				setMoistureData(newMeasureData);
				break;
		}

		if(isSelected) {
			//モード変更をタップされて測定結果の表示
			Bitmap[] bitmaps = new Bitmap[2];
			bitmaps[0] = null;
			bitmaps[1] = null;
			if(origImagePath != null) {
				// BitmapFactory.decodeFile returns null when the file is missing or cannot be
				// decoded, so the thumbnail then shows nothing.
				bitmaps[0] = BitmapFactory.decodeFile(origImagePath);
				mThumbnailImageView.setImageBitmap(bitmaps[0]);
			}
			if(filePath != null) {
				bitmaps[1] = BitmapFactory.decodeFile(filePath);
			}
			// Index 0 holds the original and index 1 the result image, matching drawImage(0) and
			// drawImage(1) in showMeasureData.
			mMjpegView.setImage(bitmaps, false);
		}else {
			//未測定時はサムネイルをクリア
			mThumbnailImageView.setImageBitmap(null);
		}

		if(mode == UnitService.MODE_SKIN_TONE) {
			mBarChart.setVisibility(View.GONE);
		}else {
			mBarChart.setVisibility(View.VISIBLE);
			//binding用のdataSetを求め、draw用の再描画
			mCurBar.setY(curScore);
			IBarDataSet curSet = mBarChart.getBarData().getDataSets().get(0);
			if(curScore >= 0){
				curSet.setDrawValues(true);
			}else{
				curSet.setDrawValues(false);
			}
			mPrevBar.setY(prevScore);
			IBarDataSet prevSet = mBarChart.getBarData().getDataSets().get(1);
			if(prevScore >= 0){
				prevSet.setDrawValues(true);
			}else{
				prevSet.setDrawValues(false);
			}
			mBarChart.notifyDataSetChanged();
			// The animation length follows the larger score; for example a current score of 72 and
			// a previous score of 55 give 720 ms. If both are 0 or below, the chart is only
			// redrawn.
			if(prevScore < curScore) {
				prevScore = curScore;
			}
			if(prevScore > 0){
				mBarChart.animateY(prevScore * 10);
			}else{
				mBarChart.invalidate();
			}
		}
	}

	/**
	 * A negative score means moisture was not measured, and the views keep their earlier content.
	 * Otherwise the comment is picked by band: up to 33, 34 to 69, or 70 and above; for example 50
	 * selects moisture_34_69.
	 */
	void setMoistureData(MeasureData data) {
		if(data.moisture_score < 0) {
			return;
		}
		mWaterdropView.setValue(data.moisture_score);
		mMoistureScoreText.setText(String.valueOf(data.moisture_score));
		if(data.moisture_score <= 33) {
			mMoistureCommentText.setText(getString(R.string.moisture_0_33));
		}else if(data.moisture_score <= 69) {
			mMoistureCommentText.setText(getString(R.string.moisture_34_69));
		}else {
			mMoistureCommentText.setText(getString(R.string.moisture_70_100));
		}
	}
}
