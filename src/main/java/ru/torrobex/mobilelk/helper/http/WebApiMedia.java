/*
 * Uploads, deletes and fetches audio media items on a web API, keeping the matching names, hashes
 * and data in AppSettings. uploadFile and deleteMedia store the operation tag and the activity in
 * instance fields, then start an AsyncTask. The task's doInBackground authenticates through
 * WebApiAuth and, only if the reply has user_id, runs makeUploadMedia or makeDeleteMediaRequest.
 * Its onPostExecute then updates AppSettings and calls back into CallSettingsActivity. The request
 * methods and inner tasks read host, tags and settings from shared fields, and the next call
 * overwrites them. cookiePBX is static, so every instance sees the same cookie.
 */
package ru.torrobex.mobilelk.helper.http;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.Activity.CallSettingsActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.data.AppSettings;

public class WebApiMedia {

    private static final String LOG_TAG = "WebApiMedia";
    /**
     * Opened by makeUploadMedia only while null and set back to null after the file is sent, so
     * each upload reads its file from a fresh stream.
     */
    private FileInputStream fileInputStream = null;
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Must match the whole Content-Type value and captures the charset token: "application/json;
     * charset=utf-8" gives "utf-8". A value with no charset parameter does not match, and the
     * caller falls back to DEFAULT_CHARSET.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile(".*charset=([a-zA-Z0-9-]+).*");
    /**
     * Milliseconds; these two limits are applied only in makeHttpRequestChangeMail, and every
     * other request keeps the connection's defaults.
     */
    private static final int READ_TIMEOUT = 10000;
    private static final int CONNECT_TIMEOUT = 10000;
    private AppSettings appSettings;
    private String boundary;
    private PrintWriter writer;
    private static final String LINE_FEED = "\r\n";
    private OutputStream outputStream;
    /**
     * Set by uploadFile and read by makeUploadMedia and OperationUploadMedia.onPostExecute; only
     * 1, 2 and 3 select a file, and any other value leaves filename and media_type empty.
     */
    private int tagOperation;
    private CallSettingsActivity callSettingsActivity;
    /**
     * Empty until a request loads it. makeUploadMedia reloads it every time, the delete and get
     * methods load it only while it is empty, and makeHttpRequestChangeMail uses whatever value is
     * already here.
     */
    private String host = "";
    private String userID;
    /**
     * Static, so it is shared by all instances. The delete, get and change-mail methods load it
     * from AppSettings, and a successful change-mail reply can replace it from Set-Cookie.
     */
    private static String cookiePBX = "";
    /**
     * Set by deleteMedia and read by makeDeleteMediaRequest, makeGetMediaRequest and
     * OperationDeleteMedia.onPostExecute; the default 0 matches no case in their switches.
     */
    private int deleteTegOperation = 0;

    /**
     * The tag and activity must be stored before execute, because the background work and
     * onPostExecute read them from fields. Returns at once; the outcome arrives later through
     * callSettingsActivity.stopUploadFile.
     */
    public void uploadFile(int tag, CallSettingsActivity callSettingsActivity){
        this.callSettingsActivity = callSettingsActivity;
        this.tagOperation = tag;
        OperationUploadMedia operationUploadMedia = new OperationUploadMedia();
        operationUploadMedia.execute();
    }

