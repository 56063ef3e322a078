package sl.rakoto.network_monitoring;

/**
 * Receives connect (also address change) and disconnect reports from the network monitors.
 * Called on the monitors' Timer threads.
 */
public interface ConnectStateListener {

    void onConnect(ConnectInfo connectInfo);

    void onDisconnectChanged(ConnectInfo connectInfo);
}
