/*
 * Connects the app to a user-account web API: it signs in, downloads call history and merges it
 * into the local Realm store, reads and saves settings, changes the login password and fetches
 * media files named in the settings. Each public entry point stores its input in a field and
 * starts an AsyncTask. The network work runs in doInBackground, and the result comes back on the
 * main thread through a fragment or one of the callback interfaces. A request that needs a session
 * first runs WebApiAuth.auth() and goes ahead only if the reply holds "user_id". Every request
 * method reads the user id, cookie, token and host from AppSettings. Only an HTTP 200 body is
 * parsed, and any other outcome yields null, so no callback is called.
 */
package ru.torrobex.mobilelk.helper.http;

import android.os.AsyncTask;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Fragments.HistoryFragments.HistoryFragment;
import ru.torrobex.mobilelk.Fragments.SettingsFragment;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.history.CallHistoryManager;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;

/**
 * One instance carries the state for its operations in fields, so the inputs of a second call of
 * the same kind overwrite those of the first if its task has not read them yet.
 */
public class WebApi {
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;
    private static final String LOG_TAG = "WebApi";
    /**
     * Reloaded from AppSettings at the start of every request method and placed in the URL path as
     * /user/{userID}/...
     */
    private String userID;
    private boolean isSetting = false;
    /**
     * Static, so it is shared by every WebApi instance; each request method overwrites it with the
     * stored cookie before it connects.
     */
    private static String cookiePBX = "";
    /**
     * Set by changePassword and read by makeChangePasswordRequest on the background thread; it
     * must be non-null by then, because URLEncoder.encode would fail on null.
     */
    private String newPassword;
    /**
     * Set by saveSettings and serialised as the PUT body by makeSaveRequestSettings.
     */
    private JSONObject sendSettingsObject;
    private SettingCallback settingCallback;
    private SaveSettingCallback saveSettingCallback;
    private ChangePasswordCallback changePasswordCallback;
    private AppSettings appSettings;
    private HistoryFragment historyFragment;
    private SettingsFragment settingsFragment;
    /**
     * Local call history used for duplicate checks; startOperation replaces it with the caller's
     * list, getHistory appends the Realm copies to it, and isSaveHistory scans it.
     */
    private List<CallHistoryRecord> fullHistoryData = new ArrayList<>();
    /**
     * Pulls the charset out of a Content-Type header, for example "application/json;
     * charset=utf-8" gives "utf-8"; a quoted value such as charset="utf-8" does not match, so the
     * caller falls back to UTF-8.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile(".*charset=([a-zA-Z0-9-]+).*");
    /**
     * Loaded from AppSettings only while it is still empty, so after the first non-empty value
     * this instance keeps that host even if the setting changes.
     */
    private String host = "";
    private JSONObject settingJsonObject = null;


    /**
     * Holds the status code and the body text of one request; each request method makes its own
     * instance and keeps it local.
     */
    public static class HttpRequestResult {
        public final int httpResponseCode;
        public String  inputData = null;
        private HttpRequestResult(int _httpResponseCode){
            httpResponseCode = _httpResponseCode;
        }
        public void setInputData(String _inputData){
            inputData = _inputData;
        }
    }



    /**
     * Receives the parsed settings object on the main thread after the PIN has been stored and the
     * media download has been started.
     */
    public interface SettingCallback {
        public void callBackReturn(JSONObject jsonObject);
    }

    public interface SaveSettingCallback {
        public void callBackSaveReturn(JSONObject jsonObject);
    }

    public interface ChangePasswordCallback {
        public void callBackChangePassword(JSONObject jsonObject);
    }


    public void setChangePasswordCallback(ChangePasswordCallback changePasswordCallback) {
        this.changePasswordCallback = changePasswordCallback;
    }

    public void setSaveSettingCallback(SaveSettingCallback saveSettingCallback) {
        this.saveSettingCallback = saveSettingCallback;
    }

    public void setSettinggCallback (SettingCallback settingCallback) {
        this.settingCallback = settingCallback;
    }
    /**
     * Sets isSetting before auth so that OperationAuth.onPostExecute continues with the settings
     * request instead of the call history.
     */
    public void getSettingsOperation () {
        isSetting = true;
        OperationAuth operation = new OperationAuth();
        operation.execute();
    }
    /**
     * Also keeps the fragment, which is the only receiver of a captcha image when auth returns
     * errors.
     */
    public void getSettingsOperation (SettingsFragment settingsFragment) {
        isSetting = true;
        this.settingsFragment = settingsFragment;
        OperationAuth operation = new OperationAuth();
        operation.execute();
    }

