/*
 * Signs the app in to a web API over HTTPS and keeps the resulting tokens in AppSettings. The
 * entry methods (the makeEnter overloads and makeEnterQRCode) store credentials or a hash key,
 * make sure a device fingerprint exists and resolve the API host. Each then starts an AsyncTask
 * whose background step runs one request method and whose UI step calls back into the calling
 * screen. Every request method follows the same flow: POST, keep a PBXADMIN cookie, read and parse
 * the JSON body, store user_id, and pass token-bearing replies to parseHttpAuth, which saves the
 * tokens, expiry and host. auth() is the synchronous path that chooses between a full sign-in, a
 * token refresh and reuse of the stored session, and the static login, password, domain and cookie
 * fields are shared by every instance.
 */
package ru.torrobex.mobilelk.helper.http;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.Activity.AccountEditorActivity;
import ru.torrobex.mobilelk.Activity.EnterActivity;
import ru.torrobex.mobilelk.Activity.ScannedBarcodeActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.data.AppSettings;

public class WebApiAuth {

    private static final String LOG_TAG = "WebApiAuth";
    /**
     * Captures the charset parameter of a Content-Type header: for "application/json;
     * charset=utf-8" group 1 is "utf-8". The surrounding .* lets matches() succeed on the whole
     * header, and the character class stops at anything other than a letter, digit or hyphen.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile(".*charset=([a-zA-Z0-9-]+).*");
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Both timeouts are in milliseconds, so each request waits up to ten seconds to connect and up
     * to ten seconds between reads.
     */
    private static final int READ_TIMEOUT = 10000;
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Last user_id taken from a 200 reply; it is also written to AppSettings, which is where
     * auth() reads it back.
     */
    private String userID;
    private AppSettings appSettings;
    private boolean isToken = false;
    /**
     * Base URL of the web API, expected to end in "/webapi"; request methods append paths such as
     * "/auth". An empty value means not yet resolved, and the stored host is loaded on first use.
     * parseHttpAuth replaces it with the token issuer.
     */
    private String host = "";
    /**
     * Sent by makeHttpRequestQRCode and set only by makeEnterQRCode, so that call has to run
     * first.
     */
    private String hash_key = "";

    /**
     * Callback target of OperationEnterAuth; when null, the task finishes without calling any
     * screen.
     */
    private EnterActivity enterActivity;
    private ScannedBarcodeActivity scannedBarcodeActivity;
    /**
     * Holds the status code of one exchange and, for a 200 reply, the raw body text. The
     * constructor is private, so only this class creates instances.
     */
    public static class HttpRequestResult
    {
        public final int httpResponseCode;
        public String inputData = null;

        private HttpRequestResult(int httpResponseCode)
        {
            this.httpResponseCode = httpResponseCode;
        }

        public void setInputData(String inputData)
        {
            this.inputData = inputData;
        }
    }

