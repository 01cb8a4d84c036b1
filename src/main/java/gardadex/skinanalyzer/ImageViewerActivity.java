/*
 * Shows the result of one skin measurement in a popup. The mode, an optional layout id and a
 * MeasureData are read from the intent or from saved state, then setLayout picks the title, LED
 * mode, bundled good/normal/bad sample images, the user's saved capture and result images, and the
 * score for that mode. The retry button asks the unit service to measure again. The service
 * reports progress through mHandler, and handleMessage walks connect, live capture, button press
 * and analysis. When analysis succeeds, comAnalyzeSkin reloads the images and score. init must run
 * with a live service for events to arrive, and onPause ends the measurement.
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
import android.widget.TextView;

//------------------------------------------------------------------------------
//  画像ポップアップActivityクラス
//------------------------------------------------------------------------------
public class ImageViewerActivity extends BaseActivity
	implements View.OnClickListener, Handler.Callback
{
	//-----------------------------------------------
	// 定数
	//-----------------------------------------------
	static final String EXTRA_MEASURE_MODE  = "MeasureMode";
	/**
	 * Both keys, plus the literal "NewMeasureData", name the intent extras and the saved-state
	 * entries written by onSaveInstanceState, so onCreate reads either source the same way.
	 */
	static final String EXTRA_LAYOUT_ID     = "LayoutId";
	
	//-----------------------------------------------
	// メンバー変数
	//-----------------------------------------------
	// 計測結果(起動パラメーター)
	MeasureData mMeasureData    = null;
	// 計測モード(起動パラメーター)
	int mMeasureMode            = 0;
	// レイアウトID(起動パラメーター)
	int mLayoutId               = 0;
	
	/**
	 * Hidden when retry is tapped, and shown again on EVENT_CONNECT and at the end of
	 * comAnalyzeSkin.
	 */
	View mRetryButton           = null;
	TextView mScoreTextView     = null;
	ImageView mSampleImageView  = null;
	/**
	 * Three bundled samples indexed by mSampleImageIndex. Slot 0 is for good_radio, 1 for
	 * normal_radio and 2 for bad_radio, and mDstImages holds the analysed version of the same
	 * sample. Both stay null for moisture and skin tone.
	 */
	Bitmap[] mSrcImages         = null;
	Bitmap[] mDstImages         = null;
	/**
	 * Slot 0 is the user's capture and slot 1 the matching result image. Skin tone allocates only
	 * slot 0, and moisture leaves the array null.
	 */
	Bitmap[] mMyImages          = null;
	/**
	 * Sent to startMeasure and setLedMode. setLayout uses 0 for moisture, 3 for skin tone, 1 for
	 * texture and pore, and 2 for pigmentation and porphyrin.
	 */
	byte mLedMode               = 0;
	/**
	 * Stays in 0..2, so it always indexes inside the three-slot sample arrays.
	 */
	int mSampleImageIndex       = 0;
	Boolean mLiveState          = null;
	
	/**
	 * Each is looked up in setLayout and stays null when the chosen layout lacks that id.
	 */
	MjpegView mMjpegView                            = null;
	WaterdropView mWaterdropView                    = null;
	BrightnessGraphView mBrightnessGraphView        = null;
	
	/**
	 * Handler
	 */
	Handler mHandler = new Handler(this);
	
	//=========================================================================
	//  Activityクラスのメソッドをオーバライド
	//=========================================================================
	/**
	 * onCreate
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//--------------------------------------------
		// Serviceへ接続するためのConnectionを生成
		//--------------------------------------------
		mUnitConnection = new BaseActivity.UnitServiceConnection();
		
		//--------------------------
		// 起動パラメーターを取得
		//--------------------------
		if (savedInstanceState != null) {
			// 計測モード
			mMeasureMode = savedInstanceState.getInt(EXTRA_MEASURE_MODE);
			// レイアウトID
			mLayoutId = savedInstanceState.getInt(EXTRA_LAYOUT_ID);
			// 計測データ
			mMeasureData = (MeasureData)savedInstanceState.getSerializable("NewMeasureData");
		} else {
			// On a fresh start the extras are used, and a missing mode or layout id falls back to
			// 0.
			Intent intent = getIntent();
			// 計測モード
			mMeasureMode = intent.getIntExtra(EXTRA_MEASURE_MODE, 0);
			// レイアウトID
			mLayoutId = intent.getIntExtra(EXTRA_LAYOUT_ID, 0);
			// 計測データ
			mMeasureData = (MeasureData)intent.getSerializableExtra("NewMeasureData");
		}
		// 計測データがない場合、レイアウトを設定しないで戻る
		if (mMeasureData == null) {
			// Returning here skips setContentView and setLayout, so no view or image field is
			// filled.
			return;
		}
		
		//------------------------------
		// レイアウトを設定
		//------------------------------
		if (mLayoutId > 0) {
			// A positive caller id replaces the default popup layout. setLayout finds views by id,
			// so a custom layout must reuse those ids for any part it wants wired.
			setContentView(mLayoutId);
		} else {
			setContentView(R.layout.image_popup);
		}
		
		//------------------------------
		// 各種レイアウトを設定
		//------------------------------
		setLayout();
	}
	
	/**
	 * 初期設定
	 */
	@Override
	public void init() {
		//-------------------------------------
		// Handlerをセット
		//-------------------------------------
		if (mUnitService != null) {
			// Registering mHandler routes the service's EVENT_ messages to handleMessage. While
			// mUnitService is still null, nothing is registered and no events reach this activity.
			mUnitService.setHandler(mHandler);
		}
	}
	
	//===========================================================================
	//  BaseActivityクラスのメソッドをオーバライド
	//===========================================================================
	/**
	 * 各種レイアウトを設定
	 * 
	 */
	@Override
	void setLayout() {
		// The base layout setup runs first, then this activity's views are looked up in the
		// content view set by onCreate.
		super.setLayout();
		
		//----------------------------------------------------------
		// 肌の明るさ用グラフViewを取得
		//----------------------------------------------------------
		mBrightnessGraphView = (BrightnessGraphView)findViewById(R.id.brightness_graph);
		if (mBrightnessGraphView != null) {
			mBrightnessGraphView.showLabel(true);
		}
		
		//------------------------------------------------------
		// 水分量用Viewを取得
		//------------------------------------------------------
		mWaterdropView = (WaterdropView)findViewById(R.id.waterdrop_view);
		if (mWaterdropView != null) {
			mWaterdropView.init(0, 100, R.drawable.water_out, R.drawable.water_in, false);
		}
		
		//------------------------------------------------------
		// MjpegViewを取得し最前面に表示する
		//------------------------------------------------------
		mMjpegView = (MjpegView)findViewById(R.id.scope_view);
		if (mMjpegView != null) {
			mMjpegView.setZOrderOnTop(true);
		}
		
		//-------------------------------
		// リスナーを登録
		//-------------------------------
		// 結果ラジオボタン
		View button = findViewById(R.id.good_radio);
		// Each of the three radios routes to onClick, which picks the sample index by view id.
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.normal_radio);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.bad_radio);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// リトライボタン
		mRetryButton = findViewById(R.id.retry_button);
		if (mRetryButton != null) {
			mRetryButton.setOnClickListener(this);
		}
		// イメージ
		mSampleImageView = (ImageView)findViewById(R.id.sample_image);
		// Tapping the sample toggles between the sample and its analysed version in onClick.
		if (mSampleImageView != null) {
			mSampleImageView.setOnClickListener(this);
		}
		
		//----------------------------------
		// タイトル文字列、イメージを表示
		//----------------------------------
		TextView titleTextView  = (TextView)findViewById(R.id.title_text);
		Resources resources     = getResources();
		// -1 marks "no score". A mode that leaves it negative never writes the score text.
		int score               = -1;
		String dstPath          = null;
		String srcPath          = null;
		String prefix;
		String ext              = ".jpg";
		// データディレクトリ
		String dataDir = SettingValue.getImageDir() + "/";
		
		// 肌テキスト
		TextView mySkinTextView = (TextView)findViewById(R.id.my_skin_text);
		TextView sampleTextView = (TextView)findViewById(R.id.sample_text);
		
		// 画像識別子のプレフィックスを生成
		prefix = new String();
		// 計測データのID
		if (mMeasureData.id >= 0) {
			// A negative id leaves the prefix empty. Id 12 gives "12_", so skin tone in a selective
			// measurement loads <imageDir>/12_skin_tone.jpg.
			prefix = mMeasureData.id + "_";
		}
		
		// The MODE_ values select which skin value is shown. Each sets mLedMode, the title and the
		// image arrays that onClick and the service calls rely on.
		switch (mMeasureMode) {
			case R.id.scope_view:    // アプリ内
				break;
				
			case UnitService.MODE_MOISTURE:  // 水分量
				mLedMode = 0;
				titleTextView.setText(R.string.moisture);
				// スコア等
				srcPath = null;
				dstPath = null;
				mSrcImages = null;
				mDstImages = null;
				score = mMeasureData.moisture_score;
				// Moisture loads no images, so mMyImages stays null and the result-image block
				// below is skipped.
				mWaterdropView.setValue(score);
				// 自分の水分量
				mySkinTextView.setText(R.string.my_moisture);
				break;
				
			case UnitService.MODE_SKIN_TONE:    // 肌の明るさ
				mLedMode = 3;
				titleTextView.setText(R.string.skin_tone);
				// スコア等
				srcPath = dataDir;
				dstPath = null;
				mSrcImages = null;
				mDstImages = null;
				// 自分の肌の明るさ
				mySkinTextView.setText(R.string.my_skin_tone);
				mMyImages = new Bitmap[1];
				// A quick measurement loads the raw capture. A selective one loads the analysis
				// image only when the value is not negative. Otherwise slot 0 stays null and the view is drawn
				// black.
				if (mMeasureData.measure_mode == MeasureData.MEASURE_MODE_QUICK) {
					srcPath += prefix + "pl" + ext;
					mMyImages[0] = BitmapFactory.decodeFile(srcPath);
				} else if (mMeasureData.measure_mode == MeasureData.MEASURE_MODE_SELECTION &&
				 		     (mMeasureData.skin_tone_x >= 0.0) &&
					         (mMeasureData.skin_tone_y >= 0.0)) {
					srcPath += prefix + "skin_tone" + ext;
					mMyImages[0] = BitmapFactory.decodeFile(srcPath);
				}
				// 肌の明るさグラフに値設定
				Point pos = mMeasureData.getSkinTonePoint();
				if (mBrightnessGraphView != null && pos != null) {
					mBrightnessGraphView.setValue((float)pos.x, (float)pos.y);
				}
				break;
				
			case UnitService.MODE_SKIN_TEXTURE:   // キメ
				mLedMode = 1;
				titleTextView.setText(R.string.skin_texture);
				// スコア等
				mySkinTextView.setText(R.string.my_skin_texture);
				sampleTextView.setText(R.string.skin_texture_comparison);
				// Each source and result pair is loaded from drawables at the same index, so the
				// radio index selects both.
				mSrcImages = new Bitmap[3];
				mDstImages = new Bitmap[3];
				mSrcImages[0] = BitmapFactory.decodeResource(resources, R.drawable.texture_1);
				mDstImages[0] = BitmapFactory.decodeResource(resources, R.drawable.texture_1_res);
				mSrcImages[1] = BitmapFactory.decodeResource(resources, R.drawable.texture_2);
				mDstImages[1] = BitmapFactory.decodeResource(resources, R.drawable.texture_2_res);
				mSrcImages[2] = BitmapFactory.decodeResource(resources, R.drawable.texture_3);
				mDstImages[2] = BitmapFactory.decodeResource(resources, R.drawable.texture_3_res);
				// 自分のきめ
				mMyImages = new Bitmap[2];
				// A quick measurement reads the shared "normal" capture plus the texture result.
				// With id 12 that is 12_normal.jpg and 12_skin_texture_res.jpg. A selective one
				// loads them only when the score is not negative.
				if (mMeasureData.measure_mode == MeasureData.MEASURE_MODE_QUICK) {
					srcPath = dataDir + prefix + "normal" + ext;
					mMyImages[0] = BitmapFactory.decodeFile(srcPath);
					dstPath = dataDir + prefix + "skin_texture_res" + ext;
					mMyImages[1] = BitmapFactory.decodeFile(dstPath);
				} else if (mMeasureData.measure_mode == MeasureData.MEASURE_MODE_SELECTION &&
				 		     mMeasureData.skin_texture_score >= 0) {
					srcPath = dataDir + prefix + "skin_texture" + ext;
					mMyImages[0] = BitmapFactory.decodeFile(srcPath);
					dstPath = dataDir + prefix + "skin_texture_res" + ext;
					mMyImages[1] = BitmapFactory.decodeFile(dstPath);
				}
				score = mMeasureData.skin_texture_score;
				break;
				
			case UnitService.MODE_PIGMENTATION:   // しみ
				mLedMode = 2;
				titleTextView.setText(R.string.pigmentation);
				// スコア等
				mySkinTextView.setText(R.string.my_pigmentation);
				sampleTextView.setText(R.string.pigmentation_comparison);
				mSrcImages = new Bitmap[3];
				mDstImages = new Bitmap[3];
				mSrcImages[0] = BitmapFactory.decodeResource(resources, R.drawable.pigmentation_1);
				mDstImages[0] = BitmapFactory.decodeResource(resources, R.drawable.pigmentation_1_res);
				mSrcImages[1] = BitmapFactory.decodeResource(resources, R.drawable.pigmentation_2);
				mDstImages[1] = BitmapFactory.decodeResource(resources, R.drawable.pigmentation_2_res);
				mSrcImages[2] = BitmapFactory.decodeResource(resources, R.drawable.pigmentation_3);
				mDstImages[2] = BitmapFactory.decodeResource(resources, R.drawable.pigmentation_3_res);
				// 自分のしみ
				mMyImages = new Bitmap[2];
				// Pigmentation reuses the "pl" capture that skin tone also reads in quick mode.
				if (mMeasureData.measure_mode == MeasureData.MEASURE_MODE_QUICK) {
					srcPath = dataDir + prefix + "pl" + ext;
					mMyImages[0] = BitmapFactory.decodeFile(srcPath);
					dstPath = dataDir + prefix + "pigmentation_res" + ext;
					mMyImages[1] = BitmapFactory.decodeFile(dstPath);
				} else if (mMeasureData.measure_mode == MeasureData.MEASURE_MODE_SELECTION &&
				 		     mMeasureData.pigmentation_score >= 0) {
					srcPath = dataDir + prefix + "pigmentation" + ext;
					mMyImages[0] = BitmapFactory.decodeFile(srcPath);
					dstPath = dataDir + prefix + "pigmentation_res" + ext;
					mMyImages[1] = BitmapFactory.decodeFile(dstPath);
				}
				score = mMeasureData.pigmentation_score;
				break;
				
			case UnitService.MODE_PORPHYRIN:   // ポーフィリン
				mLedMode = 2;
				titleTextView.setText(R.string.porphyrin);
				// スコア等
				score = mMeasureData.porphyrin_score;
				mySkinTextView.setText(R.string.my_porphyrin);
				sampleTextView.setText(R.string.porphyrin_comparison);
				mSrcImages = new Bitmap[3];
				mDstImages = new Bitmap[3];
				mSrcImages[0] = BitmapFactory.decodeResource(resources, R.drawable.pore_1);
				mDstImages[0] = BitmapFactory.decodeResource(resources, R.drawable.pore_1_res);
				mSrcImages[1] = BitmapFactory.decodeResource(resources, R.drawable.pore_2);
				mDstImages[1] = BitmapFactory.decodeResource(resources, R.drawable.pore_2_res);
				mSrcImages[2] = BitmapFactory.decodeResource(resources, R.drawable.pore_3);
				mDstImages[2] = BitmapFactory.decodeResource(resources, R.drawable.pore_3_res);
				// 自分のポーフィリン
				mMyImages = new Bitmap[2];
				if (mMeasureData.measure_mode == MeasureData.MEASURE_MODE_QUICK) {
					// The quick porphyrin capture is read from "uv" rather than "normal" or "pl".
					srcPath = dataDir + prefix + "uv" + ext;
					mMyImages[0] = BitmapFactory.decodeFile(srcPath);
					dstPath = dataDir + prefix + "porphyrin_res" + ext;
					mMyImages[1] = BitmapFactory.decodeFile(dstPath);
				} else if (mMeasureData.measure_mode == MeasureData.MEASURE_MODE_SELECTION &&
				 		     mMeasureData.porphyrin_score >= 0) {
					srcPath = dataDir + prefix + "porphyrin" + ext;
					mMyImages[0] = BitmapFactory.decodeFile(srcPath);
					dstPath = dataDir + prefix + "porphyrin_res" + ext;
					mMyImages[1] = BitmapFactory.decodeFile(dstPath);
				}
				break;
				
			case UnitService.MODE_PORE:   // ポア
				mLedMode = 1;
				titleTextView.setText(R.string.pore);
				// スコア等
				mySkinTextView.setText(R.string.my_pore);
				sampleTextView.setText(R.string.pore_comparison);
				mSrcImages = new Bitmap[3];
				mDstImages = new Bitmap[3];
				mSrcImages[0] = BitmapFactory.decodeResource(resources, R.drawable.elasticity_1);
				mDstImages[0] = BitmapFactory.decodeResource(resources, R.drawable.elasticity_1_res);
				mSrcImages[1] = BitmapFactory.decodeResource(resources, R.drawable.elasticity_2);
				mDstImages[1] = BitmapFactory.decodeResource(resources, R.drawable.elasticity_2_res);
				mSrcImages[2] = BitmapFactory.decodeResource(resources, R.drawable.elasticity_3);
				mDstImages[2] = BitmapFactory.decodeResource(resources, R.drawable.elasticity_3_res);
				// 自分のポア
				mMyImages = new Bitmap[2];
				// Pore shares the "normal" quick capture with texture and differs only in its
				// result file.
				if (mMeasureData.measure_mode == MeasureData.MEASURE_MODE_QUICK) {
					srcPath = dataDir + prefix + "normal" + ext;
					mMyImages[0] = BitmapFactory.decodeFile(srcPath);
					dstPath = dataDir + prefix + "pore_res" + ext;
					mMyImages[1] = BitmapFactory.decodeFile(dstPath);
				} else if (mMeasureData.measure_mode == MeasureData.MEASURE_MODE_SELECTION &&
				 		     mMeasureData.pore_score >= 0) {
					srcPath = dataDir + prefix + "pore" + ext;
					mMyImages[0] = BitmapFactory.decodeFile(srcPath);
					dstPath = dataDir + prefix + "pore_res" + ext;
					mMyImages[1] = BitmapFactory.decodeFile(dstPath);
				}
				score = mMeasureData.pore_score;
				break;
				
			// An unknown mode leaves the arrays null and score at -1, so only the listeners and
			// views found above take effect.
			default:
				break;
		}
		// サンプル画面設定
		if (mSampleImageView != null && mSrcImages != null) {
			mSampleImageIndex = 0;
			mSampleImageView.setImageBitmap(mSrcImages[mSampleImageIndex]);
		}
		// 結果イメージ設定
		if (mMjpegView != null && mMyImages != null) {
			// BitmapFactory.decodeFile returns null when the file is missing or can't be decoded,
			// and a null capture in slot 0 means the view is drawn black.
			if (mMyImages[0] == null) {
				mMjpegView.drawBlack();
			} else {
				mMjpegView.setImage(mMyImages, false);
				// The view is made clickable only when it holds a capture, with itself as the
				// listener.
				mMjpegView.setOnClickListener(mMjpegView);
				mMjpegView.setEnabled(true);
			}
		}

		// 自分の結果文字列
		mScoreTextView = (TextView)findViewById(R.id.score_text);
		// The colour follows the score. For example, 32 is colorBad, 45 is colorNormal, and 70 or
		// more is colorGood.
		if (mScoreTextView != null && score >= 0) {
			mScoreTextView.setText(String.valueOf(score));
			// スコアに応じて文字色設定
			if (score < 33) {
				mScoreTextView.setTextColor(getResources().getColor(R.color.colorBad));
			} else if (score < 70) {
				mScoreTextView.setTextColor(getResources().getColor(R.color.colorNormal));
			} else {
				mScoreTextView.setTextColor(getResources().getColor(R.color.colorGood));
			}
		}
	}

	//=========================================================================
	//  View.OnClickListenerクラスのメソッドをオーバライド
	//=========================================================================
	@Override
	public void onClick(View v) {
		// Radio and sample-image clicks index mSrcImages and mDstImages, so they assume a mode
		// that filled both arrays (texture, pigmentation, porphyrin or pore).
		switch (v.getId()) {
			case R.id.good_radio: // 良い
				mSampleImageIndex = 0;
				// A radio click always shows the source sample of the new index, whichever image
				// was showing before.
				mSampleImageView.setImageBitmap(mSrcImages[mSampleImageIndex]);
				break;
				
			case R.id.normal_radio: // 普通
				mSampleImageIndex = 1;
				mSampleImageView.setImageBitmap(mSrcImages[mSampleImageIndex]);
				break;
				
			case R.id.bad_radio: // 悪い
				mSampleImageIndex = 2;
				mSampleImageView.setImageBitmap(mSrcImages[mSampleImageIndex]);
				break;
				
			case R.id.retry_button: // リトライボタン
				if (mUnitService != null) {
					// Moisture retries in still mode with no view attached. Every other mode
					// streams live into mMjpegView. Both then start measuring with the mode's LED
					// value.
					if (mMeasureMode == UnitService.MODE_MOISTURE) {
						// 静止画状態で表示
						mUnitService.setMjpegView(null);
						mUnitService.setLive(false);
						mUnitService.startMeasure(mLedMode);
					}
					else {
						// 動画像状態で表示
						mUnitService.setMjpegView(mMjpegView);
						mUnitService.setLive(true);
						mUnitService.startMeasure(mLedMode);
					}
				}
				// 水分量Viewをクリア
				if (mWaterdropView != null) {
					// The old results are cleared so nothing stale shows while the new measurement
					// runs. The graph's -1, -1 pair is the value written for "no point".
					mWaterdropView.setValue(0);
				}
				// 肌の明るさグラフをクリア
				if (mBrightnessGraphView != null) {
					mBrightnessGraphView.setValue(-1.0f, -1.0f);
				}
				// リトライボタンを不可視
				View retryButton = findViewById(R.id.retry_button);
				// The button stays hidden until EVENT_CONNECT or comAnalyzeSkin makes it visible
				// again.
				retryButton.setVisibility(View.INVISIBLE);
				// スコアテキストをクリア
				TextView scoreTextView = (TextView)findViewById(R.id.score_text);
				if (scoreTextView != null) {
					scoreTextView.setText("");
				}
				break;
				
			case R.id.sample_image: // サンプル
				// The selected flag records which image is showing. A tap on a selected view shows
				// the source, and on an unselected one shows mDstImages at the same index.
				if (mSampleImageView.isSelected()) {
					// サンプル画像を表示
					mSampleImageView.setSelected(false);
					mSampleImageView.setImageBitmap(mSrcImages[mSampleImageIndex]);
				} else{
					// 画像比較
					mSampleImageView.setSelected(true);
					mSampleImageView.setImageBitmap(mDstImages[mSampleImageIndex]);
				}
				break;
				
			default:
				break;
		}
	}

	//=========================================================================
	//  Handler.Callback のメソッドをオーバライド
	//=========================================================================
	/**
	 * 受信ハンドラー
	 * @param msg   メッセージ
	 * @return      true=処理済、false=未処理
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		// Events arrive in this order: a connect shows the retry button, a start or LED change
		// begins the live feed, a device button press triggers analysis, and analysis reports
		// success or failure.
		switch (msg.what)
		{
		case UnitService.EVENT_CONNECT: // USBデバイス接続済
			showMessage(R.string.msg_connect);
			// MjpegViewが設定されている場合
			if (!mUnitService.isMjpegViewNull()) {
				// LEDモードを送信
				mUnitService.setLedMode(mLedMode);
			}
			// Retry becomes available only once the device is connected.
			if (mRetryButton != null) {
				mRetryButton.setVisibility(View.VISIBLE);
			}
			break;
			
		case UnitService.EVENT_DISCONNECT:  // 切断警告
			showMessage(R.string.msg_disconnect);
			break;
			
		case UnitService.EVENT_MEASURE_MOISTURE:
			// Nothing
			break;
			
		// Automatic measuring stops before analysis starts. The result comes back as EVENT_SUCCEED_ANALYZE.
		case UnitService.EVENT_BUTTON_PRESSED:  // JPEG画像転送完了
			// 自動計測を停止し肌解析を開始
			mUnitService.stopAutoMeasure();
			// Analysis uses this activity's mode and its MeasureData instance.
			mUnitService.startAnalyzeSkin(mMeasureMode, mMeasureData);
			break;
		
		case UnitService.EVENT_SUCCEED_ANALYZE:  // 肌解析完了
			// The analysed data is carried in msg.obj and cast back to MeasureData.
			comAnalyzeSkin((MeasureData)msg.obj);
			break;
			
		case UnitService.EVENT_CHANGE_LED:
			// The live feed is started before the view is attached to it.
			mUnitService.startAutoMeasure();  // 動画像モード開始
			mUnitService.setMjpegView(mMjpegView);
			break;
			
		case UnitService.EVENT_FAILED_ANALYZE: // 再計測を促す
			showMessage(R.string.msg_measure_again);
			break;
			
		case UnitService.EVENT_START_MEASURE:
			mUnitService.startAutoMeasure();  // 動画像モード開始
			mUnitService.setMjpegView(mMjpegView);
			break;
		}
		// Returning false lets the Handler also run its own handleMessage, which a plain Handler
		// leaves empty.
		return false;
	}
	
	/**
	 * 肌解析完了処理
	 * @param measureData
	 */
	void comAnalyzeSkin(MeasureData measureData)
	{
		// アプリ内
		String dstPath          = null;
		// Unlike setLayout, these paths carry no id prefix and no quick or selective split. Pore,
		// for example, reads <imageDir>/pore.jpg and <imageDir>/pore_res.jpg.
		String srcPath          = null;
		int score               = -1;
		String ext              = ".jpg";
		// データディレクトリ
		String dataDir = SettingValue.getImageDir() + "/";
		
		switch (mMeasureMode) {
			// Mode 0 sets no paths and no score, so only the black view and the retry button
			// change.
			case 0:                 // アプリ内
				break;
			case UnitService.MODE_MOISTURE:   // 水分量
				// Scores and the skin-tone point are read from mMeasureData, not from the method's
				// argument.
				score = mMeasureData.moisture_score;
				srcPath = null;
				dstPath = null;
				// 水分スコアをセット
				if (mWaterdropView != null) {
					mWaterdropView.setValue(score);
				}
				break;
				
			case UnitService.MODE_SKIN_TONE:   // 肌の明るさ
				// Skin tone keeps score at -1, so the score text is left unchanged and slot 1
				// stays null.
				dstPath = null;
				// 画像のパスを作成
				srcPath = dataDir + "skin_tone" + ext;
				// 肌の明るさグラフに値設定
				Point pos = mMeasureData.getSkinTonePoint();
				if (mBrightnessGraphView != null && pos != null) {
					mBrightnessGraphView.setValue((float)pos.x, (float)pos.y);
				}
				break;
				
			case UnitService.MODE_SKIN_TEXTURE:   // キメ
				score = mMeasureData.skin_texture_score;
				// 画像のパスを作成
				srcPath = dataDir + "skin_texture" + ext;
				dstPath = dataDir + "skin_texture_res" + ext;
				break;
				
			case UnitService.MODE_PIGMENTATION:   // しみ
				score = mMeasureData.pigmentation_score;
				// 画像のパスを作成
				srcPath = dataDir + "pigmentation" + ext;
				dstPath = dataDir + "pigmentation_res" + ext;
				break;
				
			case UnitService.MODE_PORPHYRIN:   // ポーフィリン
				score = mMeasureData.porphyrin_score;
				// 画像のパスを作成
				srcPath = dataDir + "porphyrin" + ext;
				dstPath = dataDir + "porphyrin_res" + ext;
				break;
				
			case UnitService.MODE_PORE:   // ポア
				score = mMeasureData.pore_score;
				// 画像のパスを作成
				srcPath = dataDir + "pore" + ext;
				dstPath = dataDir + "pore_res" + ext;
				break;
				
			default:
				break;
		}
		// 結果イメージ設定
		if (mMjpegView != null) {
			// イメージ配列作成
			Bitmap[] images = new Bitmap[2];
			// 測定画像
			images[0] = null;
			// Modes without a capture path leave slot 0 null, so the view below is drawn black.
			if (srcPath != null) {
				images[0] = BitmapFactory.decodeFile(srcPath);
			}
			// 結果画像
			images[1] = null;
			if (dstPath != null) {
				images[1] = BitmapFactory.decodeFile(dstPath);
			}
			// 画像を更新
			if (images[0] == null) {
				mMjpegView.drawBlack();
			} else {
				mMjpegView.setImage(images, false);
				// After the new pair is loaded, the view steps once with nextImage.
				mMjpegView.nextImage();
			}
		}
		// 自分の結果文字列
		if (mScoreTextView != null && score >= 0) {
			mScoreTextView.setText(String.valueOf(score));
			// スコアに応じて文字色設定
			if (score < 33) {
				mScoreTextView.setTextColor(getResources().getColor(R.color.colorBad));
			} else if (score < 70) {
				mScoreTextView.setTextColor(getResources().getColor(R.color.colorNormal));
			} else {
				mScoreTextView.setTextColor(getResources().getColor(R.color.colorGood));
			}
		}
		// Shown again so the user can start another measurement.
		if (mRetryButton != null) {
			mRetryButton.setVisibility(View.VISIBLE);
		}
	}
	//=========================================================================
	//  Activityクラスのメソッドをオーバライド
	//=========================================================================
	/**
	 * onSaveInstanceState
	 * @param outState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The three keys must match what onCreate reads, or a recreated activity returns early
		// with no layout.
		super.onSaveInstanceState(outState);
		// レイアウトID
		outState.putInt(EXTRA_LAYOUT_ID, mLayoutId);
		// 計測モード
		outState.putInt(EXTRA_MEASURE_MODE, mMeasureMode);
		// 計測データ
		outState.putSerializable("NewMeasureData", mMeasureData);
	}
	
	/**
	 * Activityが一時停止します。
	 */
	@Override
	protected void onPause()
	{
		// 計測を終了
		if (mUnitService != null) {
			// Measurement is ended before the base class pauses, whenever the service is bound.
			mUnitService.endMeasure();
		}
		super.onPause();
	}
}
