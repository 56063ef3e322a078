/*
 * Lists, creates, edits and deletes call-redirection rules through the web API, each operation
 * running as its own AsyncTask. The public entry methods store the calling screen and, for writes,
 * the JSON payload in fields, then start a task. Each task authenticates with WebApiAuth to fill
 * userID and then calls the matching makeHttpRequest method, which loads settings, builds a URL
 * under /user/{userID}/redirection and returns parsed JSON or null. On the UI thread the list task
 * passes its array to RedirectionActivity, while the save, edit and delete tasks call onBack on
 * RedirectionDetalyActivity when their result is non-null. Because screen, payload and user ID
 * live in instance fields, a second operation started on one instance before the first finishes
 * may replace values the first still reads.
 */
package ru.torrobex.mobilelk.helper.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.Activity.RedirectionActivity;
import ru.torrobex.mobilelk.Activity.RedirectionDetalyActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.data.AppSettings;

public class WebApiRedirection {
    private final static String LOG_TAG = "WebApiRedirection";

    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Captures the charset from a Content-Type header, e.g. "text/json; charset=windows-1251"
     * gives "windows-1251"; matches() needs the whole header to match, hence the surrounding ".*".
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile(".*charset=([a-zA-Z0-9-]+).*");
    private static final int READ_TIMEOUT = 10000;  // 10 sec
    private static final int CONNECT_TIMEOUT = 10000;  // 10 sec

    private AppSettings appSettings;
    private RedirectionActivity redirectionActivity;
    private RedirectionDetalyActivity redirectionDetalyActivity;
    /**
     * Empty until the first request on this instance copies the host from settings; later requests
     * reuse it.
     */
    private String host = "";
    /**
     * Payload for the save, edit and delete requests; edit and delete also read its "id" for the
     * URL.
     */
    private JSONObject sendObject = null;
    private String cookiePBX;
    private String userID;

    /**
     * Results arrive later through setData on the given screen, and only if the request succeeds.
     */
    public void getRedirectionList(RedirectionActivity redirectionActivity){
        this.redirectionActivity = redirectionActivity;
        OperationGetRecord operation = new OperationGetRecord();
        operation.execute();
    }

    /**
     * The object becomes the POST body; the screen is told to go back only when the server answers
     * 200.
     */
    public void saveNewRecords(RedirectionDetalyActivity redirectionDetalyActivity, JSONObject newObject){
        this.redirectionDetalyActivity = redirectionDetalyActivity;
        sendObject = newObject;
        OperationSaveNewRecord operation = new OperationSaveNewRecord();
        operation.execute();
    }

    /**
     * POSTs sendObject as JSON to /user/{userID}/redirection and returns the response body as a
     * JSONObject on status 200, else null. userID must already be set, which the task does after
     * authenticating.
     */
    public JSONObject makeHttpRequestSaveNewRecords() throws IOException {
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        cookiePBX = appSettings.getCookie();

        if (host.equals("")) {
            host = appSettings.getHostWebApi();
        }
        URL url = new URL(host + "/user/" + userID + "/redirection");

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        // Unlike the GET and DELETE requests, the cookie is sent here without checking for an
        // empty value.
        conn.setRequestProperty( "Cookie", cookiePBX );
        System.setProperty( "Cookie", cookiePBX);

        if (appSettings.getTokenWebApi().equals("")) {
            Log.d(LOG_TAG, "NO token");
        } else {
            System.setProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }

        // Headers must all be set before connect; the body is written after it through the output
        // stream.
        conn.connect();

        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        // The body goes out as UTF-8, so Cyrillic text such as the schedule name arrives intact.
        wr.write(sendObject.toString().getBytes(DEFAULT_CHARSET));
        wr.flush();
        wr.close();


        // Reading the status waits for the server's reply to the body just written.
        final HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode + " requestResult: ");

        JSONObject jsonObject = null;

        // Only 200 counts as success: any other status, 201 or 204 included, leaves jsonObject
        // null and the detail screen stays open.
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

