/*
 * Retrofit endpoint: GET geo.json, passing ipAddress as the ip query parameter.
 */
package sl.rakoto.network_monitoring.webrequest;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface InternetWork {

    @GET("geo.json")
    Call<InternetData> getInternetData(@Query("ip") String ipAddress);

}
