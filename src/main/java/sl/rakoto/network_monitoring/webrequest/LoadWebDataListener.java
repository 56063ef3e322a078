/*
 * Results of DataFromWeb.callData: the parsed body, or a failure signal.
 */
package sl.rakoto.network_monitoring.webrequest;

public interface LoadWebDataListener {

    void onLoad(InternetData internetData);

    void onError();

}
