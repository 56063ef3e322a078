package ru.torrobex.mobilelk.helper.http.RegisterUserDevice;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.data.AppSettings;

/**
 * Registers this device with the contacts gate (AppSettings.getContactsGate, the web API host):
 * POST {gate}/device with a JSON body holding the action ("Registration" after SIP registration,
 * "inboundCall" on a call push), the device data, the push token and the SIP URI. The reply's
 * Result and ResultMessage are stored in AppSettings.
 */
public class UserDeviceData {

    private static final String LOG_TAG = "UserDeviceData";
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    private final Context context;
    private final AppSettings appSettings;

    public UserDeviceData(Context context) {
        this.context = context;
        appSettings = new AppSettings(context);
        // The static device data and the instance id are stored once, on first use.
        if (!appSettings.isSetStaticData()) saveStaticData();
    }

    private void saveStaticData() {
        String devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        appSettings.saveStaticData(Build.MANUFACTURER, Build.MODEL, devId == null ? "" : devId);
        appSettings.setInstanceUuid(appSettings.getInstanceUuid());
        appSettings.setStaticData(true);
    }

    /**
     * Returns at once; the request runs on its own thread. Without a gate nothing is sent.
     */
    public void sendDataToServer(String action) {
        final String gate = appSettings.getContactsGate();
        if (gate.isEmpty()) return;
        final JSONObject body = new JSONObject();
        try {
            body.put("action", action);
            body.put("sip_uri", appSettings.getSipUriName() + "@" + appSettings.getSipUriDomen());
            body.put("token", appSettings.getDevToken());
            body.put("device_type", appSettings.getDevType());
            body.put("device_name", appSettings.getDevName());
            body.put("device_model", appSettings.getDevModel());
            body.put("device_id", appSettings.getDevId());
            body.put("instance_uuid", appSettings.getInstanceUuid());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        new Thread(() -> {
            try {
                makeRequest(gate + "/device", body);
            } catch (IOException | JSONException e) {
                Log.w(LOG_TAG, "Device registration failed: " + e);
            }
        }, LOG_TAG).start();
    }

    private void makeRequest(String address, JSONObject body) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        if (!appSettings.getCookie().isEmpty())
            conn.setRequestProperty("Cookie", appSettings.getCookie());
        if (!appSettings.getTokenWebApi().isEmpty())
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());

        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }

        int code = conn.getResponseCode();
        String message = conn.getResponseMessage();
        Log.d(LOG_TAG, "Code -> " + code);
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        StringBuilder reply = new StringBuilder();
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) reply.append(line);
            }
        }
        conn.disconnect();

        // A reply without the two keys stores the HTTP code and message instead.
        JSONObject json = reply.toString().trim().startsWith("{") ? new JSONObject(reply.toString()) : new JSONObject();
        appSettings.setResult(json.optInt("Result", code));
        appSettings.setResultMessage(json.optString("ResultMessage", message == null ? "" : message));
    }
}
