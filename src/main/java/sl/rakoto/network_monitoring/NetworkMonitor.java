package sl.rakoto.network_monitoring;

import android.content.Context;

import sl.rakoto.network_monitoring.mobile.MobileConnectState;
import sl.rakoto.network_monitoring.wifi.WifiConnectState;

/**
 * Watches WIFI and MOBILE together and reports both to one listener. setNetworkListener must come
 * before startNetworkMonitoring; once stopped, an instance cannot be started again (the monitors'
 * Timers are cancelled), so a new NetworkMonitor is needed.
 */
public class NetworkMonitor {

    private final WifiConnectState wifiConnectState;
    private final MobileConnectState mobileConnectState;

    public NetworkMonitor(Context context) {
        wifiConnectState = new WifiConnectState(context);
        mobileConnectState = new MobileConnectState(context);
    }

    /**
     * delay and period (ms) are the polling schedule of both monitors.
     */
    public void setNetworkListener(ConnectStateListener connectStateListener, long delay, long period) {
        wifiConnectState.setWifiConnectListener(connectStateListener, delay, period);
        mobileConnectState.setMobileConnectListener(connectStateListener, delay, period);
    }

    public void startNetworkMonitoring() {
        wifiConnectState.startWifiMonitoring();
        mobileConnectState.startMobileMonitoring();
    }

    public void stopNetworkMonitoring() {
        wifiConnectState.stopWifiMonitoring();
        mobileConnectState.stopMobileMonitoring();
    }
}
