/*
 * Handles Firebase push messages. A notification payload is shown as a local notification, and a
 * data payload is checked against the user's SIP URI from AppSettings. Only a matching URI with
 * the category inboundCall leads to further steps: the action is reported to the server, the
 * caller's number and name are copied into Constants, and then either the call engine is started
 * or a missed call is recorded. The displayName and callNumber fields carry the parsed values from
 * parseData to the later steps for the same message.
 */
package ru.torrobex.mobilelk.Firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.NotificationHelper;
import ru.torrobex.mobilelk.helper.http.RegisterUserDevice.UserDeviceData;

public class FcmReceiveService extends FirebaseMessagingService {

    /**
     * Set only inside the token callback, so it holds the last token this service instance
     * fetched.
     */
    String firebaseMessagingToken;
    private String displayName = null;
    private String callNumber = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("FcmMsg", "Create");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getNotification() != null) {
            //Отображаем уведомление из пуша
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
        // A message with both payloads is shown and also parsed, so one push can both display a
        // notification and trigger call handling.
        if (remoteMessage.getData() != null) {
            parseData(remoteMessage);
        }
        Log.d("FcmMsg", remoteMessage.getData().get("sip_uri")+" "+remoteMessage.getData().get("category")+" "+remoteMessage.getData().get("number"));
    }

    private void parseData(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A missing or mismatched sip_uri returns before the fields are written, so displayName
        // and callNumber keep their values from an earlier message.
        if (!compareSipUri(data.get("sip_uri")))
            return;
        callNumber = data.get("number");
        displayName = data.get("display-name");
        parseAction(data.get("category"));
    }

    private boolean compareSipUri(String serverSipUri) {
        if (TextUtils.isEmpty(serverSipUri)) return false;
        AppSettings settings = new AppSettings(this);
        // This is an exact, case-sensitive match on name@domain. For example, name "100" with
        // domain "pbx" builds "100@pbx", which matches only a sip_uri of exactly "100@pbx".
        String userSipUri = settings.getSipUriName() + "@" + settings.getSipUriDomen();
        Log.d("CompareFcmSipUri", userSipUri + " * " + serverSipUri);
        if (userSipUri.equals(serverSipUri))
            return true;
        else return false;
    }

    private void parseAction(String category) {
        if (TextUtils.isEmpty(category)) return;
        // Categories other than inboundCall fall through and do nothing. registerOnServer runs
        // first, so Constants already holds the caller details when inboundCall starts the engine.
        switch (category) {
            case "inboundCall":
                registerOnServer("inboundCall");
                inboundCall();
                break;
        }
    }

    private void showNotification(String title, String messageBody) {
        NotificationCompat.Builder notificionBuilder = new NotificationCompat.Builder(this, NotificationHelper.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_color_logo)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(messageBody);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification shows only on an existing channel: NotificationHelper's one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(NotificationHelper.NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH));
        // The notification id is always 0, so a newer push replaces the notification shown before
        // it instead of adding another.
        notificationManager.notify(0, notificionBuilder.build());
    }

    private void registerOnServer(String serverAction) {
        // getToken completes asynchronously, so the lines after this call run at once and do not
        // wait for the token to be stored.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        if (task.getResult() != null) {
                            firebaseMessagingToken = Objects.requireNonNull(task.getResult());
                            Log.d("firebaseMessagingToken", "token received");
                            AppSettings appSettings = new AppSettings(FcmReceiveService.this);
                            appSettings.setDevToken(firebaseMessagingToken);
                        }
                    }
                });

        UserDeviceData userDeviceData = new UserDeviceData(this);
        userDeviceData.sendDataToServer(serverAction);
        // These values are null when the push carried no number or display-name key.
        Constants.pushDisplayName = displayName;
        Constants.pushCallNumber = callNumber;
    }

    private void inboundCall() {
        AppSettings mAppSettings = new AppSettings(this);
        Log.d("FcmMsg", "FcmMsg "+ displayName+" "+callNumber+" "+(mAppSettings.getIsBackgroundCalls()?"true":"false"));

        // With background calls on, the engine is started to take the call. Otherwise, and only
        // while the engine service is not running, a missed-call notification is shown and the
        // stored count rises by one, e.g. from 2 to 3.
        if (mAppSettings.getIsBackgroundCalls()) {
            Application.getInstance().startEngine();
        } else {
            if (!Application.getInstance().getIsEngineServiceStart()) {
                Application.getInstance().showMissCallNotification(displayName);
                mAppSettings.setMissCallsCount(mAppSettings.getMissCallsCount() + 1);
            }
        }

    }

}
