/*
 * Works like the mobile monitor, polling the active network on a Timer for the WIFI type. It also
 * tracks the Wi-Fi IP address from WifiManager, so an address change while Wi-Fi is active is
 * reported again through onConnect. Each tick reads the network and the address and runs an
 * if/else-if chain that sends at most one callback. It then records the type and address for the
 * next comparison. The shared ConnectInfo receives the wlan0 MAC address and the formatted IP on
 * every connect.
 */
package sl.rakoto.network_monitoring.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sl.rakoto.network_monitoring.ConnectInfo;
import sl.rakoto.network_monitoring.ConnectStateListener;

public class WifiConnectState {

    private final String wifiConnectName = "WIFI";
    private WifiManager wifiManager;
    private Timer wifiMonitorTimer = new Timer();
    private ConnectStateListener wifiStateListener;
    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;
    private long wifiListenerDelay = 0;
    private long wifiListenerPeriod = 500;
    private String previesConnectionName = "none";
    private boolean isPreviesConnect = false;
    /**
     * Wi-Fi address from the previous tick, used to detect address changes.
     */
    private String previesConnectIp = "";
    private Context context;
    private ConnectInfo wifiConnectInfo;



    public WifiConnectState(Context context){
        this.context = context;
        initWifiManager();
        initConnectyvityManager();
        wifiConnectInfo = new ConnectInfo(ConnectInfo.ConnectType.wifi);
    }

    public void startWifiMonitoring(){
        wifiRepeatMonitor();

    }

    public void stopWifiMonitoring(){
        // After cancel the Timer accepts no new tasks, so monitoring cannot restart on this
        // instance.
        wifiMonitorTimer.cancel();
    }

    public void setWifiConnectListener(ConnectStateListener connectStateListener,long delay,long period){

        // Timer.schedule rejects a negative delay or a non-positive period, so bad values fall
        // back to 0 and 500 ms.
        if(delay < 0)
            wifiListenerDelay = 0;
        else
            wifiListenerDelay = delay;

        if(period <= 0)
            wifiListenerPeriod = 500;
        else
            wifiListenerPeriod = period;

        wifiStateListener = connectStateListener;
    }

    private void wifiRepeatMonitor(){
         wifiMonitorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateNetworkInfo();

                // With no active network, a Wi-Fi that was the last network seen is reported lost.
                if(networkInfo == null) {
                    if(previesConnectionName.equals(wifiConnectName))
                        wifiDisconnectMonitor(networkInfo);
                    previesConnectionName = "none";
                    return;
                }

                // Read on every tick, whatever the active type, so previesConnectIp always holds
                // the latest value.
                String ipAddress = getWifiGateIp();

                if(!previesConnectionName.equals(networkInfo.getTypeName()))
                    isPreviesConnect = false;



                if(!isPreviesConnect && isConnect() && networkInfo.getTypeName().equals(wifiConnectName)){

                    wifiConnectMonitor(networkInfo);
                }

                else if(!previesConnectIp.equals(ipAddress) && networkInfo.getTypeName().equals(wifiConnectName)){
                    // An address change while WIFI is the active type is reported as onConnect.
                    wifiConnectMonitor(networkInfo);
                }

                // Disconnect is reported when WIFI was the previous type and either it stopped
                // being connected or the active type moved away from it.
                else if(previesConnectionName.equals(wifiConnectName)
                && ((isPreviesConnect && !isConnect()) || !networkInfo.getTypeName().equals(wifiConnectName))) {
                    wifiDisconnectMonitor(networkInfo);
                }

                previesConnectionName = networkInfo.getTypeName();
                // Recorded even when no callback fired, so the next tick compares against this
                // tick's address.
                previesConnectIp = ipAddress;


            }
        },wifiListenerDelay,wifiListenerPeriod);


    }

    private void wifiConnectMonitor(NetworkInfo networkInfo){
        // The state comes from the NetworkInfo, so the address-change branch can store false here.
        updateWifiConnectInfo(networkInfo.isConnected());


        if(wifiStateListener != null)
            wifiStateListener.onConnect(getWifiConnectInfo());

        isPreviesConnect = true;
    }

    private void wifiDisconnectMonitor(NetworkInfo networkInfo){
        updateWifiConnectInfo(false);

        if(wifiStateListener != null)
            wifiStateListener.onDisconnectChanged(getWifiConnectInfo());

        isPreviesConnect = false;
    }

    public String getWifiGateIp(){

        // WifiManager returns the IPv4 address as an int, and Formatter turns it into dotted text.
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo()
                .getIpAddress());
    }

    public String getWifiMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is considered, compared case-insensitively.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // An interface with no readable hardware address yields an empty string, not the
                // fallback.
                if (macBytes == null) return "";


                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits plus a colon, so six bytes give
                    // 18 characters before the trailing colon is removed below.
                    macAddress.append(String.format("%02X:",b));
                }

                if (macAddress.length() > 0) {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                return macAddress.toString();
            }
        } catch (Exception ex) {
        }
        // Fallback when no wlan0 interface could be read
        return "02:00:00:00:00:00";
    }

    /**
     * The MAC address and then the IP are added only on connect, and a disconnect only changes the
     * state.
     */
    public void updateWifiConnectInfo(boolean connectState) {
        wifiConnectInfo.setConnectState(connectState);

        if (connectState){
            wifiConnectInfo.addMacAddress(getWifiMacAddress());
            wifiConnectInfo.addIpAddress(getWifiGateIp());
        }
    }

    public ConnectInfo getWifiConnectInfo(){
        return wifiConnectInfo;
    }

    private void initWifiManager(){
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private void initConnectyvityManager(){
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void updateNetworkInfo(){
        // A null result means there is no default network, which run() checks before anything
        // else.
        networkInfo = connectivityManager.getActiveNetworkInfo();
    }

    private boolean isConnect(){
        return networkInfo != null && networkInfo.isConnected();
    }
}
