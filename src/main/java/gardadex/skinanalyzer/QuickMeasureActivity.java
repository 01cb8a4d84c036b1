/*
 * Runs the quick skin measurement screen. The UnitService drives the flow and reports progress as
 * handler messages that tick four step indicators. Pressing capture stops the live auto
 * measurement and starts a quick analysis. The captured frame is then shown, and a successful
 * analysis copies its results into newMeasureData and enables the next button. That button stores
 * the data when a customer id is set and opens ResultActivity. Whether step 3 is selected is used
 * as the "capture done" flag: resume, connect and disconnect restart or reset the screen only
 * while it is clear.
 */
package gardadex.skinanalyzer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.Date;

public class QuickMeasureActivity extends BaseActivity  implements View.OnClickListener, Handler.Callback {
    /**
     * Key under which ResultActivity receives the completed MeasureData.
     */
    final static  String  EXTRA_NEW_MEASURE_DATA = "NewMeasureData";

    int layoutId;
    MjpegView mMjpegView;

    CustomerInfo mSelCustomerInfo;
    Handler     mHandler        = new Handler(this);

    MeasureData  newMeasureData;
    boolean      mComMeasure   = false;

    TextView     mDebugView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // service  바인딩
        mUnitConnection = new UnitServiceConnection();

        // A recreated activity restores the customer from its saved state instead of the launching
        // intent.
        if (savedInstanceState != null) {
            // 고객 정보 설정
            mSelCustomerInfo = (CustomerInfo) savedInstanceState.getSerializable("CustomerInfo");
        } else {
            Intent intent = getIntent();

            mSelCustomerInfo = (CustomerInfo) intent.getSerializableExtra( "CustomerInfo" );
        }

        setContentView(R.layout.activity_quick_measure);

        // 데이터 초기화
        newMeasureData = new MeasureData();
        if(mSelCustomerInfo != null)
            newMeasureData.customer_id = mSelCustomerInfo.id;

        mMjpegView =  (MjpegView)findViewById(R.id.scope_view);

