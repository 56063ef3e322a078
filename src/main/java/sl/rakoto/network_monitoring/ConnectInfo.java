package sl.rakoto.network_monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one connection type: whether it is connected and the addresses seen on it, the newest
 * last.
 */
public class ConnectInfo {

    public enum ConnectType {mobile, wifi}

    private final ConnectType connectType;
    private boolean connectState = false;
    private final List<String> ipAddresses = new ArrayList<>();
    private final List<String> macAddresses = new ArrayList<>();

    public ConnectInfo(ConnectType connectType) {
        this.connectType = connectType;
    }

    public synchronized void setConnectState(boolean connectState) {
        this.connectState = connectState;
    }

    public synchronized void addIpAddress(String ipAddress) {
        ipAddresses.add(ipAddress);
    }

    public synchronized void addMacAddress(String macAddress) {
        macAddresses.add(macAddress);
    }

    /**
     * The most recently added address, "" before any was added.
     */
    public synchronized String getLastIpAddress() {
        return ipAddresses.isEmpty() ? "" : ipAddresses.get(ipAddresses.size() - 1);
    }
}