    /**
     * Sends a multipart body with three parts: media_type, object_id and the audio file. On 200 it
     * returns the server's JSON with requestResult added. On other codes it returns an object
     * holding only requestResult, or null if reading the error body fails.
     */
    private JSONObject makeUploadMedia() throws IOException, JSONException {
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        host = appSettings.getHostWebApi();
        String object_id = appSettings.getUserID();
        String filename = "";
        String media_type = "";
        switch (tagOperation) {
            case 1: {
                filename = appSettings.getVoiceGeeting();
                media_type = "u_g";
                break;
            }
            case 2: {
                filename = appSettings.getVoiceMail();
                media_type = "u_v";
                break;
            }
            case 3: {
                filename = appSettings.getHornMelody();
                media_type = "u_r";
                break;
            }
        }
        // The file name stored in settings is resolved inside the app's private files directory.
        File privateRootDir = Application.getInstance().getApplicationContext().getFilesDir();
        File uploadFile = new File(privateRootDir, filename);
        Log.d(LOG_TAG, "uploadFile " + uploadFile.getName());
        // Current milliseconds are appended to a fixed prefix to give a delimiter that is unlikely
        // to appear inside the audio bytes.
        boundary = "----WebKitFormBoundary" + System.currentTimeMillis();
        URL url = new URL(host + "/mediafiles");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setUseCaches(true);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Connection", "Keep-Alive");
        // This method never loads cookiePBX from settings, so it sends whatever cookie an earlier
        // request left in the static field, and none while that is empty.
        if (!cookiePBX.equals("")) {
            conn.setRequestProperty("Cookie", cookiePBX);
            System.setProperty("Cookie", cookiePBX);
        }
        System.setProperty("http.agent", "IntegrIT CrystalVu ");
        // Without a stored token the request still goes out, just with no Authorization header.
        if (appSettings.getTokenWebApi().equals("")) {
            Log.d(LOG_TAG, "NO token");
        } else {
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
            System.setProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }

        // getOutputStream connects, and request properties cannot be changed after connecting, so
        // every header must be set above this line.
        outputStream = conn.getOutputStream();
        // Auto-flush on PrintWriter acts only on println, printf and format, not append. The
        // explicit flush calls below are what push the text into outputStream.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, DEFAULT_CHARSET), true);
        /** Add media_type. */
        writer.append("--" + boundary).append(LINE_FEED);
        // Each form part is a boundary line, its headers, an empty line and then the value, all
        // ended by CRLF as multipart framing requires.
        writer.append("Content-Disposition: form-data; name=\"media_type\"").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(media_type).append(LINE_FEED);

        /** Add user id. */
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"object_id\"").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(object_id).append(LINE_FEED);