            // readLine drops line breaks, so the lines are joined with no separator; harmless for
            // JSON.
            while ((rLine = reader.readLine()) != null)
                result.append(rLine);

            reader.close();
            requestResult.setInputData(result.toString());

            Log.d(LOG_TAG, "Resul: " + result.toString());
            try {
                // The body must be a single JSON object; an array or an empty body throws
                // JSONException, caught below, and null is returned.
                jsonObject = new JSONObject(result.toString());
                Log.d("json array  : ", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        conn.disconnect();

        return jsonObject;
    }

    public void editRecords(RedirectionDetalyActivity redirectionDetalyActivity, JSONObject newObject){
        this.redirectionDetalyActivity = redirectionDetalyActivity;
        sendObject = newObject;
        OperationEditRecord operation = new OperationEditRecord();
        operation.execute();
    }

    /**
     * Same flow as the save request but with PUT to the record's own URL, so the server updates
     * the entry named by the payload's "id".
     */
    public JSONObject makeHttpRequestEditRecords() throws IOException {
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        cookiePBX = appSettings.getCookie();
        // Stays 0 when "id" is missing or not a number, and the request then targets
        // /redirection/0.
        int numberID = 0;
        try {
            numberID = sendObject.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (host.equals("")) {
            host = appSettings.getHostWebApi();
        }
        URL url = new URL(host + "/user/" + userID + "/redirection/" + numberID);

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty( "Cookie", cookiePBX );
        System.setProperty( "Cookie", cookiePBX);

        if (appSettings.getTokenWebApi().equals("")) {
            Log.d(LOG_TAG, "NO token");
        } else {
            System.setProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }

        conn.connect();

        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        // The whole payload, "id" included, is sent as the body in UTF-8, the same as for a new
        // record.
        wr.write(sendObject.toString().getBytes(DEFAULT_CHARSET));
        wr.flush();
        wr.close();


        final HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode + " requestResult: ");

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
                // As with save, a non-object or empty body ends up as null, and onBack is not
                // called.
                jsonObject = new JSONObject(result.toString());
                Log.d("json array  : ", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        conn.disconnect();

        return jsonObject;
    }

    public void deleteRecords(RedirectionDetalyActivity redirectionDetalyActivity, JSONObject newObject){
        this.redirectionDetalyActivity = redirectionDetalyActivity;
        sendObject = newObject;
        OperationDeleteRecord operation = new OperationDeleteRecord();
        operation.execute();
    }

    /**
     * Sends DELETE with no body to /user/{userID}/redirection/{id}; only the payload's "id" is
     * used. Returns a marker object on 200, else null.
     */
    public JSONObject makeHttpRequestDeleteRecords() throws IOException {
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        cookiePBX = appSettings.getCookie();
        int numberID = 0;
        try {
            // A missing or non-numeric "id" leaves 0, so the request targets /redirection/0.
            numberID = sendObject.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (host.equals("")) {
            host = appSettings.getHostWebApi();
        }
        URL url = new URL(host + "/user/" + userID + "/redirection/" + numberID);

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("DELETE");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/json");

        // Needs a non-null cookie from settings; an empty one just sends the request without the
        // Cookie header.
        if (cookiePBX.equals("")) {
            Log.d(LOG_TAG, "No Cookie");
        } else {
            conn.setRequestProperty("Cookie", cookiePBX);
            System.setProperty( "Cookie", cookiePBX);
        }

        if (appSettings.getTokenWebApi().equals("")) {
            Log.d(LOG_TAG, "NO token");
        } else {
            System.setProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }

        // No output stream is opened, so the request goes out with an empty body.
        conn.connect();

        final HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode + " requestResult: ");

        JSONObject jsonObject = null;

        // On 200 the body is read and logged but never parsed.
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
                // The object only signals success: OperationDeleteRecord checks it for null and
                // ignores its content.
                jsonObject = new JSONObject();
                jsonObject.put("name","done");
                Log.d("json  : ", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        conn.disconnect();

        return jsonObject;
    }

    /**
     * GETs the full redirection list and returns it as a JSONArray on status 200, else null;
     * userID must be set first.
     */
    public JSONArray makeHttpRequestRecord() throws IOException {
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());

        if (host.equals("")) {
            host = appSettings.getHostWebApi();
        }

        URL url = new URL(host + "/user/" + userID + "/redirection");

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Connection", "Keep-Alive");

        cookiePBX = appSettings.getCookie();
        // Needs a non-null cookie; an empty one skips the Cookie header.
        if (cookiePBX.equals("")) {
            Log.d(LOG_TAG, "No Cookie");
        } else {
            conn.setRequestProperty("Cookie", cookiePBX);
            System.setProperty( "Cookie", cookiePBX);
        }

        if (appSettings.getTokenWebApi().equals("")) {
            Log.d(LOG_TAG, "NO token");
        } else {
            System.setProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }

        // getResponseCode sends the GET, so the headers above must be set before it.
        final HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode + " requestResult: ");

        JSONArray jsonArray = null;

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
                // The list must be a top-level JSON array; an object or empty body throws
                // JSONException, caught below, and null is returned.
                jsonArray = new JSONArray(result.toString());
                Log.d("json array  : ", jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        conn.disconnect();

        return jsonArray;
    }

    /**
     * Inner class so it writes the outer userID that makeHttpRequestRecord reads to build the URL.
     */
    public final class OperationGetRecord extends AsyncTask<Void, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(Void... params) {
            JSONArray dataRecord = null;
            WebApiAuth webApiAuth = null;
            try {
                webApiAuth = new WebApiAuth();
                // A null auth response skips the request and the task returns null; a missing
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
        protected void onPostExecute(JSONArray dataRecord) {

            if(dataRecord != null) {
                redirectionActivity.setData(dataRecord);
            }
        }
    }

    /**
     * Runs the POST only after authentication supplies the user ID; I/O and JSON errors are
     * printed and give a null result.
     */
    public final class OperationSaveNewRecord extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject dataRecord = null;
            WebApiAuth webApiAuth = null;
            try {
                webApiAuth = new WebApiAuth();
                JSONObject response = webApiAuth.auth();

                if(response != null){

                    userID = response.getString("user_id");
                    Log.d(LOG_TAG, "user_id -> " + userID);
                    dataRecord = makeHttpRequestSaveNewRecords();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return dataRecord;
        }

        @Override
        protected void onPostExecute(JSONObject dataRecord) {

            if(dataRecord != null) {
                redirectionDetalyActivity.onBack();
            }
        }
    }

    /**
     * Same auth-then-request order as saving, calling the PUT request instead.
     */
    public final class OperationEditRecord extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject dataRecord = null;
            WebApiAuth webApiAuth = null;
            try {
                webApiAuth = new WebApiAuth();
                JSONObject response = webApiAuth.auth();

                if(response != null){

                    userID = response.getString("user_id");
                    Log.d(LOG_TAG, "user_id -> " + userID);
                    dataRecord = makeHttpRequestEditRecords();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return dataRecord;
        }

        @Override
        protected void onPostExecute(JSONObject dataRecord) {

            if(dataRecord != null) {
                redirectionDetalyActivity.onBack();
            }
        }
    }

    /**
     * Same auth-then-request order, calling the DELETE request, whose non-null marker object
     * triggers onBack.
     */
    public final class OperationDeleteRecord extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject dataRecord = null;
            WebApiAuth webApiAuth = null;
            try {
                webApiAuth = new WebApiAuth();
                JSONObject response = webApiAuth.auth();

                if(response != null){

                    userID = response.getString("user_id");
                    Log.d(LOG_TAG, "user_id -> " + userID);
                    dataRecord = makeHttpRequestDeleteRecords();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return dataRecord;
        }

        @Override
        protected void onPostExecute(JSONObject dataRecord) {

            if(dataRecord != null) {
                redirectionDetalyActivity.onBack();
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
