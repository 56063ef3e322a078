/*
 * Keeps the stored Firebase device token current: when Firebase reports a new token, the service
 * requests the current token and saves it through AppSettings.setDevToken.
 */
package ru.torrobex.mobilelk.Firebase;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Objects;

import ru.torrobex.mobilelk.data.AppSettings;

public class FirebaseInstanceId extends FirebaseMessagingService {

    String firebaseMessagingToken;
    @Override
    public void onNewToken(String newToken) {
        // The saved value comes from getToken's result rather than from newToken. A failed task or
        // a null result leaves the stored token unchanged.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        if (task.getResult() != null) {
                            // The token is also kept in the firebaseMessagingToken field of this
                            // service instance.
                            firebaseMessagingToken = Objects.requireNonNull(task.getResult());
                            Log.d("firebaseMessagingToken", "token received");
                            AppSettings appSettings = new AppSettings(FirebaseInstanceId.this);
                            appSettings.setDevToken(firebaseMessagingToken);
                        }
                    }
                });
    }
}
