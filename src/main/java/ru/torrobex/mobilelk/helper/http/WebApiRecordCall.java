/*
 * Fetches the recording of one call-history entry from the web API on a background thread and
 * hands the returned data string to the CallHistoryDetaly screen. getRecord stores the screen and
 * call ID in fields and starts OperationGetRecord. Its doInBackground loads settings,
 * authenticates with WebApiAuth to get the user ID, then calls makeHttpRequestRecord, which builds
 * the URL from host, user ID and call ID. onPostExecute runs on the UI thread and passes any
 * non-null result to the screen.
 */
package ru.torrobex.mobilelk.helper.http;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.Activity.CallHistoryDetaly;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.data.AppSettings;

public class WebApiRecordCall {

    private final static String LOG_TAG = "WebApiRecordCall";
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Pulls the charset token from a Content-Type header, e.g. "application/json;
     * charset=windows-1251" gives "windows-1251"; matches() must cover the whole header, hence the
     * leading and trailing ".*".
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile(".*charset=([a-zA-Z0-9-]+).*");
    private static final int READ_TIMEOUT = 10000;  // 10 sec
    private static final int CONNECT_TIMEOUT = 10000;  // 10 sec

    private AppSettings appSettings;
    private CallHistoryDetaly callHistoryDetaly;
    /**
     * Empty means not loaded yet; the first request fills it from settings and later requests on
     * this instance reuse it.
     */
    private String host = "";
    private String callID;
    private String callDataRecord;
    private String cookiePBX;
    private String userID;

    /**
     * A call ID of "0" or "" starts no task, so the screen receives nothing; a null call ID throws
     * at equals. Each call overwrites the screen and call ID fields that the task reads later.
     */
    public void getRecord(CallHistoryDetaly callHistoryDetaly, String callID){

        if(!callID.equals("0")){
            if(!callID.isEmpty()) {
                this.callHistoryDetaly = callHistoryDetaly;
                this.callID = callID;
                OperationGetRecord operation = new OperationGetRecord();
                operation.execute();
            }
        }
    }

    /**
     * Needs appSettings and userID set first, which OperationGetRecord does. Returns the "data"
     * field of a 200 response, or null otherwise; the Base64 decode is only logged, so the caller
     * gets the still-encoded text.
     */
    public String makeHttpRequestRecord() throws IOException {
        String newjson = "";

        if (host.equals("")) {
            host = appSettings.getHostWebApi();
        }
        URL url = new URL(host + "/user/" + userID + "/call_history/" + callID + "/record?format=json");

        // The cast needs an https host; an http URL yields a plain HttpURLConnection and a
        // ClassCastException.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Connection", "Keep-Alive");


        cookiePBX = appSettings.getCookie();
        if(cookiePBX != null){
            conn.setRequestProperty("Cookie", cookiePBX);
            System.setProperty( "Cookie", cookiePBX);
        }


        // With an empty token the request goes out with no Authorization header.
        if (appSettings.getTokenWebApi().equals("")) {
            Log.d("WebApiRecordCall", "NO token");
        } else {
            System.setProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }

        // getResponseCode sends the request, so every header must be set above this line.
        final HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode + " requestResult: ");
        String data = null;
        JSONObject jsonObject = null;

            if (requestResult.httpResponseCode == HttpURLConnection.HTTP_OK) {
                // Retrieve a charset from headers
                final String charset;

                String fullType = conn.getContentType();
                final Matcher contentTypeMatcher;

                if (fullType != null && (contentTypeMatcher = CHARSET_PATTERN.matcher(fullType)).matches())
                    charset = contentTypeMatcher.group(1);
                else
                    charset = DEFAULT_CHARSET;


                // Read the application response
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
                String rLine;
                final StringBuilder result = new StringBuilder();

                while ((rLine = reader.readLine()) != null)
                    result.append(rLine);

                reader.close();
                requestResult.setInputData(result.toString());

                Log.d(LOG_TAG, "Resul: " + result.toString());
                try {
                    jsonObject = new JSONObject(result.toString());
                    // A missing "data" key throws JSONException, caught below, and null is
                    // returned.
                    data = jsonObject.getString("data");
                    byte[] decoded = Base64.decode(data,Base64.DEFAULT);
                    Log.d("~~~~~~~~ Decoded: ", Arrays.toString(decoded));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                try(BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"))) {


                    for (String line; (line = br.readLine()) != null; ) {
                        newjson+=line;
                    }
                    System.out.println(newjson);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        conn.disconnect();
        return data;
    }

    /**
     * Inner class so it can write the outer appSettings and userID that makeHttpRequestRecord
     * reads.
     */
    public final class OperationGetRecord extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            appSettings = new AppSettings(Application.getInstance().getApplicationContext());

            String dataRecord = null;

            WebApiAuth webApiAuth = null;
            try {
                webApiAuth = new WebApiAuth();
                // A null auth response skips the request and the task yields null; a missing
                // "user_id" throws JSONException with the same result.
                JSONObject response = webApiAuth.auth();

                if(response != null){

                    userID = response.getString("user_id");

                    Log.d(LOG_TAG, "user_id -> " + userID);
                    dataRecord = makeHttpRequestRecord();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return dataRecord;
        }

        @Override
        protected void onPostExecute(String dataRecord) {

            if(dataRecord != null) {
                    callHistoryDetaly.setDataCallRecord(dataRecord);
            }
        }
    }

    /**
     * Pairs the status code with the body text once read; the private constructor means only this
     * class creates it.
     */
    public static class HttpRequestResult {
        public final int httpResponseCode;
        public String inputData = null;

        private HttpRequestResult(int httpResponseCode) {
            this.httpResponseCode = httpResponseCode;
        }

        public void setInputData(String inputData) {
            this.inputData = inputData;
        }

    }
}