        /** Send file. */
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"").append(LINE_FEED);
        writer.append("Content-Type: audio/wav").append(LINE_FEED);
        writer.append(LINE_FEED);
        // Must run before the raw bytes are written, or text still buffered in the writer would
        // land after the file data and corrupt the part order.
        writer.flush();
        if (fileInputStream == null) {
            fileInputStream = new FileInputStream(uploadFile);
        }

        int bytesRead;
        // at least one byte, so that reading an empty file reaches end of stream
        byte[] buffer = new byte[Math.max(1, (int) uploadFile.length())];
        // The buffer is sized to the whole file, so a 44,000-byte file is normally copied in one
        // read; the loop still handles shorter reads.
        while ((bytesRead = fileInputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }

        outputStream.flush();
        // Closing and clearing the stream here makes the next upload open its own file rather than
        // reuse this exhausted stream.
        fileInputStream.close();
        fileInputStream = null;

        // This CRLF ends the file part; the closing delimiter below carries a trailing "--", which
        // marks the end of the whole multipart body.
        writer.append(LINE_FEED);
        writer.flush();

        writer.append(LINE_FEED).flush();
        writer.append("--" + boundary + "--").append(LINE_FEED);
        // Closing the writer also closes outputStream, which completes the request body before the
        // response is read.
        writer.close();


        JSONObject jsonObject = null;
        // getResponseCode blocks until the status line arrives; only 200 is treated as success, so
        // codes such as 201 take the else branch.
        HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode + " requestResult: ");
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

            Reader inputStream = new InputStreamReader(conn.getInputStream(), charset);
            BufferedReader reader = new BufferedReader(inputStream);
            StringBuilder result = new StringBuilder();
            String line;

            // readLine strips line breaks, so the lines are joined directly; this does not change
            // the meaning of a JSON body.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            requestResult.setInputData(result.toString());
            Log.d(LOG_TAG, "Resul: " + result.toString());
            // A body that is not a JSON object throws JSONException. OperationUploadMedia catches
            // it and returns null, so no callback is made.
            jsonObject = new JSONObject(result.toString());
            // The status code is added so that onPostExecute can tell success from error using the
            // returned object alone.
            jsonObject.put("requestResult", requestResult.httpResponseCode);
        } else {
            try {
                String newjson = "";
                // The error body is only printed, not returned. If there is no error body,
                // getErrorStream returns null, the reader constructor throws, and the catch leaves
                // jsonObject null.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"))) {
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        newjson += line;
                    }
                    System.out.println(newjson);
                    jsonObject = new JSONObject();
                    jsonObject.put("requestResult", requestResult.httpResponseCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        conn.disconnect();
        return  jsonObject;
    }

    /**
     * Same pattern as uploadFile; the activity hears back through deleteFile only when the server
     * answered 200.
     */
    public void deleteMedia(CallSettingsActivity callSettingsActivity, int tagDelete){
        this.deleteTegOperation = tagDelete;
        this.callSettingsActivity = callSettingsActivity;
        OperationDeleteMedia operationDeleteMedia = new OperationDeleteMedia();
        operationDeleteMedia.execute();
    }

    /**
     * Returns {"delete":"Ok"} on a 200 response. It returns null when no hash is stored for the
     * tag or when the server answers with any other code.
     */
    public JSONObject makeDeleteMediaRequest() throws IOException, JSONException {
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        userID = appSettings.getUserID();
        // Overwrites the shared static cookie with the stored one for every instance.
        cookiePBX = appSettings.getCookie();
        String hashMedia = "";
        String media_type = "";
        switch (deleteTegOperation) {
            case 1: {
                media_type = "u_g";
                hashMedia = appSettings.getVoiceGeetingHash();
                // The stored data is cleared before any request is made, so it is gone even when
                // the hash is empty or the server refuses the delete.
                appSettings.setDataGeeting("");
                break;
            }
            case 2: {
                media_type = "u_v";
                hashMedia = appSettings.getVoiceMailHash();
                appSettings.setDataMail("");
                break;
            }
            case 3: {
                media_type = "u_r";
                hashMedia = appSettings.gethornMelodyHash();
                appSettings.setDataHornMelody("");
                break;
            }
        }

        // Nothing is sent without a stored hash, and the null result makes OperationDeleteMedia
        // skip its callback.
        if(hashMedia.equals("")) return null;


        String query = null;
        try {
            // For media_type "u_g" and userID "42" this builds "media_type=u_g&object_id=42", with
            // both names and values URL-encoded.
            query = String.format("%s=%s",
                    URLEncoder.encode("media_type", DEFAULT_CHARSET),
                    URLEncoder.encode(media_type, DEFAULT_CHARSET));

            query += String.format("&%s=%s",
                    URLEncoder.encode("object_id", DEFAULT_CHARSET),
                    URLEncoder.encode(userID, DEFAULT_CHARSET));

        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this catch is not expected to run.
            e.printStackTrace();
        }



        // A host loaded by an earlier request on this instance is reused here.
        if(host.equals("")) host = appSettings.getHostWebApi();
        URL url = new URL(host + "/mediafiles/" + hashMedia + "?" +  query);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("DELETE");
        // The same query string goes both into the URL above and into the request body written
        // below.
        conn.setDoOutput(true);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Cookie", cookiePBX);
        System.setProperty("Cookie", cookiePBX);
        if (appSettings.getTokenWebApi().equals("")) {
            Log.d(LOG_TAG, "NO token");
        } else {
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
            System.setProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }
        OutputStream os = conn.getOutputStream();
        os.write(query.getBytes(DEFAULT_CHARSET));
        os.close();

        JSONObject jsonObject = null;

        HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode);
        // On success the response body is read but not used; the returned object is always the
        // fixed {"delete":"Ok"}.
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

            Reader inputStream = new InputStreamReader(conn.getInputStream(), charset);
            BufferedReader reader = new BufferedReader(inputStream);
            StringBuilder result = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            requestResult.setInputData(result.toString());
            jsonObject = new JSONObject();
            jsonObject.put("delete", "Ok");
            Log.d(LOG_TAG, "Resul: " + jsonObject);
        } else {
            // Any other code leaves jsonObject null after the error body is printed, so the task
            // makes no callback.
            try {
                String newjson = "";
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"))) {
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        newjson += line;
                    }
                    System.out.println(newjson);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        conn.disconnect();
        return  jsonObject;
    }

    /**
     * Fetches one media item as JSON and takes its "data" string. That string is stored, together
     * with the hash and name, under the settings slot picked by media_type. When
     * deleteTegOperation is 1, 2 or 3, the hashMedia argument is replaced by the stored hash; with
     * the default 0 the argument is used. Returns the data or null.
     */
    public String makeGetMediaRequest( String media_type, String name, String hashMedia) throws IOException, JSONException {
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        userID = appSettings.getUserID();
        cookiePBX = appSettings.getCookie();
        switch (deleteTegOperation) {
            case 1: {
                hashMedia = appSettings.getVoiceGeetingHash();
                break;
            }
            case 2: {
                hashMedia = appSettings.getVoiceMailHash();
                break;
            }
            case 3: {
                hashMedia = appSettings.gethornMelodyHash();
                break;
            }
        }

        // Returns before any network call when there is no hash to fetch.
        if(hashMedia.equals("")) return null;
        if(host.equals("")) host = appSettings.getHostWebApi();

        URL url = new URL(host + "/mediafiles/" + hashMedia + "?format=json");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Connection", "Keep-Alive");
        if(cookiePBX != null) {
            conn.setRequestProperty("Cookie", cookiePBX);
            System.setProperty("Cookie", cookiePBX);
        }
        if (appSettings.getTokenWebApi().equals("")) {
            Log.d(LOG_TAG, "NO token");
        } else {
            System.setProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }

        String dateRecord = null;

        // No body is written for this GET; getResponseCode alone sends the request and waits for
        // the status.
        HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + name + " " + requestResult.httpResponseCode + " requestResult: ");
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

            Reader inputStream = new InputStreamReader(conn.getInputStream(), charset);
            BufferedReader reader = new BufferedReader(inputStream);
            StringBuilder result = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            requestResult.setInputData(result.toString());
            try {
                JSONObject jsonObject = new JSONObject(result.toString());
                // If the reply has no "data" key, getString throws, the catch below runs, and
                // nothing is stored or returned.
                dateRecord = jsonObject.getString("data");
                // A media_type other than these three still returns the data, but nothing is
                // written to settings.
                if(media_type.equals("u_g")){
                    appSettings.setDataGeeting(dateRecord);
                    appSettings.setVoiceHashGeeting(hashMedia);
                    appSettings.setVoiceGeeting(name);
                }else if (media_type.equals("u_v")) {
                    appSettings.setDataMail(dateRecord);
                    appSettings.setVoiceMailHash(hashMedia);
                    appSettings.setVoiceMail(name);
                }else if (media_type.equals("u_r")) {
                    appSettings.setDataHornMelody(dateRecord);
                    appSettings.sethornMelodyHash(hashMedia);
                    appSettings.setHornMelody(name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        conn.disconnect();
        return dateRecord;
    }

    /**
     * Builds a data URI from the base64 payload and plays it through a new MediaPlayer. dateRecord
     * must not be null, because isEmpty runs outside the try block.
     */
    private void playAudio(String dateRecord) {
        if(dateRecord.isEmpty()){
            Log.d("Audio", "no record");
        }else {
            try {
                String url = "data:audio/wav;base64," + dateRecord;
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception ex) {
                System.out.print(ex.getMessage());
            }
        }
    }

    /**
     * Authenticates and copies user_id from the reply into the userID field that
     * makeHttpRequestChangeMail puts into its URL. The value it returns is null in every case.
     */
    public final class OperationChangeMail extends AsyncTask<Void, Void, String> {

        @Override
        protected String  doInBackground(Void... params) {
            appSettings = new AppSettings(Application.getInstance().getApplicationContext());
            JSONObject jsonObject = null;
            String dateRecord = null;
            try {
                WebApiAuth webApiAuth = new WebApiAuth();
                jsonObject = webApiAuth.auth();
                if(jsonObject != null){
                    userID = jsonObject.getString("user_id");
                    Log.d(LOG_TAG, "user_id -> " + userID );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return dateRecord;
        }

        @Override
        protected void onPostExecute(String dateRecord) {
        }
    }

    public void putSettingMail(JSONObject sendSettingsObject) {
    }

    /**
     * Sends a form-encoded PUT to /user/{userID}/settings using the host and userID fields as they
     * stand. Both must be set by earlier calls: with an empty host the URL has no protocol, and
     * URL throws MalformedURLException, which is an IOException. This is the only request with
     * connect and read timeouts.
     */
    public JSONObject makeHttpRequestChangeMail() throws IOException, JSONException {
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());

        String dataBody = null;

        URL url = new URL(host + "/user/" + userID + "/settings");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        cookiePBX = appSettings.getCookie();
        if(cookiePBX != null) {
            conn.setRequestProperty("Cookie", cookiePBX);
            System.setProperty("Cookie", cookiePBX);
        }
        if (appSettings.getTokenWebApi().equals("")) {
            Log.d(LOG_TAG, "NO token");
        } else {
            System.setProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }
        OutputStream os = conn.getOutputStream();
        os.write(dataBody.getBytes(DEFAULT_CHARSET));
        os.close();

        JSONObject jsonObject = null;

        HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode);
        if (requestResult.httpResponseCode ==  HttpURLConnection.HTTP_OK) {
            Log.d(LOG_TAG, "Cookie -> received");
            String setCookie = conn.getHeaderField("Set-Cookie");
            // Only the part before the first ";" is kept, so "name=value; Path=/" becomes
            // "name=value".
            if (setCookie != null) cookiePBX = setCookie.split(";")[0];
            Log.d(LOG_TAG, "Cookie PBXADMIN -> updated");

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

            Reader inputStream = new InputStreamReader(conn.getInputStream(), charset);
            BufferedReader reader = new BufferedReader(inputStream);
            StringBuilder result = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            requestResult.setInputData(result.toString());
            Log.d(LOG_TAG, "Resul: " + result.toString());
            jsonObject = new JSONObject(result.toString());

        }
        conn.disconnect();
        return  jsonObject;
    }

    /**
     * Authentication runs first, on the worker thread. The upload happens only when the reply
     * contains user_id; any IO or JSON failure is printed, and the result is null.
     */
    public final class OperationUploadMedia extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            appSettings = new AppSettings(Application.getInstance().getApplicationContext());
            JSONObject jsonObject = null;
            WebApiAuth webApiAuth = new WebApiAuth();

            JSONObject auth = webApiAuth.auth();
            if(auth != null && auth.has("user_id")) {
                try {
                    jsonObject = makeUploadMedia();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }

        /**
         * Runs on the UI thread. On 200 it saves the returned hash into the slot picked by
         * tagOperation. The activity is told the code on both success and error, but not when the
         * result is null. A 200 reply without "hash" throws before the callback, so the activity
         * is not told.
         */
        @Override
        protected void onPostExecute(JSONObject jsonObject)
        {
            if(jsonObject != null) {
                Log.d(LOG_TAG, jsonObject.toString());
                try {
                    int resultCode = jsonObject.getInt("requestResult");
                    if(resultCode == HttpURLConnection.HTTP_OK) {
                        String hash = jsonObject.getString("hash");
                        switch (tagOperation) {
                            case 1: {
                                appSettings.setVoiceHashGeeting(hash);
                                break;
                            }
                            case 2: {
                                appSettings.setVoiceMailHash(hash);
                                break;
                            }
                            case 3: {
                                appSettings.sethornMelodyHash(hash);
                                break;
                            }
                        }
                    }
                    if(callSettingsActivity != null)  callSettingsActivity.stopUploadFile(resultCode, tagOperation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Mirrors OperationUploadMedia. The request runs only after authentication returns a user_id,
     * and a null result means no callback.
     */
    public final class OperationDeleteMedia extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            appSettings = new AppSettings(Application.getInstance().getApplicationContext());
            JSONObject jsonObject = null;
            WebApiAuth webApiAuth = new WebApiAuth();

            JSONObject auth = webApiAuth.auth();
            if(auth != null && auth.has("user_id")) {
                try {
                    jsonObject = makeDeleteMediaRequest();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject)
        {
            // A non-null result comes only from a 200 reply, so deleteFile is called only after
            // the server accepted the delete.
            if(jsonObject != null) {
                Log.d(LOG_TAG, jsonObject.toString());
                if(callSettingsActivity != null) callSettingsActivity.deleteFile(deleteTegOperation);
            }
        }
    }



    /**
     * Pairs a response status code with the body text. The private constructor limits creation to
     * this class and its nested classes.
     */
    public static class HttpRequestResult {

        /**
         * Stays null unless a 200 response body was read.
         */
        public String inputData = null;
        public final int httpResponseCode;

        private HttpRequestResult(int httpResponseCode) {
            this.httpResponseCode = httpResponseCode;
        }

        public void setInputData(String inputData) {
            this.inputData = inputData;
        }

    }

}
