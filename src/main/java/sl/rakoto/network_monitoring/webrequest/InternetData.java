package sl.rakoto.network_monitoring.webrequest;

/**
 * The geo reply for an address (GET geo.json), filled by Gson in DataFromWeb. No caller reads a
 * field of it.
 */
public class InternetData {
}