    /**
     * Starts auth and then the history sync; isSetting false sends OperationAuth to
     * OperationCallHistory.
     */
    public void startOperation(HistoryFragment historyFragment, List<CallHistoryRecord> fullHistoryData) {
        this.historyFragment = historyFragment;
        isSetting = false;
        OperationAuth operation = new OperationAuth();
        operation.execute();
        // Assigned after execute, but the list is first used by OperationCallHistory, which only
        // starts from OperationAuth.onPostExecute; getHistory then appends into this same list
        // object the caller passed.
        this.fullHistoryData = fullHistoryData;
    }

    /**
     * Runs sign-in in the background and chooses the follow-up task on the main thread from
     * isSetting.
     */
    public final class OperationAuth extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // appSettings is shared with the request methods and is assigned here on the worker
            // thread.
            appSettings = new AppSettings(Application.getInstance().getApplicationContext());
            WebApiAuth webApiAuth = new WebApiAuth();
            return webApiAuth.auth();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null auth result ends the chain with no follow-up and no callback.
            if (result != null) {
                try {
                    if (result.has("user_id")) {
                        if (isSetting) {
                            OperationGetSettings operationGetSettings = new OperationGetSettings();
                            operationGetSettings.execute();
                        } else {
                            OperationCallHistory operation = new OperationCallHistory();
                            operation.execute();
                        }
                    }
                    else {
                        // Without "user_id" the reply is expected to hold errors.captcha_image; if
                        // either key is missing, getJSONObject or getString throws and the
                        // exception is only printed.
                        JSONObject errors = result.getJSONObject("errors");
                        String capcha = errors.getString("captcha_image");
                        if (settingsFragment != null) {
                            settingsFragment.openCapcha(capcha);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Loads local history, fetches the server page, and saves the entries not already stored
     * locally.
     */
    public final class OperationCallHistory extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonObject = null;
            try {
                // Must run before synHistory so that isSaveHistory compares against the records
                // already in Realm.
                getHistory();
                jsonObject = makeHttpRequestCallHistory();
                if (jsonObject != null) {
                    // A null body (any status other than 200) skips the sync, and the task returns
                    // null.
                    synHistory(jsonObject);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // deliteLocal is reached only when the server answered 200 with a JSON object; an I/O
            // or JSON failure returns null and skips it.
            if (result != null) {
                Log.d(LOG_TAG, result.toString());
                historyFragment.deliteLocal();
            }
        }
    }

    /**
     * Fetches the settings; onPostExecute stores the PIN, starts the media download and hands the
     * object to the callback.
     */
    public final class OperationGetSettings extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonObject = null;
            try {
                jsonObject = makeHttpRequestSettings();
                Log.d(LOG_TAG, " " + jsonObject);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            String pin = null;
            if (result != null) {
                appSettings = new AppSettings(Application.getInstance().getApplicationContext());
                try {
                    // getString throws if "pin" is missing, and then neither the media download
                    // nor the callback runs.
                    pin = result.getString("pin");
                    appSettings.setPinNumber(pin);
                    // The media download is another AsyncTask, so the callback below can run
                    // before any file has been fetched.
                    settingMediaFile(result);
                    if (settingCallback != null) {
                        settingCallback.callBackReturn(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void saveSettings(JSONObject send) {
        sendSettingsObject = send;
        OperationSaveSettings operation = new OperationSaveSettings();
        operation.execute();
    }

    /**
     * Signs in again on the worker thread, then PUTs sendSettingsObject; a failed auth returns
     * null.
     */
    public final class OperationSaveSettings extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonObject = null;
            WebApiAuth webApiAuth = new WebApiAuth();
            JSONObject auth = webApiAuth.auth();
            // A reply without "user_id" means no session, so the settings request is not sent.
            if (auth != null && auth.has("user_id")) {
                try {
                    jsonObject = makeSaveRequestSettings();
                    Log.d(LOG_TAG, " " + jsonObject);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            // The callback runs only for a 200 reply with a JSON object body.
            if (result != null) {
                    Log.d(LOG_TAG, result.toString());
                    if (saveSettingCallback != null) {
                        saveSettingCallback.callBackSaveReturn(result);
                }
            }
        }
    }

    public void changePassword(String newPass) {
        newPassword = newPass;
        OperationChangePassword operation = new OperationChangePassword();
        operation.execute();
    }

    /**
     * Same pattern as OperationSaveSettings: auth first, then the PATCH, and the callback only on
     * a non-null result.
     */
    private final class OperationChangePassword extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonObject = null;
            WebApiAuth webApiAuth = new WebApiAuth();
            JSONObject auth = webApiAuth.auth();
            if (auth != null && auth.has("user_id")) {
                try {
                    jsonObject = makeChangePasswordRequest();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                Log.d(LOG_TAG, result.toString());
                if (changePasswordCallback != null) {
                    changePasswordCallback.callBackChangePassword(result);
                }
            }
        }
    }

    /**
     * Passes the object to the task through settingJsonObject, so a second call before the first
     * task starts replaces what the first one downloads.
     */
    public void settingMediaFile(JSONObject jsonObject) {
        settingJsonObject = jsonObject;
        OperationMediaFile operation = new OperationMediaFile();
        operation.execute();
    }

    /**
     * A JSON failure in getMediaFile is rethrown as RuntimeException from doInBackground; an I/O
     * failure ends the download with the kinds not yet fetched left as they were.
     */
    public final class OperationMediaFile extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // The clearing branches of getMediaFile write through the appSettings field, which
            // OperationGetSettings assigns just before it calls settingMediaFile.
            getMediaFile(settingJsonObject);
            return settingJsonObject;
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            // Logs the settings object that was processed; the downloads themselves report only
            // through getMediaFile's logging.
            Log.d(LOG_TAG, result.toString());
        }
    }


    /**
     * Sends a GET for the current month's call history and returns the parsed body, or null for
     * any status other than 200.
     */
    public JSONObject makeHttpRequestCallHistory() throws IOException, JSONException {
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        userID = appSettings.getUserID();
        cookiePBX = appSettings.getCookie();
        if(host.equals("")) {
            host = appSettings.getHostWebApi();
        }
        String dateStart, dateEnd;

        Date datoday = Calendar.getInstance().getTime();

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        dateEnd = df.format(datoday);
        // Period starts on the first day of the current month
        String dataConv = dateEnd.substring(0, dateEnd.length() - 2);
        // Replacing the last two characters of the yyyy-MM-dd string with "01" gives the first day
        // of the same month; for example a day string ending in "17" becomes the same year and
        // month ending in "01".
        dataConv += "01";
        dateStart = dataConv;
        Log.d("WebApi", "Start " + dateStart + " End -> " + dateEnd);

        String data = null;
        try {
            // Direction 0 and search 0 are sent as fixed values, and offset 0 with pageSize 10
            // asks for the first page only, so one run handles at most the page the server
            // returns.
            data = URLEncoder.encode("direction", DEFAULT_CHARSET) + "=" + URLEncoder.encode("0", DEFAULT_CHARSET);
            data += "&" + URLEncoder.encode("dateStart", DEFAULT_CHARSET) + "=" + URLEncoder.encode(dateStart, DEFAULT_CHARSET);
            data += "&" + URLEncoder.encode("dateEnd", DEFAULT_CHARSET) + "=" + URLEncoder.encode(dateEnd, DEFAULT_CHARSET);
            data += "&" + URLEncoder.encode("search", DEFAULT_CHARSET) + "=" + URLEncoder.encode("0", DEFAULT_CHARSET);
            data += "&" + URLEncoder.encode("offset", DEFAULT_CHARSET) + "=" + URLEncoder.encode("0", DEFAULT_CHARSET);
            data += "&" + URLEncoder.encode("pageSize", DEFAULT_CHARSET) + "=" + URLEncoder.encode("10", DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // host must be an https URL, since the connection is cast to HttpsURLConnection and any
        // other type throws ClassCastException.
        URL url = new URL(host + "/user/" + userID + "/call_history" + "?" + data);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Connection", "Keep-Alive");
        // Only this method skips the cookie header when it is null; the other request methods set
        // it unconditionally.
        if (cookiePBX != null) {
            conn.setRequestProperty("Cookie", cookiePBX);
            // Header values are also copied into process-wide system properties, which reach
            // beyond this connection.
            System.setProperty("Cookie", cookiePBX);
        }
        System.setProperty("http.agent", "SampleVendor SampleClient ");

        String tokenWebApi = appSettings.getTokenWebApi();
        // getTokenWebApi must not return null here; an empty token sends the request without an
        // Authorization header.
        if (tokenWebApi.equals("")) {
            Log.d(LOG_TAG, "NO token");
        } else {
            System.setProperty("Authorization", "Bearer " + tokenWebApi);
            conn.setRequestProperty("Authorization", "Bearer " + tokenWebApi);
        }

        HttpRequestResult requestResult;
        // getResponseCode is what sends the request and waits for the status, so every header has
        // to be set before this line.
        requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode + " requestResult: ");

        JSONObject mainJsonObj = null;
        // Any status other than 200 leaves mainJsonObj null; the error body is not read.
        if (requestResult.httpResponseCode == HttpURLConnection.HTTP_OK) {

            String charset = null;
            String contentType = conn.getContentType();
            if (contentType != null) {
                Matcher m = CHARSET_PATTERN.matcher(contentType);
                if (m.matches()) {
                    charset = m.group(1);
                }
            }

            if (charset == null || charset.isEmpty()) {
                charset = DEFAULT_CHARSET;
            }
            Reader r = new InputStreamReader(conn.getInputStream(), charset);
            BufferedReader reader = new BufferedReader(r);
            StringBuilder result = new StringBuilder();
            String line;
            // Lines are joined without separators, which is harmless for JSON but removes newlines
            // inside the text.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            requestResult.setInputData(result.toString());
            Log.d(LOG_TAG, "Resul: " + result.toString());
            // Throws JSONException if the body is not a JSON object, for example an array or an
            // empty string.
            mainJsonObj = new JSONObject(result.toString());
        }
        conn.disconnect();
        return mainJsonObj;
    }
    /**
     * Same flow as the call-history request, with no query string: a GET on /settings that returns
     * the JSON object for a 200 reply, otherwise null.
     */
    public JSONObject makeHttpRequestSettings() throws IOException, JSONException {
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        userID = appSettings.getUserID();
        cookiePBX = appSettings.getCookie();
        if(host.equals("")) {
            host = appSettings.getHostWebApi();
        }
        URL url = new URL(host + "/user/" + userID + "/settings");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Cookie", cookiePBX);
        System.setProperty("Cookie", cookiePBX);

        String tokenWebApi = appSettings.getTokenWebApi();
        if (tokenWebApi.equals("")) {
            Log.d(LOG_TAG, "NO token");
        } else {
            System.setProperty("Authorization", "Bearer " + tokenWebApi);
            conn.setRequestProperty("Authorization", "Bearer " + tokenWebApi);
        }

        HttpRequestResult requestResult;
        requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode);

        JSONObject mainJsonObj = null;
        if (requestResult.httpResponseCode == HttpURLConnection.HTTP_OK) {

            String charset = null;
            String contentType = conn.getContentType();
            if (contentType != null) {
                Matcher m = CHARSET_PATTERN.matcher(contentType);
                if (m.matches()) {
                    charset = m.group(1);
                }
            }

            if (charset == null || charset.isEmpty()) {
                charset = DEFAULT_CHARSET;
            }
            Reader r = new InputStreamReader(conn.getInputStream(), charset);
            BufferedReader reader = new BufferedReader(r);
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            requestResult.setInputData(result.toString());
            mainJsonObj = new JSONObject(result.toString());
        }
        conn.disconnect();
        return mainJsonObj;
    }


    /**
     * PUTs the JSON from sendSettingsObject to /settings and returns the parsed reply for a 200
     * status, otherwise null.
     */
    public JSONObject makeSaveRequestSettings() throws IOException, JSONException {
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        userID = appSettings.getUserID();
        cookiePBX = appSettings.getCookie();
        if(host.equals("")) {
            host = appSettings.getHostWebApi();
        }
        URL url = new URL(host + "/user/" + userID + "/settings");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        // Output has to be enabled before getOutputStream is called, or the body cannot be
        // written.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Cookie", cookiePBX);
        System.setProperty("Cookie", cookiePBX);

        String tokenWebApi = appSettings.getTokenWebApi();
        if (tokenWebApi.equals("")) {
            Log.d(LOG_TAG, "NO token");
        } else {
            System.setProperty("Authorization", "Bearer " + tokenWebApi);
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }
        // The body must be written and closed before getResponseCode; after the response has been
        // read the request can no longer be written to.
        OutputStream outputStream = conn.getOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
        writer.append(sendSettingsObject.toString());
        writer.flush();
        writer.close();

        // getOutputStream has already opened the connection, so this connect call is ignored by
        // HttpURLConnection.
        conn.connect();

        HttpRequestResult requestResult;
        requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode);

        JSONObject mainJsonObj = null;
        if (requestResult.httpResponseCode == HttpURLConnection.HTTP_OK) {

            String charset = null;
            String contentType = conn.getContentType();
            if (contentType != null) {
                Matcher m = CHARSET_PATTERN.matcher(contentType);
                if (m.matches()) {
                    charset = m.group(1);
                }
            }

            if (charset == null || charset.isEmpty()) {
                charset = DEFAULT_CHARSET;
            }
            Reader r = new InputStreamReader(conn.getInputStream(), charset);
            BufferedReader reader = new BufferedReader(r);
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            requestResult.setInputData(result.toString());
            mainJsonObj = new JSONObject(result.toString());
        }
        conn.disconnect();
        return mainJsonObj;
    }


    /**
     * PATCHes a form-encoded password change to /settings/login_password and returns the parsed
     * reply for a 200 status, otherwise null.
     */
    public JSONObject makeChangePasswordRequest () throws IOException, JSONException {
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        userID = appSettings.getUserID();
        cookiePBX = appSettings.getCookie();
        if(host.equals("")) {
            host = appSettings.getHostWebApi();
        }
        String data = null;
        try {
            // The current password sent is the one stored in AppSettings, and both password and
            // password_confirm carry the same new value, so the confirmation always matches.
            data = URLEncoder.encode("name", DEFAULT_CHARSET) + "=" + URLEncoder.encode(appSettings.getSipUriName(), DEFAULT_CHARSET);
            data += "&" + URLEncoder.encode("password_current", DEFAULT_CHARSET) + "=" + URLEncoder.encode(appSettings.getSipUriPass(), DEFAULT_CHARSET);
            data += "&" + URLEncoder.encode("password", DEFAULT_CHARSET) + "=" + URLEncoder.encode(newPassword, DEFAULT_CHARSET);
            data += "&" + URLEncoder.encode("password_confirm", DEFAULT_CHARSET) + "=" + URLEncoder.encode(newPassword, DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        URL url = new URL(host + "/user/" + userID + "/settings/login_password");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("PATCH");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Cookie", cookiePBX);
        System.setProperty("Cookie", cookiePBX);

        String tokenWebApi = appSettings.getTokenWebApi();
        if (tokenWebApi.equals("")) {
            Log.d(LOG_TAG, "NO token");
        } else {
            System.setProperty("Authorization", "Bearer " + tokenWebApi);
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }
        // The form body goes out before getResponseCode for the same reason as in
        // makeSaveRequestSettings.
        OutputStream os = conn.getOutputStream();
        os.write(data.getBytes("UTF-8"));
        os.close();

        conn.connect();

        HttpRequestResult requestResult;
        requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode);

        JSONObject mainJsonObj = null;
        if (requestResult.httpResponseCode == HttpURLConnection.HTTP_OK) {

            String charset = null;
            String contentType = conn.getContentType();
            if (contentType != null) {
                Matcher m = CHARSET_PATTERN.matcher(contentType);
                if (m.matches()) {
                    charset = m.group(1);
                }
            }

            if (charset == null || charset.isEmpty()) {
                charset = DEFAULT_CHARSET;
            }
            Reader r = new InputStreamReader(conn.getInputStream(), charset);
            BufferedReader reader = new BufferedReader(r);
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            requestResult.setInputData(result.toString());
            mainJsonObj = new JSONObject(result.toString());
        }
        conn.disconnect();
        return mainJsonObj;
    }

    /**
     * Walks the "data" array of the history reply, turns each entry into call type, start time and
     * duration, and saves those that isSaveHistory does not find locally.
     */
    private void synHistory(JSONObject history) {
        try {
            CallHistoryManager callHistoryManager = new CallHistoryManager();
            JSONArray data = history.getJSONArray("data");
            int i = 0;
            // Entries are handled in order, and each save happens before the next one is parsed.
            while (data.length() > i) {
                JSONObject json = data.getJSONObject(i);
                String serverCallID = json.getString("id");
                JSONArray direction = json.getJSONArray("direction");
                // Only the first element of "direction" is read; an empty array throws and ends
                // the loop.
                JSONObject js = direction.getJSONObject(0);
                String dir = js.getString("title");
                String dateTime = json.getString("dateTime");
                JSONObject abonent = json.getJSONObject("abonent");
                String phone = abonent.getString("callerNumber");
                String duration = json.getString("duration");

                String recTypeSt = "";
                if (json.has("record")) {
                    JSONObject record = json.getJSONObject("record");
                    String recorId = record.getString("id");
                    // A record id with no dot, such as "abc", splits into one part and is tagged
                    // "record"; one with a dot, such as "abc.x", splits into two and is tagged
                    // "voice"; an id made only of dots splits into zero parts and leaves the tag
                    // empty.
                    String[] recParce = recorId.split(Pattern.quote("."));
                    if (recParce.length == 1) {
                        recTypeSt = "record";
                    } else if (recParce.length > 1) {
                        recTypeSt = "voice";
                    }
                }

                int callType = parceCallType(dir);
                // An unparseable dateTime becomes 0 here and is still compared and saved with that
                // value.
                long startTime = parceDateCall(dateTime);
                long durationCall = parceDurationCall(duration);


                if (isSaveHistory(phone, callType, startTime, durationCall)) {
                    Log.d(LOG_TAG, "save");
                        // appSettings here is the instance makeHttpRequestCallHistory assigned
                        // earlier in the same task.
                        callHistoryManager.saveCallHistory(recTypeSt, serverCallID, phone, callType, startTime, durationCall, appSettings.getSipUri());
                } else {
                    Log.d(LOG_TAG, "not save");
                }
                i++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A server call counts as a duplicate only when phone (normalised as CallHistoryManager stores
     * it), call type and start time all equal a local record. Duration is not compared, and an
     * empty local list saves everything.
     */
    private boolean isSaveHistory(String phone, int callType, long startTime, long durationCall) {
        boolean save = true;
        phone = CallHistoryManager.normalizePhone(phone);

        // A linear scan per server entry, so the work grows with the number of local records times
        // the page size, with one log line per record.
        for (CallHistoryRecord history : fullHistoryData) {
            Log.d(LOG_TAG, "record-> " + history.getServerCallID() + " " + history.getPhone() + " " + history.getCallType() + " "+ history.getStartTime()+" "  );
            if (history.getPhone().equals(phone)) {
                if (history.getCallType() == callType) {
                    if (history.getStartTime() == startTime) {
                        return false;
                    }

                }
            }
            save = true;
        }
        return save;
    }

    /**
     * Copies every local CallHistoryRecord into fullHistoryData on the task's worker thread.
     */
    public void getHistory() {
        // Lowers the worker thread that runs this task.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Realm backgroundRealm = Realm.getDefaultInstance();
        try {
            // Reads all records without a filter, so the duplicate check later sees the whole
            // local history.
            RealmResults<CallHistoryRecord> callHistoryRecords = backgroundRealm.where(CallHistoryRecord.class).findAll();
            // Opening a write transaction moves this Realm to its latest version before the
            // results are copied.
            backgroundRealm.beginTransaction();
            backgroundRealm.commitTransaction();
            // copyFromRealm gives unmanaged copies that stay readable after the close in finally;
            // the list is appended to and not cleared, so running again on the same instance adds
            // the records a second time.
            fullHistoryData.addAll(new DbController().getDefaultRealm().copyFromRealm(callHistoryRecords));
        } finally {
            backgroundRealm.close(); // Don't forget to close the Realm instance.
        }
    }

    /**
     * Reads a space-separated duration of number and word pairs and returns milliseconds; only the
     * positions of the numbers matter, not the words.
     */
    private long parceDurationCall(String durationCall) {
        long duration = 0;
        String[] time = durationCall.split(" ");
        // Token counts 2, 4 and 6 mean seconds, minutes with seconds, and hours with minutes and
        // seconds; for example "2 x 5 y" has four tokens and gives 2*60000 + 5*1000 = 125000.
        switch (time.length) {
            case 2:
                // A non-numeric number token throws NumberFormatException, which synHistory does
                // not catch, so it ends the background task.
                Long seconds = Long.parseLong(time[0]);
                duration = seconds * 1000;
                break;
            case 4:
                Long minutes = Long.parseLong(time[0]);
                Long sec = Long.parseLong(time[2]);
                duration = minutes * 60 * 1000 + sec * 1000;
                break;
            case 6:
                Long hours = Long.parseLong(time[0]);
                Long min = Long.parseLong(time[2]);
                Long seco = Long.parseLong(time[4]);
                duration = hours * 60 * 60 * 1000 + min * 60 * 1000 + seco * 1000;
                break;
            // Any other token count, including an empty string, gives a duration of 0.
            default:
                break;
        }
        return duration;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and returns epoch
     * milliseconds.
     */
    private long parceDateCall(String datetime) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long dateCall = 0;
        Date date = null;
        try {
            date = dateFormat.parse(datetime);
            dateCall = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateCall;
    }

    /**
     * Maps the server's direction title to a local call type: incoming 1, missed incoming 2,
     * outgoing 0, failed outgoing 3, conference 4.
     */
    private int parceCallType(String directionCall) {
        // Any title not listed, including one differing only in case or spacing, falls through to
        // 1, the same value as incoming.
        int callType = 1;
        if (directionCall.equals("Входящий")) { /* Input */
            callType = 1;
        } else if (directionCall.equals("Входящий пропущенный")) { /*Miss*/
            callType = 2;
        } else if (directionCall.equals("Исходящий")) {  /** output */
            callType = 0;
        } else if (directionCall.equals("Исходящий неудачный")) {
            callType = 3;
        } else if (directionCall.equals("Конференция")) {/* Conference */
            callType = 4;
        }

        return callType;
    }


    /**
     * A media kind that is absent or null, or whose entry lacks mediaType, name or hash, has its
     * stored values cleared.
     */
    private void getMediaFile(JSONObject settingObject) {
        JSONObject voicemailPrompt = null;
        JSONObject ringtone = null;
        JSONObject greeting = null;
        String mediaType = null;
        String name = null;
        String hash = null;
        try {
            // optJSONObject returns null both when the key is missing and when its value is not a
            // JSON object, so both cases take the clearing branch below.
            voicemailPrompt = settingObject.optJSONObject("voicemailPrompt");
            ringtone = settingObject.optJSONObject("ringtone");
            greeting = settingObject.optJSONObject("greeting");

            Log.d(LOG_TAG, "voicemailPrompt -> " + voicemailPrompt + " \n | ringtone -> " + ringtone + " \n | greeting -> " + greeting);

            // All three keys must be present before anything is read; if one is missing, the
            // stored voicemail data is cleared instead of downloaded.
            if (voicemailPrompt != null && voicemailPrompt.has("mediaType") && voicemailPrompt.has("name") && voicemailPrompt.has("hash")) {
                mediaType = voicemailPrompt.getString("mediaType");
                name = voicemailPrompt.getString("name");
                hash = voicemailPrompt.getString("hash");
                WebApiMedia webApiMedia = new WebApiMedia();
                // The downloads run one after another on this worker thread in the order
                // voicemail, greeting, ringtone.
                webApiMedia.makeGetMediaRequest(mediaType, name, hash);
            } else {
                Log.d(LOG_TAG, "delete voicemail");
                appSettings.setDataMail("");
                appSettings.setVoiceMailHash("");
                appSettings.setVoiceMail("");
            }

            if (greeting != null && greeting.has("mediaType") && greeting.has("name") && greeting.has("hash")) {
                mediaType = greeting.getString("mediaType");
                name = greeting.getString("name");
                hash = greeting.getString("hash");
                WebApiMedia webApiMedia = new WebApiMedia();
                webApiMedia.makeGetMediaRequest(mediaType, name, hash);
            } else {
                Log.d(LOG_TAG, "delete greeting");
                appSettings.setDataGeeting("");
                appSettings.setVoiceHashGeeting("");
                appSettings.setVoiceGeeting("");
            }

            if (ringtone != null && ringtone.has("mediaType") && ringtone.has("name") && ringtone.has("hash")) {
                mediaType = ringtone.getString("mediaType");
                name = ringtone.getString("name");
                hash = ringtone.getString("hash");
                WebApiMedia webApiMedia = new WebApiMedia();
                webApiMedia.makeGetMediaRequest(mediaType, name, hash);
            } else {
                Log.d(LOG_TAG, "delete ringtone");
                appSettings.setDataHornMelody("");
                appSettings.sethornMelodyHash("");
                appSettings.setHornMelody("");
            }

        } catch (JSONException e) {
            Log.d(LOG_TAG, " JSONException " + e);
            // Rethrowing makes a JSON error end the task with an exception, while an I/O error
            // below is only logged.
            throw new RuntimeException(e);
        } catch (IOException e) {
            Log.d(LOG_TAG, " IOException " + e);
        }
    }
}
