/*
 * Main screen that opens the customer list or scope screens, starts UnitService once per process
 * run and shows the unit's Wi-Fi link and battery state. onCreate decodes two five-icon sets,
 * starts the service and asks for storage permission before making the app directories. init hooks
 * the service to mHandler and either sends an "#E" battery query or shows the disconnected icon.
 * handleMessage then sends the query on connect, switches to the X icon on disconnect and picks an
 * icon from each battery reply; mCurBatteryIndex links these paths.
 */
package gardadex.skinanalyzer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import gardadex.tsimgproc.TSImgProc;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult, so
     * results for any other code are ignored.
     */
    private final int REQUEST_PERMISSIONS = 0x10;

    /**
     * Static, so it outlives a single activity instance; onCreate starts the service and makes
     * directories only while it is false, and onBackPressed clears it.
     */
    static boolean RUNNING = false;

    ImageView mBatteryImageView;
    /**
     * Indexes 0 to 3 are battery levels and 4 is USB; mBatteryImagesX holds the matching X
     * variants at the same indexes, so an index valid in one array is valid in the other.
     */
    Bitmap[] mBatteryImages;
    Bitmap[] mBatteryImagesX;
    CheckBox mWifiCheck;
    /**
     * Index of the icon currently shown from mBatteryImages, or -1 when none is known.
     */
    int mCurBatteryIndex = -1;

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.start_button:
                startActivity(new Intent(this, CustomerListActivity.class));
                break;
            case R.id.scope_button:
                startActivity(new Intent(this, ScopeActivity.class));
                break;
        }
    }

    @Override
    public void init()
    {
        // The handler is set before the check starts so service events reach handleMessage.
        mUnitService.setHandler(mHandler);
        mUnitService.startBatteryCheck();
        if(mUnitService.isConnect()) {
            Packet packet = new Packet(0, "#E\r\n".getBytes(), UnitService.EVENT_BATTERY_CHECK);
            mUnitService.writePacket(packet);
        } else {
            mWifiCheck.setChecked(false);
            // The bounds test skips -1, so if no level was ever shown the view keeps its current
            // image.
            if(mCurBatteryIndex >= 0 && mCurBatteryIndex < mBatteryImagesX.length) {
                mBatteryImageView.setImageBitmap(mBatteryImagesX[mCurBatteryIndex]);
            }
            mCurBatteryIndex = -1;
        }
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mUnitConnection = new UnitServiceConnection();

        // Settings are loaded from storage only once; an existing instance is reused.
        if(settingValue == null) {
            settingValue = new SettingValue();
            settingValue.getSettingValue(this);
        }

        // init layout
        View startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(this);
        View scopeButton = findViewById(R.id.scope_button);
        scopeButton.setOnClickListener(this);

        mBatteryImageView = (ImageView)findViewById(R.id.battery_image_view);
        mBatteryImages = new Bitmap[5];
        mBatteryImages[0] = BitmapFactory.decodeResource(getResources(), R.drawable.battery_0);
        mBatteryImages[1] = BitmapFactory.decodeResource(getResources(), R.drawable.battery_1);
        mBatteryImages[2] = BitmapFactory.decodeResource(getResources(), R.drawable.battery_2);
        mBatteryImages[3] = BitmapFactory.decodeResource(getResources(), R.drawable.battery_3);
        mBatteryImages[4] = BitmapFactory.decodeResource(getResources(), R.drawable.usb);

        mBatteryImagesX = new Bitmap[5];
        mBatteryImagesX[0] = BitmapFactory.decodeResource(getResources(), R.drawable.battery_0_x);
        mBatteryImagesX[1] = BitmapFactory.decodeResource(getResources(), R.drawable.battery_1_x);
        mBatteryImagesX[2] = BitmapFactory.decodeResource(getResources(), R.drawable.battery_2_x);
        mBatteryImagesX[3] = BitmapFactory.decodeResource(getResources(), R.drawable.battery_3_x);
        mBatteryImagesX[4] = BitmapFactory.decodeResource(getResources(), R.drawable.usb_x);

        mWifiCheck = (CheckBox)findViewById(R.id.wifi_check);

        // If permission is already held the directories are made now; otherwise makeFiles waits
        // for onRequestPermissionsResult.
        if(!MainActivity.RUNNING) {
            startService(new Intent(getBaseContext(), UnitService.class));
            if(checkPermission()) {
                makeFiles();
            }
        }

        // Set even while a permission request is pending, so a recreated activity neither restarts
        // the service nor prompts again.
        RUNNING = true;

        new TSImgProc();
    }

    @Override
    public void onBackPressed()
    {
        // Cleared before stopping the service so the next launch starts it afresh.
        RUNNING = false;
        stopService(new Intent(getBaseContext(), UnitService.class));
        finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        WifiManager wimanager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Runs on every resume, so Wi-Fi switched off while the screen was hidden is turned back
        // on.
        if(!wimanager.isWifiEnabled()) {
            wimanager.setWifiEnabled(true);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Returns true when nothing must be requested (below Android M, or write access already
     * granted) and false after firing the request, telling the caller to defer makeFiles.
     */
    boolean checkPermission()
    {
        boolean ret = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionList.size() > 0) {
                String[] permissions = permissionList.toArray(new String[0]);
                requestPermissions(permissions, REQUEST_PERMISSIONS);
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        if(requestCode != REQUEST_PERMISSIONS)
            return;

        // Only the first result is read, matching the single permission asked; a denial or an
        // empty array, as from a cancelled dialog, closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            makeFiles();
        } else {
            finish();
        }
        
    }
    
    @Override
    public boolean handleMessage(Message message)
    {
        // Stays false in every case.
        boolean ret = false;
        switch(message.what) {
            case UnitService.EVENT_CONNECT:
                if(mUnitService != null && mUnitService.isConnect()) {
                    Packet packet = new Packet(0, "#E\r\n".getBytes(), UnitService.EVENT_BATTERY_CHECK);
                    mUnitService.writePacket(packet);
                }
                break;
            case UnitService.EVENT_DISCONNECT:
                mWifiCheck.setChecked(false);
                if(mCurBatteryIndex >= 0 && mCurBatteryIndex < mBatteryImagesX.length) {
                    mBatteryImageView.setImageBitmap(mBatteryImagesX[mCurBatteryIndex]);
                }
                // -1 marks the level as unknown, so the next EVENT_BATTERY_CHECK message always
                // redraws the icon.
                mCurBatteryIndex = -1;
                break;
            // EVENT_BATTERY_CHECK is the code put on the "#E" packets. Byte 2 of the payload picks
            // the battery image, and 4 picks the USB image.
            case UnitService.EVENT_BATTERY_CHECK:
                // Any battery reply proves the link is up, so the box is ticked.
                if(!mWifiCheck.isChecked())
                    mWifiCheck.setChecked(true);

                byte[] data = (byte[])message.obj;
                // Needs a payload of at least three bytes. A value outside 0 to 4 changes nothing;
                // e.g. 4 shows the USB icon and stores 4, and a second 4 is skipped with no
                // redraw.
                int battery_page = data[2];
                if(battery_page != mCurBatteryIndex) {
                    if(battery_page >= 0 && battery_page < mBatteryImages.length) {
                        mBatteryImageView.setImageBitmap(mBatteryImages[battery_page]);
                        mCurBatteryIndex = battery_page;
                    }
                }
                break;
        }
        return ret;
    }

    /**
     * Each mkdir creates only the last path element, so the app directory is made first in case
     * the others sit inside it; directories that already exist are left alone.
     */
    void makeFiles()
    {
        {
            String dirString = SettingValue.getAppDir();
            File dirs = new File(dirString);
            if (!dirs.exists()) {
                dirs.mkdir();
            }
        }

        {
            String dirString = SettingValue.getImageDir();
            File dirs = new File(dirString);
            if (!dirs.exists()) {
                dirs.mkdir();
            }
        }

        {
            String dirString = SettingValue.getImageTempDir();
            File dirs = new File(dirString);
            if (!dirs.exists()) {
                dirs.mkdir();
            }
        }

        {
            String dirString = SettingValue.getCaptureImageDir();
            File dirs = new File(dirString);
            if (!dirs.exists()) {
                dirs.mkdir();
            }
        }
    }
}
