/*
 * Polls the active network through ConnectivityManager on a java.util.Timer and turns changes
 * involving the MOBILE type into onConnect or onDisconnectChanged calls. Each tick compares the
 * active type name with the one recorded on the previous tick, and a flag records whether a
 * connect was already reported, so the listener hears each change once rather than every period.
 * Call setMobileConnectListener before startMobileMonitoring, because the delay and period are
 * read when the task is scheduled. One ConnectInfo is updated in place and handed to the listener
 * on the Timer's thread.
 */
package sl.rakoto.network_monitoring.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import sl.rakoto.network_monitoring.ConnectInfo;
import sl.rakoto.network_monitoring.ConnectStateListener;

public class MobileConnectState {

    /**
     * Compared with NetworkInfo.getTypeName() to decide whether the active network is the mobile
     * one.
     */
    private final String mobileConnectName = "MOBILE";
    private Timer mobileMonitorTimer = new Timer();
    private ConnectStateListener mobileStateListener;
    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;
    private long mobileListenerDelay = 0;
    private long mobileListenerPeriod = 500;
    /**
     * Type name of the active network on the previous tick, or "none" when there was no active
     * network.
     */
    private String previesConnectionName = "none";
    /**
     * True once onConnect was sent for the current run of the same type; reset when the type
     * changes or a disconnect is sent.
     */
    private boolean isPreviesConnect = false;
    private Context context;
    private ConnectInfo mobileConnectInfo;

    public MobileConnectState(Context context){
        this.context = context;
        mobileConnectInfo = new ConnectInfo(ConnectInfo.ConnectType.mobile);
        initConnectivityManager();
    }


    public void startMobileMonitoring(){

        mobileRepeatingMonitor();
    }

    public void stopMobileMonitoring(){

        // A cancelled Timer rejects new tasks, so startMobileMonitoring cannot be called again on
        // this instance afterwards.
        mobileMonitorTimer.cancel();

    }

    public void setMobileConnectListener(ConnectStateListener connectListener,long delay,long period){

        // Timer.schedule throws on a negative delay or a non-positive period, so bad values are
        // replaced here: a delay of -5 becomes 0 and a period of 0 becomes 500 ms.
        if(delay < 0)
            mobileListenerDelay = 0;
        else
            mobileListenerDelay = delay;

        if(period <= 0)
            mobileListenerPeriod = 500;
        else
            mobileListenerPeriod = period;

        mobileStateListener = connectListener;
    }

    private void mobileRepeatingMonitor(){
        mobileMonitorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateNetworkInfo();

                // With no active network, a MOBILE that was the last network seen is reported
                // lost.
                if (networkInfo == null) {
                    if (previesConnectionName.equals(mobileConnectName))
                        mobileDisconnectMonitor(networkInfo);
                    previesConnectionName = "none";
                    return;
                }

                // A type change clears the flag so a later return to MOBILE is reported again.
                if (!previesConnectionName.equals(networkInfo.getTypeName()))
                    isPreviesConnect = false;

                // The flag makes this fire once per connection: the first connected MOBILE tick
                // reports, and later ticks with the same type are skipped.
                if (!isPreviesConnect && isConnect() && networkInfo.getTypeName().equals(
                        mobileConnectName))
                    mobileConnectMonitor(networkInfo);


                // Example: the previous tick was MOBILE with the flag set, and now the type is
                // WIFI; the second clause matches and a disconnect is sent. This cannot fire in
                // the same tick as the connect branch, which needs MOBILE to be connected.
                if ((isPreviesConnect && !isConnect() && previesConnectionName
                        .equals(mobileConnectName)) || (previesConnectionName.equals(
                        mobileConnectName) && !networkInfo.getTypeName().equals(
                        mobileConnectName)))
                    mobileDisconnectMonitor(networkInfo);

                previesConnectionName = networkInfo.getTypeName();
            }
        },mobileListenerDelay,mobileListenerPeriod);

    }

    private void mobileConnectMonitor(NetworkInfo networkInfo){
        // The caller already checked isConnect(), so this passes true and fills in the addresses.
        updateMobileConnectInfo(networkInfo.isConnected());

        if(mobileStateListener != null)
            mobileStateListener.onConnect(getMobileConnectInfo());

        isPreviesConnect = true;
    }

    private void mobileDisconnectMonitor(NetworkInfo networkInfo){
        updateMobileConnectInfo(false);

        if(mobileStateListener != null)
            mobileStateListener.onDisconnectChanged(getMobileConnectInfo());

        isPreviesConnect = false;
    }

    private String getMobileIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkinterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkinterface
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Current IP", ex.toString());
        }
        return "0.0.0.0";
    }

    /**
     * On false only the state changes, and the stored addresses are left as they were.
     */
    public void updateMobileConnectInfo(boolean connectState){
        mobileConnectInfo.setConnectState(connectState);

        if(connectState){
            mobileConnectInfo.addIpAddress(getMobileIpAddress());
            // No hardware address is read for mobile, so a fixed "none" is stored.
            mobileConnectInfo.addMacAddress("none");
        }
    }

    public ConnectInfo getMobileConnectInfo(){
        return mobileConnectInfo;
    }


    private void initConnectivityManager(){
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void updateNetworkInfo(){
        // getActiveNetworkInfo returns null when there is no default network, which run() handles
        // first.
        networkInfo = connectivityManager.getActiveNetworkInfo();
    }

    private boolean isConnect(){
        return networkInfo != null && networkInfo.isConnected();
    }


}
