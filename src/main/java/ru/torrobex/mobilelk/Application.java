/*
 * Holds process-wide state through a static self-reference set in the constructor, and offers it
 * as static and instance helpers. It starts and stops EngineService, passes sleep and engine flags
 * to it, and puts that service in the foreground with an ongoing notification on a channel it
 * registers itself. It keeps a registry of UI listeners keyed by listener class, which
 * updateVcards uses to notify contact-list observers. createNotificationManager must run before
 * any remove...Notification call, because only it sets the manager those calls use;
 * NotificationHelper builds the other notifications.
 */
package ru.torrobex.mobilelk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.torrobex.mobilelk.Activity.LauncherActivity;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.BaseUIListener;
import ru.torrobex.mobilelk.data.vcard.OnVcardChangedListener;
import ru.torrobex.mobilelk.helper.NotificationHelper;

public class Application extends android.app.Application {

    /**
     * Set in the constructor, so getInstance succeeds once Android has created the Application
     * object and throws IllegalStateException before that.
     */
    private static Application instance = null;
    private static final String LOG_TAG = "Application";
    private static boolean isSleep = true;
    private static boolean backgraund;
    private static boolean engineServiceStart = false;
    private static boolean engineStart = false;
    /**
     * Handler() binds to the looper of the thread that constructs it, and the Application is
     * created on the main thread, so runOnUiThread and its delayed and remove variants act on the
     * UI thread.
     */
    private  Handler handler = new Handler();

    private static final String foregroundChanel = "PhoneService";
    private static final int foregroundChanelId = 244;

    private static final int developNotificationId = 100;
    private static final int callNotificationId = 93;
    private static final int missCallNotificationId = 94;

    private NotificationManager notificationManager;

    /**
     * While this is true, getUIListeners returns an empty list, so updateVcards reaches no
     * listener; the constructor starts it at false.
     */
    private boolean closed;

    /** Status for know app in foreground */
    private int startStatus = 0;

    /**
     * Each key is a listener interface and its value is an ArrayList of that type, created on
     * first use by getOrCreateUIListeners; that ArrayList is what lets getUIListeners cast the
     * value to List.
     */
    private Map<Class<? extends BaseUIListener>, Collection<? extends BaseUIListener>> uiListeners = new HashMap<Class<? extends BaseUIListener>, Collection<? extends BaseUIListener>>();

    public Application() {
        instance = this;
        this.closed = false;
    }

    public static Application getInstance() {
        if (instance == null) {
            throw new IllegalStateException();
        }
        return instance;
    }

    public boolean getIsSleep(){
        return isSleep;
    }

    public static void setSleep(boolean sleep){
        Log.d("SetSleep",sleep + "");
        AppSettings settings = new AppSettings(getInstance());
        // A request to sleep is turned into false when sleep mode is off in settings, while a wake
        // request always passes. The result is kept for getIsSleep and handed to a running
        // EngineService.
        if(!settings.getIsSleepMode() && sleep) sleep = false;
        isSleep = sleep;
        if(EngineService.getInstance() != null) EngineService.getInstance().setIsSleep(sleep);
    }

