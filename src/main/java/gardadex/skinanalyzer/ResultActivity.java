/*
 * Shows the result of a skin measurement: one new record and up to three earlier ones, drawn
 * together on a radar chart and a grouped bar chart, plus customer details, per-item images and
 * single score bars. onCreate takes the new record and customer from the saved-state bundle or the
 * launching intent. When a customer is known, it loads the history array from the database.
 * Otherwise it builds a four-slot array holding only the new record. That array, slot 0 for the
 * new record and slots 1 to 3 for earlier ones, feeds both charts and the date labels. Tapping an
 * item panel opens ImageViewerActivity for the new record.
 */
package gardadex.skinanalyzer;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;

/*
 * MeasureData[0]:new, 1-3:old
 */

public class ResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Record passed in by the caller or restored after recreation; the images, score bars and
     * viewer launches read this object rather than the history array.
     */
    MeasureData       mMeasureData;
    /**
     * Null means a guest, which skips the database lookup and shows "Guest".
     */
    CustomerInfo      mCustomerInfo;
    String            mSrcImagePath;
    String            mDstImagePath;
    /**
     * Slot 0 is drawn in the today colour and slots 1 to 3 in the previous-data colours; any slot
     * may be null, and the charts and date labels read indices 0 to 3.
     */
    MeasureData[]     mMeasureDatas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        if(savedInstanceState!=null){
            // 回転時の状態の復元
            mMeasureData  = (MeasureData)savedInstanceState.getSerializable("NewMeasureData");
            mCustomerInfo  = (CustomerInfo)savedInstanceState.getSerializable("CustomerInfo");
        }else{
        	// 今回測定されたデータ
            mMeasureData  = (MeasureData)getIntent().getSerializableExtra("NewMeasureData");
            // 測定対象の顧客情報
            mCustomerInfo = (CustomerInfo)getIntent().getSerializableExtra("CustomerInfo");
        }
        
        // Without a measurement it returns before any chart, image or click listener is set up.
        if(mMeasureData==null) return;
        // For a customer, slot 0 comes from the database result, not from mMeasureData.
        if(mCustomerInfo!=null){
        	// 過去の測定データを読み込む
        	loadMeasureData(mCustomerInfo.id);
        }
        // Reached for guests and when the database search returns null; slots 1 to 3 stay null, so
        // every chart series for them is zero.
        if(mMeasureDatas==null){
	        mMeasureDatas = new MeasureData[4];
	        mMeasureDatas[0] = new MeasureData(mMeasureData);
        }
        setRadarChart(mMeasureDatas);
		setBarChart(mMeasureDatas);
		
        // レイアウト＆ボタンイベント
        setLayout(mCustomerInfo,mMeasureDatas);        
        // The images and score bars use the record passed in, even when the charts use history
        // loaded from the database.
        setBottomImage(mMeasureData);
        setButtonClickListener();        
    }

    /**
     * Replaces the whole history array with the search result, which may be null; onCreate checks
     * for null afterwards.
     */
    void loadMeasureData(long id){
        DBManager manager = new DBManager(this);
        mMeasureDatas = manager.searchMeasureData(id);    	
    }

    /**
     * Fills the three earlier-measurement date labels and one customer line made of name, age
     * decade and gender.
     */
    void setLayout(CustomerInfo custInfo, MeasureData[] measureDatas) {
        String infoStr;

        super.setLayout();

        // Medium date with short time; the format follows the device locale.
        DateFormat df2 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        
        // 前回測定情報日時の設定
        if((measureDatas[1]!=null)&&(measureDatas[1].measureDate!=null)) ((TextView)findViewById(R.id.prev1_date_text)).setText(df2.format(measureDatas[1].measureDate));
        if((measureDatas[2]!=null)&&(measureDatas[2].measureDate!=null)) ((TextView)findViewById(R.id.prev2_date_text)).setText(df2.format(measureDatas[2].measureDate));
        if((measureDatas[3]!=null)&&(measureDatas[3].measureDate!=null)) ((TextView)findViewById(R.id.prev3_date_text)).setText(df2.format(measureDatas[3].measureDate));

        // カスタマー情報の表示
        if(custInfo!=null){
            infoStr = custInfo.name;
            // Integer division truncates to the decade, so age 37 gives 3 and shows "30s", and age
            // 9 shows "0s". The age comes from the mCustomerInfo field, not the custInfo
            // parameter.
            int dec = MeasureData.getAge(mCustomerInfo.birthday)/10;
            infoStr += " " + dec*10 +"s";
            infoStr += " ";
            // 1 is Female; every other value is shown as Male.
            if(custInfo.gender==1){
            	// 女性
                infoStr += "Female";
            }else{
            	// 男性
                infoStr += "Male";
            }
        }else{
            // ゲストの場合
            infoStr = "Guest";
        }
        
        ((TextView)findViewById(R.id.customer_info_text)).setText(infoStr);
    }

    /**
     * Loads the result images from the image directory for the measurement mode, and sets the
     * moisture picture and the five vertical score bars.
     */
    void setBottomImage(MeasureData measureData){
        // 表面変形画像
        // 内部色素画像
        // ポルフィリン粒子画像
        // 毛穴拡大画像
        // 顔キャプチャ画像
        String strImagePath;
        String strImageFile = new String();
        BitmapFactory.Options opt;

        strImagePath = SettingValue.getImageDir() + "/";

        opt = new BitmapFactory.Options();
        // Decodes each file at one eighth of its width and height, so one sixty-fourth of the
        // pixels, which keeps the five bitmaps small.
        opt.inSampleSize = 8;
        
        // File names carry an "id_" prefix only for a non-negative id; for example, id 12 gives
        // "<dir>/12_pore_res.jpg". A negative id uses the bare names.
        if(measureData.id>=0){
            strImageFile = measureData.id+"_";
        }

        // 各測定データの処理
        String skinTextureImage = null;
        String pigmentationImage = null;
        String skinToneImage = null;
        String porphyrinImage = null;
        String poreImage = null;
        
        // A quick measurement loads all five fixed files without looking at scores. A selective
        // one loads only images whose score is not negative. Any other mode loads none of them.
        if(measureData.measure_mode==MeasureData.MEASURE_MODE_QUICK){
            skinTextureImage = strImagePath+strImageFile+"normal.jpg";
            pigmentationImage = strImagePath+strImageFile+"pigmentation_res.jpg";
            porphyrinImage = strImagePath+strImageFile+"porphyrin_res.jpg";
            poreImage = strImagePath+strImageFile+"pore_res.jpg";
            skinToneImage = strImagePath+strImageFile+"pl.jpg";
        }else if(measureData.measure_mode==MeasureData.MEASURE_MODE_SELECTION){
            if(measureData.skin_texture_score>=0){
                skinTextureImage = strImagePath+strImageFile+"skin_texture.jpg";
            }
            if(measureData.pigmentation_score>=0){
                pigmentationImage = strImagePath+strImageFile+"pigmentation_res.jpg";
            }
            if(measureData.porphyrin_score>=0){
                porphyrinImage = strImagePath+strImageFile+"porphyrin_res.jpg";
            }
            if(measureData.pore_score>=0){
                poreImage = strImagePath+strImageFile+"pore_res.jpg";
            }
            // Skin tone has two coordinates instead of a score, so both must be non-negative
            // before its image is loaded.
            if((measureData.skin_tone_x>=0)&&(measureData.skin_tone_y>=0)){
                skinToneImage = strImagePath+strImageFile+"skin_tone.jpg";
            }
        }
        
        // 表面変形測定画像の設定
        Bitmap measureBmp;
        // A missing or undecodable file makes decodeFile return null, and the view keeps whatever
        // the layout set. The same pattern repeats for each image below.
        if(skinTextureImage!=null){
            measureBmp = BitmapFactory.decodeFile(skinTextureImage, opt);
            ImageView skin_texture_view = (ImageView) findViewById(R.id.skin_texture_view);
            if (measureBmp != null) {
            	skin_texture_view.setImageBitmap(measureBmp);
            }                    
        }
        
        // 色素顔領域画像の設定
        if(pigmentationImage!=null){
            measureBmp = BitmapFactory.decodeFile(pigmentationImage, opt);
            ImageView pigmentation_view = (ImageView) findViewById(R.id.pigmentation_view);
            if (measureBmp != null) {
            	pigmentation_view.setImageBitmap(measureBmp);
            }                    
        }
        
        // ポルフィリン粒子色画像の設定
        if(porphyrinImage!=null){
            measureBmp = BitmapFactory.decodeFile(porphyrinImage, opt);
            ImageView porphyrin_view = (ImageView) findViewById(R.id.porphyrin_view);
            if (measureBmp != null) {
            	porphyrin_view.setImageBitmap(measureBmp);
            } 
        }
        
        // 毛穴拡大画像の設定
        if(poreImage!=null){
            measureBmp = BitmapFactory.decodeFile(poreImage, opt);
            ImageView pore_view = (ImageView) findViewById(R.id.pore_view);
            if (measureBmp != null) {
            	pore_view.setImageBitmap(measureBmp);
            } 
        }

        // 顔領域画像の設定
        if(skinToneImage!=null){
        	measureBmp = BitmapFactory.decodeFile(skinToneImage, opt);
            ImageView skin_tone_view = (ImageView) findViewById(R.id.skin_tone_view);
            if (measureBmp != null) {
            	skin_tone_view.setImageBitmap(measureBmp);
            }                    
        }
        
        // 角質層水分画像の設定
        ImageView moisture_view = (ImageView) findViewById(R.id.moisture_view);
        // A negative moisture score leaves the view untouched. Otherwise the score picks one of
        // three bundled pictures: below 33, 33 to 69, and 70 or more. For example, 50 selects
        // moisture_34_69, and 33 also selects it.
        if(measureData.moisture_score>=0){
	        if (measureData.moisture_score<33){
	        	measureBmp = BitmapFactory.decodeResource(getResources(), R.drawable.moisture_0_33);
	        }else if (measureData.moisture_score<70){
	        	measureBmp = BitmapFactory.decodeResource(getResources(), R.drawable.moisture_34_69);
	        }else{
	        	measureBmp = BitmapFactory.decodeResource(getResources(), R.drawable.moisture_70_100);
	        }
	        moisture_view.setImageBitmap(measureBmp);
        }
        
        // 縦棒グラフ表示
        int[] viewIds = {
        		R.id.skin_texture_graph,
        		R.id.moisture_graph,
        		R.id.pigmentation_graph,
        		R.id.porphyrin_graph,
        		R.id.pore_graph
        };
        // Score order must match the viewIds order above, because the loop pairs them by index.
        int[] scores = new int[5];
        scores[0] = measureData.skin_texture_score;
        scores[1] = measureData.moisture_score;
        scores[2] = measureData.pigmentation_score;
        scores[3] = measureData.porphyrin_score;
        scores[4] = measureData.pore_score;
        
        for(int i=0;i<viewIds.length;i++){
        	SingleVerticalGraphView v = (SingleVerticalGraphView)findViewById(viewIds[i]);
        	// 棒グラフのビットマップ画像をセットアップ
        	v.setBarBmp(getResources(), R.drawable.vertical_graph_bar);
        	v.setValues(scores[i]);
        	// Marks the view as not drawing its own content, so the framework may skip its onDraw.
        	v.setWillNotDraw(true);
        }
    }
    /**
     * All six panels share this activity as listener, and onClick tells them apart by view id.
     */
    void setButtonClickListener(){
        // 表面変形のボタンクリックイベント
        findViewById(R.id.skin_texture_layout).setOnClickListener(this);
        // 角質層水分のボタンクリックイベント
        findViewById(R.id.moisture_layout).setOnClickListener(this);
        // 内部色素のボタンクリックイベント
        findViewById(R.id.pigmentation_layout).setOnClickListener(this);
        // 肌色イベント
        findViewById(R.id.skin_tone_layout).setOnClickListener(this);
        // ポルフィリン粒子イベント
        findViewById(R.id.porphyrin_layout).setOnClickListener(this);
        // 毛穴拡大のボタンクリックイベント
        findViewById(R.id.pore_layout).setOnClickListener(this);
    }
    
    /**
     * Builds one filled radar polygon per history slot over five axes, scaled 0 to 100.
     */
    void setRadarChart(MeasureData[] mds){
	    final String[] xLabels = new String[]{"Skin Texture", "Moisture", "Pigmentation", "Porphyrin", "Pore" };
        RadarChart radarChart = (RadarChart)findViewById(R.id.radarchart);
        radarChart.getDescription().setEnabled(false);
        // 色選択
        Resources resource = getResources();
        final int[] colors = new int[]{
                resource.getColor(R.color.colorToday),
                resource.getColor(R.color.colorPrevData1),
                resource.getColor(R.color.colorPrevData2),
                resource.getColor(R.color.colorPrevData3)
    	};
        
        // 各グラフデータ設定
        RadarDataSet[] sets = new RadarDataSet[mds.length];
        // Sets are filled in reverse, so sets[0] holds slot 3 and sets[3] holds slot 0. With four
        // slots, k=0 gives idx=3 and k=3 gives idx=0. The newest record is then added last and
        // drawn over the older ones.
        for (int k=0; k < sets.length; k++) {
        	int idx = sets.length-k-1;
        	ArrayList<RadarEntry>radarEntries = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
            	float score = 0.0f;
            	// A null slot still yields five entries of 0, so every polygon has a point on each
            	// axis.
            	if (mds[idx]!=null){
            		score = mds[idx].getScore(i);
            	}
            	radarEntries.add(new RadarEntry(score));
            }
            sets[k] = new RadarDataSet(radarEntries,"");
            // Colours are picked by slot index rather than set position, so each slot keeps its
            // colour despite the reversed order. The colour table has four entries, one per slot.
            sets[k].setColor(colors[idx]);
            sets[k].setFillColor(colors[idx]);
            sets[k].setDrawFilled(true);
            // Alpha 180 of 255 keeps the fills partly transparent, so the older polygons show
            // through under the newest one.
            sets[k].setFillAlpha(180);
            sets[k].setDrawValues(false);
        }
        
        XAxis xAxis =  radarChart.getXAxis();
        //Custom Value Formatter
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xLabels));
        xAxis.setTextSize(12f);
        xAxis.setYOffset(0f);
        xAxis.setXOffset(0f);
        
        YAxis yAxis = radarChart.getYAxis();
        // The ring labels are hidden, so the 0 to 100 range here only fixes the scale that the
        // polygons are drawn against.
        yAxis.setLabelCount(3, false);
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(100f);
        yAxis.setDrawLabels(false);

        radarChart.setExtraOffsets(0f,0f,0f,0f);
        RadarData radarData = new RadarData();
        for (int k=0; k < sets.length; k++) {
            radarData.addDataSet(sets[k]);
        }
        radarChart.setData(radarData);

        Legend legend = radarChart.getLegend();
        legend.setEnabled(false);

        // Animates both axes over 1500 ms with ease-in-out.
        radarChart.animateXY(1500, 1500, Easing.EaseInOutQuad);
    }

    @Override
    public void onClick(View view){
        // Each case below passes the mode constant and the new record to the viewer. Skin tone and
        // moisture also pass a popup layout id. Earlier records are never passed.
        int id = view.getId();

        Intent intent;

        intent = new Intent(this, ImageViewerActivity.class);

        switch (id){
            case R.id.skin_texture_layout:
                intent.putExtra("MeasureMode", UnitService.MODE_SKIN_TEXTURE);
                intent.putExtra("NewMeasureData", mMeasureData);
                startActivity(intent);
                break;
            case R.id.pigmentation_layout:
                intent.putExtra("MeasureMode", UnitService.MODE_PIGMENTATION);
                intent.putExtra("NewMeasureData", mMeasureData);
                startActivity(intent);
                break;
            case R.id.porphyrin_layout:
                intent.putExtra("MeasureMode", UnitService.MODE_PORPHYRIN);
                intent.putExtra("NewMeasureData", mMeasureData);
                startActivity(intent);
                break;
            case R.id.pore_layout:
                intent.putExtra("MeasureMode", UnitService.MODE_PORE);
                intent.putExtra("NewMeasureData", mMeasureData);
                startActivity(intent);
                break;
            case R.id.skin_tone_layout:
                intent.putExtra("MeasureMode", UnitService.MODE_SKIN_TONE);
                intent.putExtra("LayoutId", R.layout.brightness_popup);
                intent.putExtra("NewMeasureData", mMeasureData);
                startActivity(intent);
                break;
            case R.id.moisture_layout:
                intent.putExtra("MeasureMode", UnitService.MODE_MOISTURE);
                intent.putExtra("LayoutId", R.layout.popup_moisture);
                intent.putExtra("NewMeasureData", mMeasureData);
                startActivity(intent);
                break;
            // Any other id builds the intent but starts nothing.
            default:
                break;
        }

    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves under the same keys that onCreate reads. The history array is not saved; onCreate
        // loads it again from the database or rebuilds it after recreation.
        super.onSaveInstanceState(outState);
        // 回転時の状態の保存
        outState.putSerializable("NewMeasureData", mMeasureData);
        outState.putSerializable("CustomerInfo", mCustomerInfo);
    }
    
    /**
     * Draws the five scores of the four history slots as grouped bars, with one group per item.
     * The array needs at least four elements.
     */
    void setBarChart(MeasureData[] mds){
        BarChart barChart = (BarChart) findViewById(R.id.barchart);
        barChart.getDescription().setEnabled(false);
        barChart.setClickable(false);
        barChart.setPinchZoom(false);
        // scaling can now only be done on x- and y-axis separately
        barChart.setDrawBarShadow(false);
        barChart.setDrawGridBackground(false);

        // チャート左下の色の凡例
        Legend chartlegend = barChart.getLegend();
        chartlegend.setEnabled(false);

        // 複数の縦棒グラフ
        // X軸に並ぶアイテム
        XAxis xAxis = barChart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(12f);
        final String[] xLabels = new String[]{"Skin Texture", "Moisture", "Pigmentation", "Porphyrin", "Pore" };
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xLabels));

        // Y軸 左側
        YAxis yAxis = barChart.getAxisLeft();
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(100f);
        // The left axis is hidden but still bounded to 0 to 100, so that scale matches the visible
        // right axis.
        yAxis.setEnabled(false);
        
        // Y軸 右側
        YAxis yAxisRight = barChart.getAxisRight();
        yAxisRight.setValueFormatter(new LargeValueFormatter());
        yAxisRight.setDrawGridLines(false);
        yAxisRight.setSpaceTop(12f);
        yAxisRight.setAxisMinimum(0f);
        yAxisRight.setTextSize(12f);
        yAxisRight.setAxisMinimum(0f);
        yAxisRight.setAxisMaximum(100f);

        // グループ数とアイテム数に応じたデータ作成
        ArrayList<BarEntry> yVals0 = new ArrayList<>();
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        ArrayList<BarEntry> yVals2 = new ArrayList<>();
        ArrayList<BarEntry> yVals3 = new ArrayList<>();
        
        // Each pass adds one entry at x=i to every series. The x values are later moved by
        // groupBars.
        for (int i = 0; i < 5; i++) {
        	if (mds[0]!=null){
        		yVals0.add(new BarEntry(i, mds[0].getScore(i)));
        	}else{
        		// An entry of 0 is still added at every x so the four sets stay the same length
        		// and the groups line up.
        		yVals0.add(new BarEntry(i, 0));
        	}
        	if (mds[1]!=null){
        		yVals1.add(new BarEntry(i, mds[1].getScore(i)));
        	}else{
        		yVals1.add(new BarEntry(i, 0));
        	}
        	if (mds[2]!=null){
        		yVals2.add(new BarEntry(i, mds[2].getScore(i)));
        	}else{
        		yVals2.add(new BarEntry(i, 0));
        	}
        	if (mds[3]!=null){
        		yVals3.add(new BarEntry(i, mds[3].getScore(i)));
        	}else{
        		yVals3.add(new BarEntry(i, 0));
        	}
        }

        Resources resource = getResources();
        BarDataSet set0, set1, set2, set3;
        BarData data;

        // create 4 datasets
        set0 = new BarDataSet(yVals0, "Company A");
        // The data-set labels appear only in the legend, which is disabled above.
        set0.setDrawValues(false);
        set0.setColor(resource.getColor(R.color.colorToday));

        set1 = new BarDataSet(yVals1, "Company B");
        set1.setColor(resource.getColor(R.color.colorPrevData1));
        set1.setDrawValues(false);
        
        set2 = new BarDataSet(yVals2, "Company C");
        set2.setColor(resource.getColor(R.color.colorPrevData2));
        set2.setDrawValues(false);

        set3 = new BarDataSet(yVals3, "Company D");
        set3.setColor(resource.getColor(R.color.colorPrevData3));
        set3.setDrawValues(false);
        
        data = new BarData(set0, set1, set2,set3);
        data.setValueFormatter(new LargeValueFormatter());
        barChart.setData(data);

        // specify the width each bar should have
        barChart.getBarData().setBarWidth(0.2f);

        // restrict the x-axis range
        barChart.getXAxis().setAxisMinimum(0);
        // Five groups of width 1.0 starting at 0 end at 5.0, so the axis fits the groups exactly.
        barChart.getXAxis().setAxisMaximum(0 + barChart.getBarData().getGroupWidth(0.2f, 0.0f) * 5);

        // groupBars must run after setData and setBarWidth; it shifts each series so group i spans
        // i to i+1. Centred axis labels then land under each group.
        barChart.groupBars(0, 0.2f, 0.0f);

        // Adds 12 dp of bottom padding, converted to pixels, so the 12-point axis labels have room
        // below the bars.
        barChart.setExtraOffsets(0f,0f,0f,Utils.convertDpToPixel(12));
        barChart.animateY(1500);
    }
}
