/*
 * Keeps Wi-Fi switched on and steers the device to the access point named in the shared settings
 * object BaseActivity.settingValue. When Wi-Fi is reported disabled it is turned back on, whatever
 * the settings hold. After a scan, if the current SSID differs from the configured name, the saved
 * network with that exact SSID is enabled with a connection attempt. Network state changes are
 * read, but they change nothing.
 */
package gardadex.skinanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private final String TAG = "NetworkChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Handled before the access point check, so Wi-Fi is re-enabled even when no access point
        // name is configured.
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            // 와이파이가 꺼지면 다시 켠다
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled() == false)
                    wifiManager.setWifiEnabled(true);
            }

//
// WifiManager.WIFI_STATE_DISABLED = 1
// WifiManager.WIFI_STATE_DISABLING = 0
// WifiManager.WIFI_STATE_ENABLED = 3
// WifiManager.WIFI_STATE_ENABLING = 2
// WifiManager.WIFI_STATE_UNKNOWN = 4
//
            return;
        }


        String apName = BaseActivity.settingValue.mApName;
        // With no access point configured, scan and network state broadcasts are ignored.
        if (apName == null || apName.isEmpty())
            return;

        // 설정된 AP에 연결되어 있지 않으면 저장된 네트워크 중 같은 SSID로 연결
        if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Exact string equality with the SSID the system reports, so mApName must be stored in
            // the same form, including any quotes the platform adds.
            if (!apName.equals(wifiManager.getConnectionInfo().getSSID())) {
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    WifiConfiguration wifiConfiguration = list.get(i);
                    if( wifiConfiguration.SSID != null && wifiConfiguration.SSID.equals(apName)) {
                        // Only the first saved network with a matching SSID is used. Passing true
                        // asks the system to try connecting to it now.
                        wifiManager.enableNetwork(list.get(i).networkId, true);
                        return;
                    }
                }
            }
            return;
        }


        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null)
                return;

            NetworkInfo.State state = networkInfo.getState();

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String wifiSSID = wifiManager.getConnectionInfo().getSSID();

            if( state == NetworkInfo.State.CONNECTED && apName.equals(wifiSSID)){


            }else if( state == NetworkInfo.State.DISCONNECTED){

            }
            }
        }
}
