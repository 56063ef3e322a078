package sl.rakoto.network_monitoring.webrequest;

/**
 * The geo reply for an address (GET geo.json), filled by Gson in DataFromWeb. Field names are the
 * reply's JSON keys.
 */
public class InternetData {

    public String ip;
    public String country;
    public String country_code;
    public String region;
    public String city;
    public String latitude;
    public String longitude;
    public String time_zone;
}