    public static void toastim(String text){
        Toast.makeText(instance.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void setBackgraund(boolean backgraund) {
        Log.d("backgraund", backgraund+" backgraund");
        Application.backgraund = backgraund;
    }
    public static boolean isBackgraund() {
        Log.d("backgraund",backgraund+" backgraund");
        return backgraund;
    }
    /**
     * Reuses a running service by calling its startEngine; otherwise it starts the service, which
     * startEngineService skips when SIP is disabled in settings, so the engine is not certain to
     * start.
     */
    public void startEngine() {
        if(EngineService.getInstance() != null) EngineService.getInstance().startEngine();
        else startEngineService();
    }

    public static boolean isEngineStart(){
        return engineStart;
    }

    public static void setEngineStart(boolean b){
        engineStart = b;
    }

    public static void startEngineService(){
        AppSettings settings = new AppSettings(getInstance());
        if(!settings.getIsEnableSip()) return;
        Intent i = new Intent(instance, EngineService.class);
        // From Android 8.0 the service must be started with startForegroundService and must then
        // call startForeground shortly after, which foregroundNotification does on the running
        // EngineService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            instance.startForegroundService(i);
        } else {
            instance.startService(i);
        }
    }

    public static void stopEngineService(){
        // Does nothing when no service instance exists.
        if(EngineService.getInstance() == null) return;
        Context ctx = instance.getApplicationContext();
        instance.stopService(new Intent(ctx, EngineService.class));
    }

    public static boolean getIsEngineServiceStart(){
        return engineServiceStart;
    }

    public static void setIsEngineServiceStart(boolean engineServiceStart){
        Application.engineServiceStart = engineServiceStart;
    }

    /**
     * startStatus counts started activities, so these two calls must come in pairs; two starts and
     * one stop leave 1, and isAppInForeground stays true.
     */
    public void onActivityStarted(Activity activity) {
        startStatus++;
    }

    public void onActivityStopped(Activity activity) {
        startStatus--;
    }

    /**
     * Check - is app in foreground or not
     *
     * @return true if at least one activity is started
     */
    public boolean isAppInForeground() {
        return startStatus > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(getApplicationContext());
    }

    /**
     * Stops the engine service
     */
    public void onServiceDestroy() {
        stopEngineService();
    }

    /**
     * Notify all listener about contact list update
     */
    public void updateVcards(){
        // Iterates an unmodifiable view of the live list, so a listener that adds or removes an
        // OnVcardChangedListener inside onVcardChanged makes the loop fail with
        // ConcurrentModificationException.
        for (OnVcardChangedListener l : getInstance().getUIListeners(OnVcardChangedListener.class)){
            l.onVcardChanged(true);
        }
    }

    /**
     * Creating the list on first lookup means get, add and remove never see null; the unchecked
     * cast holds because addUIListener only stores values of type T under key T.
     */
    @SuppressWarnings("unchecked")
    private <T extends BaseUIListener> Collection<T> getOrCreateUIListeners(Class<T> cl) {
        Collection<T> listeners = (Collection<T>) this.uiListeners.get(cl);
        if (listeners == null) {
            listeners = new ArrayList<T>();
            this.uiListeners.put(cl, listeners);
        }
        return listeners;
    }

    public <T extends BaseUIListener> List<T> getUIListeners(Class<T> cl) {
        if (this.closed) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList((List<T>) getOrCreateUIListeners(cl));
    }

    /**
     * Duplicates are kept, so adding one listener twice notifies it twice, and each
     * removeUIListener call drops one occurrence.
     */
    public <T extends BaseUIListener> void addUIListener(Class<T> cl, T listener) {
        getOrCreateUIListeners(cl).add(listener);
    }

    public <T extends BaseUIListener> void removeUIListener(Class<T> cl, T listener) {
        getOrCreateUIListeners(cl).remove(listener);
    }

    public void runOnUiThread(Runnable runnable){
        handler.post(runnable);
    }
    public void removeOnUiThread(Runnable runnable){handler.removeCallbacks(runnable);}
    public void runOnUiThreadDelay(Runnable r,long time){
        handler.postDelayed(r,time);
    }

    public void createNotificationManager(){
        // Both branches set notificationManager; on Android 8.0 and above the channel that
        // foregroundNotification posts to is also registered, since NotificationChannel exists
        // only from that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            createNotificationChannel();
        }
    }

    public void foregroundNotification(){
        Notification notification;
        Bitmap bm=BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo);
        Intent launchIntent = new Intent(getInstance().getApplicationContext(), LauncherActivity.class);
        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability, so only FLAG_MUTABLE is
        // passed; below that, FLAG_ONE_SHOT also limits the intent to a single send.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_MUTABLE);
        }
        else{
             pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
        }

        // The channel id must match the one registered in createNotificationChannel, or on Android
        // 8.0 and above the notification is not shown; setOngoing keeps the user from swiping it
        // away.
        notification = new NotificationCompat.Builder(this,foregroundChanel)
                .setContentIntent(pendingIntent)
                .setContentTitle(getText(R.string.app_name))
                .setSmallIcon(R.drawable.ic_logo)
                .setLargeIcon(bm)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // EngineService.getInstance() must be non-null here; calling this without a running
        // service throws NullPointerException.
        EngineService.getInstance().startForeground(foregroundChanelId,notification);
    }

    private void createNotificationChannel() {
        String channelId = foregroundChanel;
        String channelName = foregroundChanel;
        // Id and name are both "PhoneService", and IMPORTANCE_NONE is the lowest importance level
        // a channel can have.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);
    }

    public void isShowDevelopNotification(){
        AppSettings settings = new AppSettings(this);
        // Shows the development notification only when debug mode is set in AppSettings; otherwise
        // does nothing.
        if(settings.getIsDebugMode()) showDevelopNotification();
    }
    public void showDevelopNotification(){
        NotificationHelper notificationHelper = new NotificationHelper(this);
        notificationHelper.createDevelopNotification(developNotificationId);
    }
    public void removeDevelopNotification(){
        // Uses the manager set by createNotificationManager, so that method must have run first,
        // as for the other remove...Notification methods.
        notificationManager.cancel(developNotificationId);
    }
    public void showCallNotification(Intent intent, PendingIntent hangupPendingIntent){
        // A null intent means no call notification is built at all.
        if(intent == null) return;
        NotificationHelper notificationHelper = new NotificationHelper(this);
        notificationHelper.setIntent(intent);
        notificationHelper.createCallNotification(callNotificationId);
    }
    public void removeCallNotification(){
        notificationManager.cancel(callNotificationId);
    }
    public void showMissCallNotification(String phone){
        String title = getResources().getString(R.string.miss_call);
        String text = phone;
        // Tapping the missed-call notification opens LauncherActivity, and the phone string
        // appears unchanged as its text.
        Intent intent = new Intent(this, LauncherActivity.class);
        NotificationHelper notificationHelper = new NotificationHelper(this);
        notificationHelper.setIntent(intent);
        notificationHelper.createNotification(title,text,missCallNotificationId);
    }
    public void removeMissCallNotification(){
        notificationManager.cancel(missCallNotificationId);
    }
}