        setLayout();
    }


    // onSaveInstanceState
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putSerializable("CustomerInfo", mSelCustomerInfo);
    }


    // 레이아웃 설정
    @Override
    void setLayout(){
        super.setLayout();
        // 버튼 클릭 이벤트
        View button;

        button = findViewById(R.id.next_button);
        button.setOnClickListener(this);
        // Stays disabled until comAnalyzeSkin enables it after a successful analysis.
        button.setEnabled(false);

        button = findViewById(R.id.button2);
        // button2 may be missing from the layout, so it is only wired when found.
        if(button != null)
            button.setOnClickListener(this);


        int[] layoutIds = {
                R.id.step1_layout,
                R.id.step2_layout,
                R.id.step3_layout,
                R.id.step4_layout
        };

        int[] messageIds = {
                R.string.step1_msg,
                R.string.step2_msg,
                R.string.step3_msg,
                R.string.step4_msg
        };


        TextView textView;

        // Each step layout contains a step_icon and a step_text. The icons are numbered 1 to 4, in
        // the same order as the messages.
        for(int i= 0; i < layoutIds.length; i++) {
            View view = findViewById(layoutIds[i]);
            textView = (TextView)view.findViewById(R.id.step_icon);
            textView.setText(String.valueOf(i+1));

            // 메시지 입력
            textView = (TextView)view.findViewById(R.id.step_text);
            textView.setText(messageIds[i]);
        }

    }


    @Override
    public void onClick(View v) {

        Intent intent;
        switch (v.getId()) {
            case R.id.next_button:

                // mComMeasure is set only by comAnalyzeSkin, so the results screen cannot open
                // before an analysis has succeeded.
                if(mComMeasure == false){
                    showMessage(R.string.msg_not_com_measure);
                }else {
                    intent = new Intent(this, ResultActivity.class);

                    newMeasureData.measureDate = new Date();
                    newMeasureData.measure_mode = MeasureData.MEASURE_MODE_QUICK;

                    // 데이터베이스에 측정 데이터 추가
                    if (newMeasureData.customer_id >= 0) {
                        DBManager dbManager = new DBManager(this);
                        dbManager.insertMeasureData(newMeasureData, this);
                    }
                    // ResultActivity로 값 전달
                    intent.putExtras(getIntent());

                    // 새로운 입력 데이터를 전달
                    intent.putExtra(EXTRA_NEW_MEASURE_DATA, newMeasureData);


                    intent.putExtras(getIntent());
                    startActivity(intent);
                    // Finished so that going back from the results does not return to a completed
                    // measurement.
                    finish();
                }
                break;
            case R.id.button2:
                // 촬영 시작 메시지
                mHandler.sendEmptyMessage(UnitService.EVENT_BUTTON_PRESSED);
                break;
            case R.id.scope_view:
                reset();
                // The preview's listener is removed so that further taps cannot restart a
                // measurement already in progress. reset and comAnalyzeSkin set it again.
                mMjpegView.setOnClickListener(null);
                mUnitService.startMeasure((byte) 1);
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        View stepView = findViewById(R.id.step3_layout);
        // A selected step 3 means a frame was already captured. In that case resume keeps the
        // result instead of restarting. While the service is not yet bound, init starts the
        // measurement.
        boolean isSelect =  stepView.findViewById(R.id.step_icon).isSelected();
        if(mUnitService != null && isSelect == false) {
            reset();
            mUnitService.startMeasure((byte) 1);
        }
    }

    @Override
    public void init() {
        // MESSAGE 핸들러 설정
        mUnitService.setHandler(mHandler);

        // Preview 설정
        mUnitService.setMjpegView(mMjpegView);

        // When the unit is not yet connected, EVENT_CONNECT starts the measurement later.
        if(mUnitService.isConnect()){
            mUnitService.startMeasure((byte) 1);
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the restart in onResume, so no measurement runs while the screen is hidden.
        if( mUnitService != null)
            mUnitService.endMeasure();
        super.onPause();
    }

    // 단계 이미지 변환
    void  checkStep(int step, boolean select){
        View stepView = findViewById(step);
        stepView.findViewById(R.id.step_icon).setSelected(select);
        stepView.findViewById(R.id.step_text).setSelected(select);
    }

    // ConnectManager 로 전송된 메시지 처리
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case UnitService.EVENT_STEP:
                // com 피부 분석을 위한 사진 촬영완료

                if(msg.arg1  ==  2){
                    checkStep(R.id.step2_layout, true);
                }
                break;

            case UnitService.EVENT_COM_CAPTURE:
                    checkStep(R.id.step3_layout, true);
                    comCapture();
                break;

            case UnitService.EVENT_FAILED_ANALYZE:
                showMessage(R.string.msg_measure_again);
                break;

            case UnitService.EVENT_START_MEASURE:
                // Spray 측정 완료 결과 전송
                mUnitService.startAutoMeasure();
                // Reattaches the preview, because it is cleared on disconnect.
                mUnitService.setMjpegView(mMjpegView);
                break;

            case UnitService.EVENT_BUTTON_PRESSED:
                // capture 버턴 중복 처리 잠금
               if(mUnitService.isMjpegViewNull())
                    break;

                mUnitService.stopAutoMeasure();

                checkStep(R.id.step1_layout, true);

                mUnitService.startAnalyzeSkin(UnitService.MODE_QUICK, newMeasureData);

                break;

            case UnitService.EVENT_SUCCEED_ANALYZE:
             comAnalyzeSkin( (MeasureData) msg.obj);
            break;

            case UnitService.EVENT_DISCONNECT:
                // 연결 끊김
                mUnitService.setMjpegView(null);
                View step3layout = findViewById(R.id.step3_layout);
                boolean isSelect =  step3layout.findViewById(R.id.step_icon).isSelected();
                // After a capture the captured frame and completed steps stay on screen through a
                // disconnect.
                if(isSelect == false)
                    reset();

                showMessage(R.string.msg_disconnect);
                break;

            case UnitService.EVENT_CONNECT:
                // 연결됨

                View sview = findViewById(R.id.step3_layout);
                boolean selected = sview.findViewById(R.id.step_icon).isSelected();
                if(selected == false) {
                    mUnitService.startMeasure((byte) 1);
                    reset();
                }
                showMessage(R.string.msg_connect);

                break;
            case UnitService.EVENT_AUTO_MEASURE:
                // 디버그 메시지 출력
                 if(mDebugView != null  && msg.obj != null){
                    mDebugView.setText((String)msg.obj);
                 }
                break;
        }
        // Returning false lets the Handler process the message after this callback, but the
        // Handler created here adds no handling of its own.
        return false;
    }

    void comCapture(){
        //1. Bitmap Set
        Bitmap[]  bitmaps = new Bitmap[1];
        // Decodes the frame the service kept from the capture. If decoding fails the view keeps
        // its current image.
        byte[] data = mUnitService.m30NormalBuffer;
        Bitmap bitmap =  BitmapFactory.decodeByteArray(data, 0, data.length);
        if(bitmap != null) {
            bitmaps[0] = bitmap;
            mMjpegView.setImage(bitmaps, true);
        }
    }

    void comAnalyzeSkin(MeasureData measureData){
        newMeasureData.copyMeasureData(measureData);


        checkStep(R.id.step4_layout, true);
        findViewById(R.id.next_button).setEnabled(true);
        // Tapping the preview after a successful analysis restarts the measurement through the
        // scope_view case of onClick.
        mMjpegView.setOnClickListener(this);
        mComMeasure = true;
    }


    void reset(){
        // The view is cleared only when disconnected. While connected, the next live frame
        // replaces the old image.
        if(!mUnitService.isConnect())
            mMjpegView.drawBlack();
        mMjpegView.setOnClickListener(this);
        checkStep(R.id.step1_layout, false);
        checkStep(R.id.step2_layout, false);
        checkStep(R.id.step3_layout, false);
        checkStep(R.id.step4_layout, false);
        findViewById(R.id.next_button).setEnabled(false);
    }

    class PredictTask extends AsyncTask<ByteBuffer,
            Void, Float> {

        @Override
        protected Float doInBackground(ByteBuffer... byteBuffers) {
            // Needs three non-null buffers, otherwise it returns null without reading them.
            if (byteBuffers == null || byteBuffers.length < 3 ||
                    byteBuffers[0] == null ||
                    byteBuffers[1] == null ||
                    byteBuffers[2] == null)
                return null;

            byte[] rgbResult = byteBuffers[0].array();
            byte[] sResult   = byteBuffers[1].array();
            byte[] lResult   = byteBuffers[2].array();

            return null;
        }

        @Override
        protected void onPostExecute(Float aFloat) {
            super.onPostExecute(aFloat);
        }
    }

}
