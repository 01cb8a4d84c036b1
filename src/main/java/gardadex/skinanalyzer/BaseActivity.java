/*
 * Base screen for the app's activities: it shows the action bar up arrow and finishes when it is
 * tapped, and it ties each screen to UnitService across the pause/resume cycle. onResume starts
 * the service if it is not already running and, when mUnitConnection has been set, binds to it.
 * Once the binding connects, the service gets this activity's handler and init() runs, so code
 * that needs mUnitService belongs in an overriding init. onPause reverses this: it clears the
 * handler and view on the service, stops its LED, battery check, auto measure and skin analysis,
 * then unbinds. Messages the service sends arrive through mHandler at handleMessage.
 */
package gardadex.skinanalyzer;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

public class BaseActivity extends AppCompatActivity implements Handler.Callback{

    static SettingValue settingValue;

    AlertDialog okDlg;
    AlertDialog yesNoDlg;
    AlertDialog backDlg;
    AlertDialog homeDlg;

    final String ACTION_HOME = "HOME";
    final String ACTION_CUSTOMER_LIST = "CUTOMER_LIST";

    /**
     * Created in the constructor with this activity as its callback, so every message sent to it
     * is passed to handleMessage on the thread that built the activity.
     */
    Handler mHandler;


    UnitService mUnitService;
    /**
     * Stays null unless assigned elsewhere; while it is null, onResume does not bind and onPause
     * neither touches the service nor unbinds.
     */
    UnitServiceConnection mUnitConnection;

    /**
     * Called from onServiceConnected after mUnitService has been set and given the handler; it
     * does nothing here.
     */
    public void init(){
    }
    public BaseActivity() {
        mHandler = new Handler(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(!isUnitServiceRunning(UnitService.class)){
            Log.i("packet","start service");
            // Starting the service, not only binding to it, keeps it running after unbindService
            // in onPause.
            startService( new Intent(getBaseContext(), UnitService.class));
        }
        if(mUnitConnection != null) {
            bindService(new Intent(this, UnitService.class), mUnitConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mUnitConnection != null) {
            // mUnitService is null if the binding never connected or was lost; otherwise the
            // handler and view given to it are cleared before unbinding.
            if (mUnitService != null) {
                mUnitService.setHandler(null);
                mUnitService.setMjpegView(null);
                mUnitService.offLed();
                mUnitService.stopBatteryCheck();
                mUnitService.stopAutoMeasure();
                mUnitService.stopAnalyzeSkin();
            }
            unbindService(mUnitConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }

    void setLayout(){
        View view;
        view = findViewById(R.id.close_button);
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
    void  showMessage( String msg, DialogInterface.OnClickListener listener){

    }
    /**
     * One non-cancelable OK dialog is built on first use and then reused; each call only swaps its
     * message, and OK simply closes it.
     */
    void showMessage(int resourceId){
        if( okDlg == null ){
            AlertDialog.Builder builder;
            builder =  new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            okDlg = builder.create();
        }
        okDlg.setMessage(getResources().getString(resourceId));
        okDlg.show();
    }
    void showMessage(int resourceId, DialogInterface.OnClickListener listener){
        String msg = getResources().getString(resourceId);
        showMessage( msg, listener );
    }

    void moveHome(){
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity, and SINGLE_TOP hands
        // the intent to that instance instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    void showHomeMessage(){

    }
    void showBackMessage(int resId){

    }


    @Override
    protected void onDestroy() {
        // Cancelling open dialogs here keeps them from outliving the activity's window.
        if( homeDlg != null ){
            homeDlg.cancel();
        }
        if( okDlg != null ){
            okDlg.cancel();
        }
        if( yesNoDlg != null ){
            yesNoDlg.cancel();
        }

        super.onDestroy();
    }

    public boolean isUnitServiceRunning(Class<?> cls ){
        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Matches each running service on the device by fully qualified class name;
        // Integer.MAX_VALUE removes the limit on how many services are listed.
        for( ActivityManager.RunningServiceInfo info: manager.getRunningServices(Integer.MAX_VALUE)){
            if(cls.getName().equals(info.service.getClassName())){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    class UnitServiceConnection implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only for a binder handed out by UnitService, which is the service
            // onResume binds to.
            mUnitService = ((UnitService.UnitServiceBinder)service).getService();
            if(mUnitService != null) {
                mUnitService.setHandler(mHandler);
                init();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUnitService = null;
        }
    }
}