    /**
     * Delegates to the platform default verifier, but checks the session against one fixed host
     * name instead of the name passed in.
     */
    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify("cloudpbx.example", sslSession);
        }
    };

    /**
     * Starts sign-in by a scanned hash key. The fingerprint is created once as a random UUID and
     * persisted, so later requests from this install send the same value. The host comes from the
     * stored SIP domain: two fixed domains map to fixed hosts, and any other domain uses the
     * stored host or a default. The choice is saved before the task starts, so
     * makeHttpRequestQRCode finds it.
     */
    public void makeEnterQRCode(ScannedBarcodeActivity scannedBarcodeActivity, String hash_key){
        this.hash_key = hash_key;
        this.scannedBarcodeActivity = scannedBarcodeActivity;
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        String fingerprint = appSettings.getFingerprint();
        if(fingerprint.equals("")){
            fingerprint = UUID.randomUUID().toString();
            appSettings.setFingerprint(fingerprint);
        }

        // Writes the shared static domain, which makeHttpRequestAuth later sends in place of the
        // stored one.
        domen = appSettings.getSipUriDomen();
        if(domen.equals("1.maket14.example")){
            host = "https://mp1.cloudpbx.example/webapi";
        } else if(domen.equals("1.maket19.example")){
            host = "https://mp2.cloudpbx.example/webapi";
        } else {
            host = appSettings.getHostWebApi();
            if(host.equals("")) host = "https://p1.cloudpbx.example/webapi";
        }
        appSettings.setHostWebApi(host);

        // An AsyncTask can execute only once, so a new task is created on every call.
        OperationEnterQRCode operationEnterQRCode = new OperationEnterQRCode();
        operationEnterQRCode.execute();
    }

    /**
     * Runs makeHttpRequestQRCode off the UI thread, then opens the main screen on the UI thread
     * when a result came back.
     */
    public final class OperationEnterQRCode extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            appSettings = new AppSettings(Application.getInstance().getApplicationContext());

            JSONObject jsonObject = null;
            try {
                // Any IO or JSON failure is logged and leaves the result null, which onPostExecute
                // treats as no sign-in.
                jsonObject = makeHttpRequestQRCode();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {

            // makeHttpRequestQRCode returns non-null only for a 200 reply with a JSON object body,
            // so reaching openMainActivity means the server answered with status 200. The body
            // content itself is not checked here.
            if(result!=null){
                Log.d(LOG_TAG, "Result keys: " + result.length());
                if(scannedBarcodeActivity!=null)
                    scannedBarcodeActivity.openMainActivity();
            }
        }
    }

    public void makeEnter(EnterActivity enterActivity, String login, String password, String domen){
        this.enterActivity = enterActivity;
        this.login = login;
        this.password = password;
        this.domen = domen;

        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        String fingerprint = appSettings.getFingerprint();
        if(fingerprint.equals("")){
            fingerprint = UUID.randomUUID().toString();
            appSettings.setFingerprint(fingerprint);
        }
        Log.d(LOG_TAG, fingerprint+"");

        host = appSettings.getHostWebApi();
        if(!host.endsWith("/webapi")){
            host += "/webapi";
            appSettings.setHostWebApi(host);
        }
        Log.d(LOG_TAG, "host "+host);

        OperationEnterAuth operationEnterAuth = new OperationEnterAuth();
        operationEnterAuth.execute();
    }

    /**
     * Same flow without a screen argument. enterActivity is left as an earlier call set it, so a
     * previously given EnterActivity can still receive the callbacks.
     */
    public void makeEnter(String login, String password, String domen){
        this.login = login;
        this.password = password;
        this.domen = domen;

        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        String fingerprint = appSettings.getFingerprint();
        if(fingerprint.equals("")){
            fingerprint = UUID.randomUUID().toString();
            appSettings.setFingerprint(fingerprint);
        }
        Log.d(LOG_TAG, fingerprint+"");

        host = appSettings.getHostWebApi();
        if(!host.endsWith("/webapi")){
            host += "/webapi";
            appSettings.setHostWebApi(host);
        }
        Log.d(LOG_TAG, "host "+host);

        OperationEnterAuth operationEnterAuth = new OperationEnterAuth();
        operationEnterAuth.execute();
    }

    /**
     * enterActivity is cleared, so onPostExecute calls no screen and the outcome shows only
     * through what the request stores in AppSettings.
     */
    public void makeEnter(AccountEditorActivity accountEditorActivity, String login, String password, String domen){
        this.enterActivity = null;
        this.login = login;
        this.password = password;
        this.domen = domen;

        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        String fingerprint = appSettings.getFingerprint();
        if(fingerprint.equals("")){
            fingerprint = UUID.randomUUID().toString();
            appSettings.setFingerprint(fingerprint);
        }
        Log.d(LOG_TAG, fingerprint+"");

        host = appSettings.getHostWebApi();
        if(!host.endsWith("/webapi")){
            host += "/webapi";
            appSettings.setHostWebApi(host);
        }

        OperationEnterAuth operationEnterAuth = new OperationEnterAuth();
        operationEnterAuth.execute();
    }

    /**
     * Background step of credential sign-in. Its UI step tells enterActivity whether to enter,
     * show an error or show a captcha.
     */
    public final class OperationEnterAuth extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            appSettings = new AppSettings(Application.getInstance().getApplicationContext());

            JSONObject jsonObject = null;
            try {
                // Failures are logged and yield null, which onPostExecute reports as an HTTP
                // error.
                jsonObject = makeHttpRequestAuth();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {

            // A non-null result can be an error body, because makeHttpRequestAuth also parses the
            // error stream. Success is therefore judged by the presence of user_id, not by the
            // result being non-null.
            if(result!=null){
                Log.d(LOG_TAG, "Result keys: " + result.length());
                try {
                if(result.has("user_id")){
                    if(enterActivity!=null)
                        enterActivity.enter();

                } else {
                    if(enterActivity!=null)
                        enterActivity.errorMessage();

                    // A captcha challenge arrives as errors.captcha_image and is handed to the
                    // screen. makeHttpRequestAuth sends any captcha stored in AppSettings on the
                    // next attempt.
                    if(result.has("errors")) {
                        JSONObject jsonObjectErrors = result.getJSONObject("errors");
                        if (jsonObjectErrors.has("captcha_image")){
                            String capcha = jsonObjectErrors.getString("captcha_image");
                            Log.d(LOG_TAG, "capcha -> " + capcha);
                            if(enterActivity!=null)
                                enterActivity.openCapcha(capcha);
                        }
                    }
                }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(enterActivity!=null) {
                enterActivity.errorHttp();
            }
        }
    }

    /**
     * These static fields are shared by every instance and persist between sign-ins. cookiePBX
     * holds the "PBXADMIN=..." pair from the last reply that set it and is sent on later requests;
     * empty means none has been received yet.
     */
    private static String cookiePBX = "";
    /**
     * Empty values make makeHttpRequestAuth fall back to the SIP name, password and domain saved
     * in AppSettings.
     */
    private static String login = "";
    private static String password = "";
    private static String domen = "";

    /**
     * Posts the credentials as a form to host + "/auth" and returns the parsed JSON reply, or
     * null. On 200 it stores user_id and passes a token-bearing reply to parseHttpAuth. On any
     * other status with a Location header it re-posts the same body there once, through
     * makeHttpRequestAuthRedirects. Otherwise it tries to parse the error body as JSON.
     */
    public JSONObject makeHttpRequestAuth() throws IOException, JSONException {

        appSettings = new AppSettings(Application.getInstance().getApplicationContext());

        if(login.equals("")) login = appSettings.getSipUriName();

        if(password.equals("")) password = appSettings.getSipUriPass();

        if(domen.equals("")) domen = appSettings.getSipUriDomen();

        String data;
        data = null;
        try {
            // Each name and value is URL-encoded as UTF-8 and the pairs are joined with "&": a
            // login of "a b" gives "username=a+b". The fingerprint is always included, and the
            // captcha only when one is stored.
            data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(login, "UTF-8");
            data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
            data += "&" + URLEncoder.encode("domain", "UTF-8") + "=" + URLEncoder.encode(domen, "UTF-8");
            data += "&" + URLEncoder.encode("fingerprint", "UTF-8") + "=" + URLEncoder.encode(appSettings.getFingerprint(), "UTF-8");
            if(!appSettings.getCapcha().equals("")) {
                data += "&" + URLEncoder.encode("captcha", "UTF-8") + "=" + URLEncoder.encode(appSettings.getCapcha(), "UTF-8");
            } else {
                Log.d(LOG_TAG, "No Capcha");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Falls back to the stored host when no entry method resolved one, as when auth() is the
        // first call.
        if(host.equals("")) host = appSettings.getHostWebApi();

        if(!host.endsWith("/webapi")){
            host += "/webapi";
            appSettings.setHostWebApi(host);
        }

        URL url = new URL(host+"/auth");

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Each connection gets a new TLS context from getSSLContext, which tries the bundled
        // certificates first and then the system ones.
        conn.setSSLSocketFactory(getSSLContext().getSocketFactory());

        // A cookie from an earlier reply is sent back as a Cookie header and is also stored as a
        // JVM system property named "Cookie".
        if (cookiePBX.equals(""))
            Log.d(LOG_TAG, "No Cookie");
        else {
            conn.setRequestProperty("Cookie", cookiePBX);
            System.setProperty("Cookie", cookiePBX);
        }


        // The body has to be written and its stream closed before getResponseCode, which completes
        // the request and waits for the reply.
        OutputStream os = conn.getOutputStream();
        os.write(data.getBytes("UTF-8"));
        os.close();

        HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode);

        // Null here means the reply set no cookies.
        List<String> cookies = conn.getHeaderFields().get("Set-Cookie");

        Log.d(LOG_TAG, "Cookie count -> " + (cookies != null ? cookies.size() : 0));

        if (cookies != null) {
            for (int x = 0; x < cookies.size(); x++) {
                Log.d(LOG_TAG, "Cookie  -> " + cookies.get(x).split("=")[0]);
                // Only the PBXADMIN cookie is kept, cut at the first semicolon: "PBXADMIN=abc;
                // Path=/" becomes "PBXADMIN=abc". If several header lines match, the last one
                // wins.
                if (cookies.get(x).startsWith("PBXADMIN")) {
                    Log.d(LOG_TAG, "Cookie PBXADMIN received");
                    cookiePBX = cookies.get(x).split(";")[0];
                    appSettings.setCookie(cookiePBX);
                }

            }
        }
        // The Location header is read here so that a non-200 reply can be re-posted below.
        String location = conn.getHeaderField("Location");
        JSONObject jsonObject = null;
        if (requestResult.httpResponseCode == HttpsURLConnection.HTTP_OK) {
            String contentType = conn.getContentType();
            String charset = null;

            // The body charset comes from Content-Type and defaults to UTF-8 when the header or
            // its charset is missing, so "text/plain" alone gives UTF-8. A charset name the
            // platform does not know makes InputStreamReader throw an IOException to the caller.
            if (contentType != null) {
                final Matcher m = CHARSET_PATTERN.matcher(contentType);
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
            // readLine drops the line breaks, so a multi-line body is joined into one string
            // before it is parsed.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();


            requestResult.setInputData(result.toString());
            Log.d(LOG_TAG, "Resul length: " + result.length());
            // A body that is not a JSON object throws JSONException to the caller, which skips the
            // disconnect and the captcha reset below.
            jsonObject = new JSONObject(result.toString());

            if(jsonObject.has("user_id")){
                userID = jsonObject.getString("user_id");
                Log.d(LOG_TAG, userID);
                appSettings.setUserID(userID);
            }

            if(jsonObject.has("token")){
                parseHttpAuth(jsonObject);
            }

        } else if (location != null){
            URL url_location = new URL(location);
            Log.d(LOG_TAG, "location  -> " + url_location);
            jsonObject = makeHttpRequestAuthRedirects(url_location, data);
        } else {
            try {
                String json;
                String newjson="";

                // цикл чтения
                try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getErrorStream(),"UTF-8"))) {
                    while((json = bufferedReader.readLine()) != null){
                        newjson+=json;
                    }
                    // сам вывод
                    System.out.println(newjson);

                    json = newjson.toString();

                    jsonObject = new JSONObject(json);
                }

            } catch(Exception e) {
                e.printStackTrace();
            }

        }
        // Reached only when nothing above threw. Clearing the captcha here means a stored answer
        // goes out with at most one completed attempt.
        conn.disconnect();
        appSettings.setCapcha("");
        return jsonObject;
    }

    /**
     * Repeats the auth POST at the URL taken from a Location header, with the caller's encoded
     * body. It handles 200 and error replies the same way as makeHttpRequestAuth but has no
     * Location branch, so a further redirect ends in the error-body path.
     */
    public JSONObject makeHttpRequestAuthRedirects(URL url_location, String data) throws IOException, JSONException {
        HttpsURLConnection conn = (HttpsURLConnection) url_location.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setSSLSocketFactory(getSSLContext().getSocketFactory());

        if (cookiePBX.equals(""))
            Log.d(LOG_TAG, "No Cookie");
        else {
            conn.setRequestProperty("Cookie", cookiePBX);
            System.setProperty("Cookie", cookiePBX);
        }


        OutputStream os = conn.getOutputStream();
        os.write(data.getBytes("UTF-8"));
        os.close();

        // Every status other than 200, including another redirect, goes to the error-body branch
        // below.
        HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode);

        List<String> cookies = conn.getHeaderFields().get("Set-Cookie");

        Log.d(LOG_TAG, "Cookie count -> " + (cookies != null ? cookies.size() : 0));

        if (cookies != null) {
            for (int x = 0; x < cookies.size(); x++) {
                Log.d(LOG_TAG, "Cookie  -> " + cookies.get(x).split("=")[0]);
                if (cookies.get(x).startsWith("PBXADMIN")) {
                    Log.d(LOG_TAG, "Cookie PBXADMIN received");
                    cookiePBX = cookies.get(x).split(";")[0];
                    appSettings.setCookie(cookiePBX);
                }

            }
        }
        JSONObject jsonObject = null;
        if (requestResult.httpResponseCode == HttpsURLConnection.HTTP_OK) {
            String contentType = conn.getContentType();
            String charset = null;

            if (contentType != null) {
                final Matcher m = CHARSET_PATTERN.matcher(contentType);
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
            Log.d(LOG_TAG, "Resul length: " + result.length());
            jsonObject = new JSONObject(result.toString());

            if(jsonObject.has("user_id")){
                userID = jsonObject.getString("user_id");
                Log.d(LOG_TAG, userID);
                appSettings.setUserID(userID);
            }
            if(jsonObject.has("token")){
                parseHttpAuth(jsonObject);

            }

        } else {
            try {
                String json;
                String newjson="";

                // цикл чтения
                try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getErrorStream(),"UTF-8"))) {
                    while((json = bufferedReader.readLine()) != null){
                        newjson+=json;
                    }
                    // сам вывод
                    System.out.println(newjson);

                    json = newjson.toString();

                    jsonObject = new JSONObject(json);
                }

            } catch(Exception e) {
                e.printStackTrace();
            }

        }
        // As in makeHttpRequestAuth, the captcha is cleared only after an exchange that did not
        // throw.
        conn.disconnect();
        appSettings.setCapcha("");
        return jsonObject;
    }

    /**
     * Saves a sign-in reply. The token is split on dots, and its middle part, the JWT payload, is
     * base64url-decoded into JSON, from which exp and the issuer iss are read. If token,
     * refresh_token, exp or iss is missing, a JSONException is thrown before anything is written
     * to AppSettings.
     */
    public void parseHttpAuth(JSONObject jsonObject) throws IOException, JSONException {

        String token = jsonObject.getString("token");
        String refresh_token = jsonObject.getString("refresh_token");

        // The token payload is the second dot-separated part of the JWT, in base64url
        byte[] data = Base64.decode(token.split("\\.")[1], Base64.URL_SAFE);
        String jsonString = new String(data, "UTF-8");
        JSONObject js = new JSONObject(jsonString);
        int exp = js.getInt("exp");
        // The issuer can lack the "/webapi" suffix; the request methods append it and save the
        // result the next time they run.
        host = js.getString("iss");

        if(appSettings==null)
            appSettings = new AppSettings(Application.getInstance().getApplicationContext());

        // A hash in the reply means the account details come from the token itself. The domain and
        // user names are copied into the static fields and the SIP settings together with the
        // hash, and the password is set to the literal "0". A missing user_display_name throws
        // here.
        if(jsonObject.has("hash")){
            domen = js.getString("domain_name");
            login = js.getString("user_name");
            String user_display_name = js.getString("user_display_name");
            String hash = jsonObject.getString("hash");
            appSettings.setAccName(login);
            appSettings.setSipUriName(login);
            appSettings.setSipUriDomen(domen);
            appSettings.setSipUriPass("0");
            appSettings.setSipUriHash(hash);
        }
        // The expiry saved here is the exp of the token payload, which auth() compares with the
        // clock to decide whether to refresh.
        appSettings.setHostWebApi(host);
        appSettings.setTokenWebApi(token);
        appSettings.setRefreshTokenWebApi(refresh_token);
        appSettings.setExpRefreshToken(exp);

    }

    /**
     * Android forbids network calls on the main thread, and this method can make them, so it has
     * to be called from a background thread. Without a stored token it signs in with credentials.
     * With one, it refreshes when the token has expired and otherwise returns a JSON object
     * holding only the stored user_id. It returns null when a request fails.
     */
    public JSONObject auth(){
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());

        JSONObject jsonObject = null;

        if(appSettings.getTokenWebApi().equals("")){
            Log.d(LOG_TAG, "No token");
            try {
                jsonObject = makeHttpRequestAuth();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            long curTime = System.currentTimeMillis();
            int exp = appSettings.getExpRefreshToken();
            Log.d(LOG_TAG, "exp -> " + exp + " "+curTime);
            // Compare the current time truncated to as many digits as exp has
            String sexp = String.valueOf(exp);
            String cur = String.valueOf(curTime);
            int tCur = Integer.parseInt(cur.substring(0, sexp.length()));
            if(tCur > exp) {
                Log.d(LOG_TAG, "currentTimeMillis  +++ ");
                try {
                    jsonObject = requestRefreshToken();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    throw new RuntimeException(e);
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                } catch (KeyStoreException e) {
                    throw new RuntimeException(e);
                } catch (KeyManagementException e) {
                    throw new RuntimeException(e);
                }
            } else {
                Log.d(LOG_TAG, "currentTimeMillis  --- ");
                try {
                    // This synthetic reply carries the same user_id key as a real sign-in, so
                    // callers can check both the same way.
                    jsonObject = new JSONObject();
                    jsonObject.put("user_id", appSettings.getUserID());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return  jsonObject;
    }

    /**
     * Exchanges the stored refresh token and fingerprint for new tokens at host +
     * "/auth/refresh_token". Unlike the other requests it sends no Cookie header, but it still
     * saves a PBXADMIN cookie it receives. On any status other than 200 it falls back to a full
     * credential sign-in and returns that reply.
     */
    public JSONObject requestRefreshToken() throws IOException, JSONException, CertificateException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {

        appSettings = new AppSettings(Application.getInstance().getApplicationContext());

        String data;
        data = null;
        try {
            data = URLEncoder.encode("refresh_token", "UTF-8") + "=" + URLEncoder.encode(appSettings.getRefreshTokenWebApi(), "UTF-8");
            data += "&" + URLEncoder.encode("fingerprint", "UTF-8") + "=" + URLEncoder.encode(appSettings.getFingerprint(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(host.equals("")) host = appSettings.getHostWebApi();

        if(!host.endsWith("/webapi")){
            host += "/webapi";
            appSettings.setHostWebApi(host);
        }

        URL url = new URL(host+"/auth/refresh_token");

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setSSLSocketFactory(getSSLContext().getSocketFactory());


        OutputStream os = conn.getOutputStream();
        os.write(data.getBytes("UTF-8"));
        os.close();

        HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode);

        List<String> cookies = conn.getHeaderFields().get("Set-Cookie");

        Log.d(LOG_TAG, "Cookie count -> " + (cookies != null ? cookies.size() : 0));

        if (cookies != null) {
            for (int x = 0; x < cookies.size(); x++) {
                Log.d(LOG_TAG, "Cookie  -> " + cookies.get(x).split("=")[0]);
                if (cookies.get(x).startsWith("PBXADMIN")) {
                    Log.d(LOG_TAG, "Cookie PBXADMIN received");
                    cookiePBX = cookies.get(x).split(";")[0];
                    appSettings.setCookie(cookiePBX);
                }

            }
        }
        JSONObject jsonObject = null;
        if (requestResult.httpResponseCode == HttpsURLConnection.HTTP_OK) {
            String contentType = conn.getContentType();
            String charset = null;

            if (contentType != null) {
                final Matcher m = CHARSET_PATTERN.matcher(contentType);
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
            Log.d(LOG_TAG, "Resul length: " + result.length());
            jsonObject = new JSONObject(result.toString());

            // This runs on every 200 reply, so a reply without token or refresh_token throws out
            // of this method and leaves the old tokens in AppSettings.
            parseHttpAuth(jsonObject);

            if(jsonObject.has("user_id")){
                userID = jsonObject.getString("user_id");
                Log.d(LOG_TAG, userID);
                appSettings.setUserID(userID);
            }

        } else {
            try {
                String json;
                String newjson="";

                // Refresh failed: authenticate again with the stored credentials
                jsonObject = makeHttpRequestAuth();
                parseHttpAuth(jsonObject);

                // цикл чтения
                try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getErrorStream(),"UTF-8"))) {
                    while((json = bufferedReader.readLine()) != null){
                        newjson+=json;
                    }
                    // сам вывод
                    System.out.println(newjson);
                }

            } catch(Exception e) {
                e.printStackTrace();
            }

        }
        conn.disconnect();
        appSettings.setCapcha("");
        return jsonObject;
    }

    /**
     * Builds a new TLS context on each call. Two CA certificates from the app assets go into an
     * empty in-memory key store, whose trust manager is consulted first. If it rejects a server
     * chain, the platform's default trust store is tried, while client chains are checked against
     * the bundled store only. Any failure, including a missing asset, becomes a RuntimeException.
     */
    private SSLContext getSSLContext() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = new BufferedInputStream(Application.getInstance().getApplicationContext().getAssets().open("Russian Trusted Sub CA.cer"));
            Certificate ca = cf.generateCertificate(caInput);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initialises an empty store; entries can be added only after it.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            InputStream tInput = new BufferedInputStream(Application.getInstance().getApplicationContext().getAssets().open("ca1.crt"));
            Certificate tca = cf.generateCertificate(tInput);
            System.out.println("ca=" + ((X509Certificate) tca).getSubjectDN());

            keyStore.setCertificateEntry("tca", tca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            final X509TrustManager origTrustmanager = (X509TrustManager)tmf.getTrustManagers()[0];

            TrustManagerFactory systemTmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // Initialising with a null KeyStore loads the platform's default trusted certificates.
            systemTmf.init((KeyStore) null);
            final X509TrustManager systemTrustManager = (X509TrustManager) systemTmf.getTrustManagers()[0];
            TrustManager[] wrappedTrustManagers = new TrustManager[]{new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return origTrustmanager.getAcceptedIssuers();
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType)
                        throws CertificateException {
                    origTrustmanager.checkClientTrusted(certs, authType);
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType)
                        throws CertificateException {
                    try {
                        origTrustmanager.checkServerTrusted(certs, authType);
                    } catch (java.security.cert.CertificateException e) {
                        systemTrustManager.checkServerTrusted(certs, authType);
                    }
                }

            }};

            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered, and a null random
            // source selects the default one.
            context.init(null, wrappedTrustManagers, null);

            return context;

        } catch (java.security.cert.CertificateException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Signs in with the hash key from makeEnterQRCode by posting a JSON body with hash_key and
     * client_ip to host + "/auth/by_hash_key". It returns the parsed reply only for status 200;
     * error bodies are printed and the result stays null. Unlike the credential requests, it does
     * not clear the stored captcha.
     */
    private JSONObject makeHttpRequestQRCode() throws IOException, JSONException {

        JSONObject data = new JSONObject();
        data.put("hash_key", hash_key);
        data.put("client_ip","8.8.8.8");

        // makeEnterQRCode already resolved and saved the host, so this fallback matters only when
        // that call did not run.
        if(host.equals("")) host = appSettings.getHostWebApi();

        if(!host.endsWith("/webapi")){
            host += "/webapi";
            appSettings.setHostWebApi(host);
        }

        URL url = new URL(host+"/auth/by_hash_key");

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setSSLSocketFactory(getSSLContext().getSocketFactory());

        if (cookiePBX.equals(""))
            Log.d(LOG_TAG, "No Cookie");
        else {
            conn.setRequestProperty("Cookie", cookiePBX);
            System.setProperty("Cookie", cookiePBX);
        }


        DataOutputStream localDataOutputStream = new DataOutputStream(conn.getOutputStream());
        localDataOutputStream.writeBytes(data.toString());
        localDataOutputStream.flush();
        localDataOutputStream.close();

        HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode);

        List<String> cookies = conn.getHeaderFields().get("Set-Cookie");

        Log.d(LOG_TAG, "Cookie count -> " + (cookies != null ? cookies.size() : 0));

        if (cookies != null) {
            for (int x = 0; x < cookies.size(); x++) {
                Log.d(LOG_TAG, "Cookie  -> " + cookies.get(x).split("=")[0]);
                if (cookies.get(x).startsWith("PBXADMIN")) {
                    Log.d(LOG_TAG, "Cookie PBXADMIN received");
                    cookiePBX = cookies.get(x).split(";")[0];
                    appSettings.setCookie(cookiePBX);
                }

            }
        }
        JSONObject jsonObject = null;
        if (requestResult.httpResponseCode == HttpsURLConnection.HTTP_OK) {
            String contentType = conn.getContentType();
            String charset = null;

            if (contentType != null) {
                final Matcher m = CHARSET_PATTERN.matcher(contentType);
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
            Log.d(LOG_TAG, "Resul length: " + result.length());
            jsonObject = new JSONObject(result.toString());

            if(jsonObject.has("user_id")){
                userID = jsonObject.getString("user_id");
                Log.d(LOG_TAG, userID);
                appSettings.setUserID(userID);
            }

            // parseHttpAuth saves any token in the reply; a hash in the reply also fills the SIP
            // account settings from the token.
            if(jsonObject.has("token")){
                parseHttpAuth(jsonObject);

            }

        } else {
            // Error bodies are only printed, so the task's onPostExecute receives null and does
            // not open the main screen.
            try {
                String json;
                String newjson="";

                // цикл чтения
                try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getErrorStream(),"UTF-8"))) {
                    while((json = bufferedReader.readLine()) != null){
                        newjson+=json;
                    }
                    // сам вывод
                    System.out.println(newjson);
                }

            } catch(Exception e) {
                e.printStackTrace();
            }

        }
        // The disconnect is reached only when nothing above threw.
        conn.disconnect();
        return jsonObject;
    }
}
