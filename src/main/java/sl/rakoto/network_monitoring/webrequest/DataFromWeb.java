/*
 * Builds a Retrofit client with Gson conversion, issues the geo.json lookup asynchronously, and
 * passes the result to a LoadWebDataListener. The constructor stores the InternetWork proxy in a
 * static field, so getInternetWork returns null until one instance exists, and each new instance
 * replaces it.
 */
package sl.rakoto.network_monitoring.webrequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DataFromWeb {

    private  Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(" https://api.2ip.ua/")
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    public static InternetWork internetWork;

    /**
     * Never assigned here; results go straight to the listener.
     */
    private InternetData internetData;

    private LoadWebDataListener loadWebDataListener;

    public DataFromWeb(){
        internetWork = retrofit.create(InternetWork.class);
    }

    public static InternetWork getInternetWork(){
        return internetWork;
    }

    public void callData(){

        // The listener is read when the response arrives, so it can be set after callData as long
        // as this happens before the reply comes back.
        getInternetWork().getInternetData("").enqueue(new Callback<InternetData>() {
            @Override
            public void onResponse(Call<InternetData> call, Response<InternetData> response) {

                // onResponse also runs for non-2xx HTTP statuses, where body() is null, so onLoad
                // can receive null.
                if(loadWebDataListener != null)
                loadWebDataListener.onLoad(response.body());
            }

            @Override
            public void onFailure(Call<InternetData> call, Throwable t) {

                // Reached on transport or conversion errors.
                if(loadWebDataListener != null)
                loadWebDataListener.onError();
            }
        });
    }

    public void setLoadWebDataListener(LoadWebDataListener loadWebDataListener) {
        this.loadWebDataListener = loadWebDataListener;
    }
}
