/*
 * Shows the unit's live picture in an MjpegView. onCreate sets the layout and the service
 * connection. init hands the bound UnitService this activity's handler and view, and starts
 * measuring with argument 1 when the unit is already connected. handleMessage starts it on a later
 * EVENT_CONNECT, and onPause ends it.
 */
package gardadex.skinanalyzer;

import android.os.Bundle;
import android.os.Message;

/**
 * Shows the unit's live picture.
 */
public class ScopeActivity extends BaseActivity {
    MjpegView mMjpegView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scope);

        mUnitConnection = new UnitServiceConnection();
        mMjpegView = (MjpegView)findViewById(R.id.scope_view);

        setLayout();
    }

    @Override
    public void init() {
        mUnitService.setHandler(mHandler);
        mUnitService.setMjpegView(mMjpegView);
        // When the unit is not yet connected, EVENT_CONNECT lights it later.
        if(mUnitService.isConnect()) {
            mUnitService.startMeasure((byte) 1);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(msg.what == UnitService.EVENT_CONNECT && mUnitService != null) {
            mUnitService.startMeasure((byte) 1);
        }
        return false;
    }

    @Override
    protected void onPause() {
        // The null check covers a pause that comes before the service has been set on this
        // activity.
        if(mUnitService != null)
            mUnitService.endMeasure();
        super.onPause();
    }
}
