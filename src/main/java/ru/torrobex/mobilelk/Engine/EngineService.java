/*
 * Runs the VoIP engine as an Android service: it starts the SIP SDK, keeps the list of calls,
 * drives call sounds, audio mode and call history, and passes SDK state to UI listeners. onCreate
 * stores the static instance, takes a wake lock, builds its helpers, the network monitor and the
 * airplane-mode receiver, then calls startEngine, which loads the SDK, gives it voipMsgHandler and
 * adds the account. SDK messages arrive in handleMessage and go to callStart, updateInfoSdkCall
 * and callEnd, which share infoSdkCall and infoSdkCalls. While the service sleeps, a countdown
 * timer can stop the SDK client. A draggable overlay window can also show a video call preview.
 */
package ru.torrobex.mobilelk.Engine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.torrobex.mobilelk.Activity.CallActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.OverlayPermissionDialog;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.ContactLoader;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.history.CallHistoryManager;
import ru.torrobex.mobilelk.data.vcard.OnVcardChangedListener;
import ru.torrobex.mobilelk.helper.SoundPlayer;
import ru.torrobex.mobilelk.helper.http.RegisterUserDevice.UserDeviceData;
import ru.torrobex.sdk_voip.ConfigurationNotifier.ConstantsSDK;
import ru.torrobex.sdk_voip.ConfigurationNotifier.SdkPresence;
import ru.torrobex.sdk_voip.SipAccound.InfoSdkAccount;
import ru.torrobex.sdk_voip.SipCall.InfoSdkCall;
import ru.torrobex.sdk_voip.SipSdkEvent;

import sl.rakoto.network_monitoring.ConnectInfo;
import sl.rakoto.network_monitoring.ConnectStateListener;
import sl.rakoto.network_monitoring.NetworkMonitor;

public class EngineService extends Service implements Handler.Callback
{
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the service is
     * created and after it is destroyed.
     */
    private static EngineService instance = null;

    /**
     * Built by initWindowLayoutParams only when overlay permission is granted. The touch listener
     * changes its x and y, and the show/hide control methods change its width and height, before
     * passing it back to updateViewLayout.
     */
    private   WindowManager.LayoutParams        layoutParams = null;

    //   точка входа
    private Context  context = null;
    //   настрйки
    private AppSettings appSettings;
    /**
     * A new instance is made on each registerOnServer call, which sends the registration action.
     */
    private UserDeviceData userDeviceData;

    //  блокировка
    private PowerManager.WakeLock wakeLock;                  // wake lock
    /**
     * Written by setIsSleep and WorkReceiver. While true, network address changes and airplane
     * mode changes do not touch registration, presence updates are not broadcast, and the work
     * timer may stop the SDK client.
     */
    private boolean isSleep = false;

    /**
     * Made by startLoadContacts; onDestroy and stopLoadContacts abort it. The reference is kept
     * after abort.
     */
    private ContactLoader contactLoader = null;                    // загрузчик контактов

    //  работа с данными приложения
    private DbController controllerDb = null;

    //  звуки
    private SoundPlayer soundPlayer = null;
    /**
     * Its mode is switched to MODE_IN_COMMUNICATION when an update reports a connected call, and
     * back to MODE_NORMAL in callEnd.
     */
    private AudioManager audioManager = null;

    // работа с базой звонков
    private CallHistoryManager callHistoryManager = null;

    // управление СДК
    private InfoSdkAccount infoSdkAccount = null;
    /**
     * The last call passed to callStart or updateInfoSdkCall. callEnd sets it to null, and
     * setIsSleep and controlCallSoundNotification read it.
     */
    private InfoSdkCall             infoSdkCall = null;
    /**
     * Newest call first, because callStart inserts at index 0. Entries are replaced by call ID on
     * update, removed immediately on hangup, and removed deleteInfoSdkCallTime ms after callEnd.
     */
    private List<InfoSdkCall>       infoSdkCalls = new ArrayList<>();
    private boolean                 isAnotherCall = true;
    /**
     * Delay in milliseconds before an ended call leaves infoSdkCalls. With 3000, a call that ends
     * at time t is still listed until t+3000 ms, so listeners can still read its final state.
     */
    private long                    deleteInfoSdkCallTime = 3000;
    private String                  outCallDisplayName = "";
    /**
     * makeCall refuses a new call when getActiveCallsCount equals this value. With 1, a second
     * call is blocked while any listed entry is neither disconnected nor disconnected-fail.
     */
    private int                     maxActiveCallsCount = 1;
    /**
     * Appended to the "account offline" toast in makeCall and replaced through setAccPresetStatus.
     */
    private String                  accPresetStatus = "Offline";

    /**
     * Last code passed to onSipEvent; resetSipEventCode sets it back to 0.
     */
    private int                    sipEventCode = 0;
    /**
     * Holds the last SDK state that parseSdkEvents recorded (running or closing); 0 until one
     * arrives.
     */
    private int                       engineStateCode = 0;

    /**
     * Built in onCreate with this service as its callback, so it uses the looper of the thread
     * that runs onCreate. startEngine hands it to the SDK listener.
     */
    private Handler voipMsgHandler = null;

    /**
     * A single slot for each listener type: calling a setter replaces the previous listener.
     */
    private OnCallStateListener     onCallStateListener = null;
    private OnInfoSdkCallListener   onInfoSdkCallListener = null;
    private OnCallTypeListener      onCallTypeListener = null;
    private OnCameraStateListener   onCameraStateListener = null;

    private WorkReceiver workReceiver = null;
    /**
     * Countdown that ends sleep mode by stopping the SDK client; startWorkTimer cancels any
     * earlier one first, so at most one countdown runs at a time.
     */
    private CountDownTimer timer;

    // переменные для прыжков сети
    private String ipAddress = "";
    private NetworkMonitor networkMonitor;
    /**
     * Built by initNetworkListener before initNetworkMonitor, which passes it to the monitor.
     */
    private ConnectStateListener networkConnectStateListener;

    private BroadcastReceiver airplaneModeReceiver = null;
    /**
     * Registered on each callStart and unregistered in callEnd. The null check in
     * unRegisterPhoneReceiver makes repeated unregister calls do nothing.
     */
    private BroadcastReceiver phoneCallReceiver = null;

    // превью видео вызова
    private OverlayPermissionDialog overlayPermissionDialog;
    private WindowManager windowManager;
    private RelativeLayout videoPreviewLayout;
    private SurfaceView videoPreviewSurface;
    private RelativeLayout videoPreviewControlLayout;
    private AppCompatImageButton closePreviewBtn;
    private AppCompatImageButton openCallBtn;
    private AppCompatImageButton hangupPreviewBtn;
    private View.OnClickListener videoPreviewOnClickListener;
    private View.OnTouchListener videpPreviewOnTouchListener;
    /**
     * Toggled by each tap on the preview and reset to false by closeVideoPreview, so the next
     * preview opens with its buttons hidden.
     */
    private boolean isShowVideoPreviewBtns = false;
    /**
     * Intent that the preview's open-call button starts; nothing happens while it is null.
     */
    private Intent videoPreviewCallIntent;
    /**
     * Set when showVideoPreview finds no overlay permission. showOverlayPermissionDialog reads it
     * and clears it, so one request gives at most one dialog.
     */
    private boolean showOverlayPermissionDialog = false;

    /**
     * Set once startLoadContacts has authorized the loader and subscribed the tracked contacts;
     * further calls return early until onDestroy clears it.
     */
    boolean isPresence = false;
    //##############################################################################################################

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first, so code run during the rest of startup can already reach the service
        // through getInstance.
        EngineService.instance = this;
        Application.getInstance().createNotificationManager();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock keeps the CPU running with the screen off. It is acquired with no
        // timeout and held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "softphone::voip_service_wakelock");
        wakeLock.acquire();

        // The application context outlives this service; SoundPlayer, AudioManager, AppSettings
        // and SDK library loading all receive it.
        context = Application.getInstance().getApplicationContext();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The click and touch listeners are made now so that showVideoPreview can attach them to
        // each inflated preview.
        initVideoPreviewListeners();

        soundPlayer = new SoundPlayer(context);

        controllerDb = new DbController();
        callHistoryManager = new CallHistoryManager();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        appSettings = new AppSettings(context);

        voipMsgHandler = new Handler(this);


        // The listener must exist before initNetworkMonitor hands it to the monitor, and
        // monitoring starts only after both are set up.
        initNetworkListener();
        initNetworkMonitor();
        networkMonitor.startNetworkMonitoring();
        initWorkCycleReceiver();
        registerAirplaneReceiver();

        // Debug mode is switched off on each service start.
        appSettings.setIsDebugMode(false);
        Application.getInstance().isShowDevelopNotification();
        Application.getInstance();

        // The service-start flag is set before startEngine, which itself returns early if the
        // engine-start flag is already true.
        Application.setIsEngineServiceStart(true);
        startEngine();
        Log.d("EngineService", "StartEngineService");
    }
    //##############################################################################################################

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start command puts the service in the foreground with its notification.
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start intent arrives.
        Application.getInstance().foregroundNotification();
        return Service.START_NOT_STICKY;

    }
    //##############################################################################################################

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stopping the client also clears the engine-start flag, so the next onCreate's
        // startEngine loads the SDK again.
        stopSipEventSdk();
        isPresence = false;
        EngineService.instance = null;

        if (contactLoader != null)  contactLoader.abort();
        // Releases the wake lock acquired in onCreate; the lock is not reference-counted beyond
        // that one acquire.
        wakeLock.release();
        soundPlayer.stop();

        stopLoadContacts();
        networkMonitor.stopNetworkMonitoring();
        unregisterAirplaneReceiver();

        Application.getInstance();
        Application.setIsEngineServiceStart(false);
        stopWorkTimer();
        // Listeners are told that the engine stopped after the timers and receivers have been torn
        // down.
        engineCycleNotify(EngineCodes.ENGINE_CYCLE_STOPED);
        Log.d("EngineStop", "Engine stoped");
    }
    //##############################################################################################################

    @Override
    public boolean handleMessage(Message msg)
    {
        // Runs on the looper of voipMsgHandler; the type of msg.obj depends on msg.what and is
        // cast without a check.
        switch (msg.what)
        {
            case ConstantsSDK.VOIP_SDK_DEBUG_TRACE_LOG:
                 String traceLog = (String) msg.obj;
                break;

                // Обрабатываем состояние аккаунта
            case ConstantsSDK.VOIP_SDK_ACCOUNT_CHANGE:
                InfoSdkAccount infoSdkAccount = (InfoSdkAccount) msg.obj;
                setInfoSdkAccount(infoSdkAccount);
                break;

                // cтатус пользователя
            case ConstantsSDK.VOIP_SDK_ACCOUNT_PRESENCE:
                SdkPresence sdkPresence = (SdkPresence) msg.obj;
                break;

                // cтатус Вновь созданного вызова исходящий или входящий
                case ConstantsSDK.VOIP_SDK_START_CALL:
                    InfoSdkCall infoSdkCall = (InfoSdkCall) msg.obj;
                    callStart(infoSdkCall);
                    break;

                // Обновили звонок
                case ConstantsSDK.VOIP_SDK_UPDATE_CALL:
                    InfoSdkCall updatedCall = (InfoSdkCall) msg.obj;
                    updateInfoSdkCall(updatedCall);
                    break;

                // Освобождение звонка
                case ConstantsSDK.VOIP_SDK_INACTIVE_CALL:
                    InfoSdkCall endedCall = (InfoSdkCall) msg.obj;
                    callEnd(endedCall);
                    break;

            case ConstantsSDK.VOIP_SDK_EVENT:
                ContentValues sdkEventValues = (ContentValues) msg.obj;
                // The event code must be an Integer stored under "SDK_EVENT_CODE"; the cast
                // unboxes it to an int.
                parseSdkEvents((int) sdkEventValues.get("SDK_EVENT_CODE"));
                break;

            case ConstantsSDK.VOIP_SDK_SIP_EVENT:
                ContentValues sipEventValues = (ContentValues) msg.obj;
                onSipEvent((int) sipEventValues.get("SDK_EVENT_CODE"));
                break;
            case ConstantsSDK.VOIP_SDK_PRESENCE:
                SdkPresence contactPresence = (SdkPresence) msg.obj;
                onPresenceStatusListener(contactPresence);
                break;
        }

        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }
    //##############################################################################################################
    //......................................  РЕГИСТРАЦИЯ ->>>

    public void setInfoSdkAccount(InfoSdkAccount infoSdkAccount)
    {
        // A null account update is ignored. An update with no authorization state is reported as
        // not authorized, and the earlier account is kept.
        if (infoSdkAccount == null) return;
        if (infoSdkAccount.getAccountIsAuthorized() == null)
        {
            sendStatusInfo(EngineCodes.SIP_ACCOUNT_NOT_AUTHORIZED);
            return;
        }
        this.infoSdkAccount = infoSdkAccount;
        Log.d("AccountIsAuthorized", "setInfoSdkAccountIsAuthorized: " + infoSdkAccount.getAccountIsAuthorized());
        // The raw authorization state goes to the listeners. Only a state other than
        // not-authorized continues to server registration.
        sendStatusInfo(infoSdkAccount.getAccountIsAuthorized());
        if (infoSdkAccount.getAccountIsAuthorized() == EngineCodes.SIP_ACCOUNT_NOT_AUTHORIZED) return;
        registerOnServer();
    }

    //#############################################################################################################
    //......................................   В Ы З О В   ->>>>>>>>>>>>>>

    // ->>>>>>>>>>>>>>>>>>    С Т А Р Т     ->>>>>>>>>>>>>>>>>>>>>>>

    private void callStart(InfoSdkCall infoSdkCall)
    {
        Log.d("CallStart", "Call Start");
        // The new call becomes the current call and goes to the front of the list, so index 0 is
        // the most recent call.
        this.infoSdkCall = infoSdkCall;
        infoSdkCalls.add(0, infoSdkCall);
        // An "unknown" remote name is blanked before the activity opens. The name must not be
        // null, because equals is called on it.
        if (infoSdkCall.getRemoteDisplayName().equals("unknown")) infoSdkCall.setRemoteDisplayName("");

        // The call screen opens and the phone-state receiver is registered for every new call,
        // outgoing or incoming.
        openCallActivity(infoSdkCall);
        registerPhoneReceiver();
        if (infoSdkCall.getActiveTypeDescription() != null) {
            // The ringtone is requested only for a call whose type description is exactly
            // "INCOMING_CALL".
            if (infoSdkCall.getActiveTypeDescription().equals("INCOMING_CALL")) {
            controlCallSoundNotification(true);}
        }
    }
    // ->>>>>>>>>>>>>>>>>>    В Ы П О Л Н Е Н И Е    ->>>>>>>>>>>>>>>>>>>>>>>

    private void updateInfoSdkCall(InfoSdkCall infoSdkCall)
    {
        // Null updates and idle calls are dropped before they can replace the current call.
        if (infoSdkCall == null || infoSdkCall.getActiveType() == ConstantsSDK.IDLE_CALL) return;

        this.infoSdkCall=infoSdkCall;

        if (infoSdkCall.getRemoteDisplayName().equals("unknown")) infoSdkCall.setRemoteDisplayName("");
        // A connected state switches audio to MODE_IN_COMMUNICATION; the mode is logged before and
        // after the switch.
        if (infoSdkCall.getState().equals("SipCallStateConnected")) {
            long mode = audioManager.getMode();
            Log.e("Engine audio", "audio mode " + mode);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mode = audioManager.getMode();
            Log.e("Engine audio", "change audio mode " + mode);
        }
        // Replaces the listed entry that has the same call ID; a call ID that callStart never
        // added is not added here.
        updateInfoSdkCallsItem(infoSdkCall);


        // The single call-state listener gets only the state code, and the info listener gets the
        // whole updated call.
        if (onCallStateListener != null) onCallStateListener.callState(infoSdkCall.getStateCode());
        if (onInfoSdkCallListener != null) onInfoSdkCallListener.update(infoSdkCall);

        Log.d("UpdateInfoSdkCall", "End update info sdk call");

    }
    //#####ОЧИСТКА   //->>>>>>>>>>>>>>>>>>>>>>>>>
    public void callEnd(InfoSdkCall endedCall)
    {
        // The history entry is saved before the call leaves the list or the audio mode changes.
        unRegisterPhoneReceiver();
        saveCallHistory(endedCall);

        long mode = audioManager.getMode();
        Log.e("Engine audio", "audio mode " + mode);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        mode = audioManager.getMode();
        Log.e("Engine audio", "change audio mode " + mode);
        
        // The entry is removed after deleteInfoSdkCallTime ms on a timer thread, so
        // getInfoSdkCalls still returns it in the meantime.
        startRemoveInfoSdkCallsItem(endedCall.getCallID());

        if (onCallStateListener != null) onCallStateListener.callState(endedCall.getStateCode());
        // When asleep or in the background, the work timer is started through
        // Application.runOnUiThread, so the CountDownTimer is created there rather than on the SDK
        // handler thread.
        if (isSleep || Application.isBackgraund())
        {
            Application.getInstance().runOnUiThread(() -> {
                startWorkTimer();
            });

        }

        Log.d("onCallInactive", "End inactive.");


        // With the current call cleared first, controlCallSoundNotification skips its state check
        // and stops the sound.
        this.infoSdkCall = null;
        controlCallSoundNotification(false);
        Application.getInstance().removeCallNotification();
    }



    /**
     * Scans for the first entry whose call ID matches and overwrites it in place. For example,
     * with a list of [B, A], an update for A replaces index 1 and keeps the order.
     */
    public void updateInfoSdkCallsItem(InfoSdkCall infoSdkCall)
    {
        int index = -1;
        for (int i = 0; i< infoSdkCalls.size(); i++)
        {
            if (infoSdkCalls.get(i).getCallID().equals(infoSdkCall.getCallID()))
            {
                index = i;
                if(infoSdkCalls.get(i).getStateCode() < EngineCodes.SIP_CALL_STATE_CONNECTED && infoSdkCall.getStateCode() == EngineCodes.SIP_CALL_STATE_CONNECTED)
                    index = i;

                break;
            }
        }
        if (index != -1) infoSdkCalls.set(index, infoSdkCall);
    }
    // Удаление звонков из списка

    private void startRemoveInfoSdkCallsItem(String callId)
    {
        // Each ended call gets its own java.util.Timer, whose task runs on that timer's background
        // thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run() {
                removeInfoSdkCallsItem(callId);
            }
        }, deleteInfoSdkCallTime);
    }

    /**
     * Removes only the first entry with a matching ID. An ID that is not listed does nothing, so
     * the delayed removal after a hangup finds nothing left to remove.
     */
    private void removeInfoSdkCallsItem(String callId)
    {
        int index = -1;
        for (int i = 0; i< infoSdkCalls.size(); i++)
        {
            Log.d("RemoveInfoSdkCallsItem", infoSdkCalls.get(i).getCallID() + "   " + callId);
            if (infoSdkCalls.get(i).getCallID().equals(callId))
            {
                index = i;
                break;
            }
        }
        if (index != -1) infoSdkCalls.remove(index);
    }

    private void clearInfoSdkCalls()
    {
        // The clear runs while holding the list's monitor, the same lock that getActiveCallsCount
        // takes.
        synchronized(infoSdkCalls)
        {
            infoSdkCalls.clear();
        }
    }

    // подсчёт активных звонков
    private int getActiveCallsCount()
    {
        // Counts every entry that is not disconnected or disconnected-fail. For example,
        // [connected, disconnected, ringing] gives 2.
        int activeCallsCount = 0;
        synchronized(infoSdkCalls)
        {
            for (InfoSdkCall sdkCall : infoSdkCalls)
            {
                if (sdkCall.getStateCode() == EngineCodes.SIP_CALL_STATE_DISCONNECTED || sdkCall.getStateCode() == EngineCodes.SIP_CALL_STATE_DISCONNECTED_FAIL) continue;
                activeCallsCount++;
            }
        }
        return activeCallsCount;
    }

    //    --------------  ->  Статусы  <-----------------------
    // обновление данных пользователя
    public void onPresenceStatusListener(SdkPresence sdkPresence)
    {
        Log.d("UserStatus", sdkPresence.getSip_uri() + " *** " + sdkPresence.getStatusID());
        // An update with no status is ignored. Otherwise the database records the contact's status
        // and then calls updatePresents to refresh the contact views.
        if (sdkPresence.getStatusID() == null) return;
        controllerDb.startSetContactOnlineTrack(sdkPresence.getSip_uri(), sdkPresence.getStatusID(), ()->{updatePresents(); });
    }

    public void onSipEvent(int sipEvent)
    {
        // The code is stored before any listener runs, so a listener can read it back through
        // getSipEventCode.
        sipEventCode = sipEvent;
        List<OnSipEventListener> listenerList = Application.getInstance().getUIListeners(OnSipEventListener.class);

        for(OnSipEventListener listener : listenerList)

        {
            listener.sipEvent(sipEvent);
        }
    }

    /*
        Оповещение об изменении цикла работы ENGINE
            0       engine is running
            1       engine is stoped
    */

    public void engineCycleNotify(int mode)
    {
        // Modes other than running and stopped are ignored, and null entries in the listener list
        // are skipped.
        List<OnEngineCycleListener> listenerList;
        switch (mode)
        {
            case EngineCodes.ENGINE_CYCLE_RUNNING:
                listenerList = Application.getInstance().getUIListeners(OnEngineCycleListener.class);
                for (OnEngineCycleListener listener : listenerList)
                    if (listener != null)
                        listener.running();

                break;
            case EngineCodes.ENGINE_CYCLE_STOPED:
                listenerList = Application.getInstance().getUIListeners(OnEngineCycleListener.class);
                for (OnEngineCycleListener listener : listenerList)
                    if (listener != null)
                        listener.stoped();
                break;
        }

    }

    // остановка сервиса
    public void stopEngine()
    {
        // Removes the foreground notification, then stopSelf lets the system call onDestroy.
        this.stopForeground(true);
        this.stopSelf();
    }
    //##############################################################################################################

    public void startEngine()
    {
        // The engine-start flag blocks a second start. It is set before the libraries load, so a
        // failed load still leaves it true until stopSipEventSdk clears it.
        if (Application.isEngineStart()) return;
        Application.setEngineStart(true);
        SipSdkEvent.instance().loadLibraries(context);
        // The handler is attached before addAccount, so the account-change message from the new
        // account reaches handleMessage.
        SipSdkEvent.instance().getSdklistener().setHandler(voipMsgHandler);
        addAccount();
    }

    public void stopSipEventSdk()
    {
        // Only the SDK client stops here; the service keeps running, and startEngine has to run
        // again to bring the engine back.
        SipSdkEvent.instance().stopClient();
        Application.setEngineStart(false);
    }

    public void addAccount()
    {
        // Copies the SIP login, host, password, hash, port, transport, expiry and device id from
        // settings into the keys the SDK account creation reads.
        ContentValues cv = new ContentValues();
        cv.put("AccountSipLogin", appSettings.getSipUriName());         // Логин
        cv.put("AccountSipHost", appSettings.getSipUriDomen());         // Сервер
        cv.put("AccountSipPassword", appSettings.getSipUriPass());          // Пароль
        cv.put("AccountSipHash", appSettings.getSipUriHash());          // Хеш пароль
        cv.put("AccountPort", Integer.valueOf(appSettings.getAccPort()));  // Настройка порта для соедининея
        cv.put("AccountTransport", Integer.valueOf(appSettings.getSipTransport())); // Настройка транспорта
        cv.put("AccountExpires", Integer.valueOf(appSettings.getLoginTimeOut()));           // Время обновления регистрации на сервере
        cv.put("AccountInstans_ID", appSettings.getInstanceUuid());       // id Устройства
        SipSdkEvent.instance().createNewAccount(cv);
        // Codec order is applied right after the account is created; setupAudioCodecs returns
        // early unless the engine-start flag is set, which startEngine set earlier.
        setupAudioCodecs();
    }

    //-------------------------------   Загружаем контакты -------------------------------------------------

    public void startLoadContacts() throws NoSuchAlgorithmException {
        // Any running loader is aborted before the presence check, so a call made after loading
        // has finished still aborts the loader.
        stopLoadContacts();

        if (isPresence) {
            Log.d("Presence", " No update Presence");
            return;
        }

        // getCabinetUrl returns an empty string here, so the cabinet gate setting is left
        // unchanged.
        if(!TextUtils.isEmpty(getCabinetUrl())) appSettings.setCabinetGate(getCabinetUrl());
        if (TextUtils.isEmpty(getContactsGateUrl()))return;

        try {
            contactLoader = new ContactLoader(appSettings.getSipUriName(), appSettings.getSipUriDomen());

            // The realm, nonce, cnonce, qop and response getters return empty strings and the nc
            // getter returns 0, so only the gate URL, the SIP address and the password carry data.
            contactLoader.authorize(getContactsGateUrl(), getRealm(), "sip:" + appSettings.getSipUriName() + "@" + appSettings.getSipUriDomen(), appSettings.getSipUriPass(), getNonce(), getCnonce(), getNc(), getQop(), getResponce(), "");
            DbController controllerDb = new DbController();
            // Every tracked contact from the database is subscribed for presence through its IMPP
            // address when the subscription emits.
            controllerDb.getTrackedContacts().subscribe(it -> {for(ContactRecord ce : it){subscribeOnUser(ce.getImpp());}});
           isPresence = true;
        } catch (MalformedURLException e)
        {
            // On a malformed URL the flag stays false, so a later call tries again.
            e.printStackTrace();
        }
    }
    //##############################################################################################################
    //regisration on server
    private void registerOnServer()
    {
        Log.d("RegisterOnServer", getContactsGateUrl() + "  start register");

        // With no contacts gate URL, nothing is stored and no registration is sent.
        if (TextUtils.isEmpty(getContactsGateUrl()))return;
        // The gate URL is saved to settings before UserDeviceData is built, which reads this
        // service.
        appSettings.setContactsGate(getContactsGateUrl());
        userDeviceData=new UserDeviceData(this);
        userDeviceData.sendDataToServer(Constants.serverActionRegistration);
    }
    //##############################################################################################################
    // останавливаем синхронизацию контактов
    public void stopLoadContacts()
    {
        if (contactLoader == null) return;
        contactLoader.abort();
    }
    //##############################################################################################################

    // получение экземпляра класса
    public static EngineService getInstance() {return instance;}
    //##############################################################################################################

    public int getSipEventCode() { return sipEventCode;}
    public void resetSipEventCode() {sipEventCode = 0;}

    public void parseSdkEvents(int sdkEventCode)
    {
        // 3203 records the state and reports "running" to listeners 6000 ms later on a Timer
        // thread. 3204 records the state and reports "stopped", and other codes are ignored.
        switch (sdkEventCode) {
            case EngineCodes.PJSUA_STATE_STARTING:
                Log.d("SipSdkEvents", "Starting");
                break;
            case EngineCodes.PJSUA_STATE_RUNNING:
                Log.d("SipSdkEvents", "Running");
                engineStateCode = sdkEventCode;
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        engineCycleNotify(EngineCodes.ENGINE_CYCLE_RUNNING);
                    }
                }, 6000);
                break;
            case EngineCodes.PJSUA_STATE_CLOSING:
                engineStateCode = sdkEventCode;
                engineCycleNotify(EngineCodes.ENGINE_CYCLE_STOPED);
                break;
            case 32000:
                Log.d("SdkEvent","Code 32000");
        }
    }

    public int getEngineStateCode() { return engineStateCode;}

    ////////////////////////////////////////////////////////////////////////////////////////////////

    //  ----------    Смена сосояния аккаунта     -------------

    public void changeRegistrationState(boolean  registrate)
    {
        // true registers the account with the server and false sends the opposite request, both
        // through the SDK account object.
        SipSdkEvent.instance().sdkAccount.sendRegisterAccount(registrate);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////

    private void initNetworkMonitor()
    {
        networkMonitor = new NetworkMonitor(this);
        networkMonitor.setNetworkListener(networkConnectStateListener, 10000, 5000);

    }

    private void initNetworkListener()
    {

        networkConnectStateListener =
                new ConnectStateListener()
                {
                    @Override
                    public void onDisconnectChanged(ConnectInfo connectInfo)
                     {
                        if (SipSdkEvent.instance() == null) return;
                    }
                    @Override
                    public void onConnect(ConnectInfo connectInfo)
                     {
                        // Re-registration needs three things: the service awake, a previous
                        // address known, and a new address that differs. For example, a first
                        // address A is only stored, and a later address B triggers
                        // changeRegistrationState(true).
                        if (isSleep == false)
                        {
                            if(TextUtils.isEmpty(ipAddress) == false)
                            {
                                if(ipAddress.equals(connectInfo.getLastIpAddress()) == false)
                                    changeRegistrationState(true);
                            }
                        }
                        // The address is recorded even while asleep, so on waking a change is
                        // measured against the newest address.
                        ipAddress = connectInfo.getLastIpAddress();
                    }
                };
    }

    public void subscribeOnUser(String userUrl)
    {
        ContentValues cv = new ContentValues();
        cv.put("PresenceUri", userUrl);
        // Flag 1 asks the SDK to subscribe, and unSubscribeFromUser sends 0 to cancel.
        cv.put("PresenceSubscribtionFlag", Integer.valueOf(1));
        // Falls back to "AccSipID" when no account has been stored yet.
        cv.put("PresenceAccountID", getAccountId());

        SipSdkEvent.instance().addPresenceWatching(cv);
    }

    public void unSubscribeFromUser(String userUrl)  throws Exception
    {
        ContentValues cv = new ContentValues();
        cv.put("PresenceUri", userUrl);
        cv.put("PresenceSubscribtionFlag", Integer.valueOf(0));
        cv.put("PresenceAccountID", getAccountId());

        SipSdkEvent.instance().delPresenceWatching(cv);

    }

    public void updatePresents()
    {

        // While asleep, views are not told to refresh; the database update has already been made
        // by the caller.
        if (isSleep) return;
        List<OnVcardChangedListener> listenerList = Application.getInstance().getUIListeners(OnVcardChangedListener.class);

        for (OnVcardChangedListener listener : listenerList)
        {
            listener.onVcardChanged(true);
        }
    }

    public void controlCallSoundNotification(Boolean play)
    {
        // A connected or disconnected current call forces play to false, so the ringtone stops
        // once the call is answered or ends.
        if(soundPlayer == null)return;
        // Проверяем статус звонка и давать сигналы в зависимости от статуса звонка
        if (infoSdkCall!= null && (infoSdkCall.getStateCode() == EngineCodes.SIP_CALL_STATE_CONNECTED ||
                infoSdkCall.getStateCode() == EngineCodes.SIP_CALL_STATE_DISCONNECTED)) play = false;
        if (play) {
            // A new media player is made with the ringtone type from settings each time sound
            // starts.
            soundPlayer.createMediaPlayer(soundPlayer.parseIntRingtoneType(appSettings.getRingtoneType()));

                soundPlayer.Play(SoundPlayer.SoundType.IncomingCall);
        } else {
            soundPlayer.stop();
        }
    }

    /**
     * Counts entries whose state code is at or below the connected code, which includes the
     * connected entries. This uses a different rule from getActiveCallsCount, which only skips
     * disconnected states.
     */
    public int getActiveCallCount()
    {
        int count = 0;
        for (InfoSdkCall info : infoSdkCalls) {
            if (info.getStateCode() <= EngineCodes.SIP_CALL_STATE_CONNECTED) count++;
        }
        return count;
    }

    public int getHoldCallsCount()
    {
        int count = 0;
        for(InfoSdkCall infoSdkCall : infoSdkCalls)
        {
            // Only connected calls that are on hold are counted.
            if (infoSdkCall.getStateCode() == EngineCodes.SIP_CALL_STATE_CONNECTED && infoSdkCall.isHoldState()) count++;
        }
        return count;
    }

    public boolean isVideoCall()
    {
        boolean isVideo = false;
        for(InfoSdkCall infoSdkCall : infoSdkCalls) {
            // Returns true if any connected call is a video call; calls in any other state do not
            // count.
            if (infoSdkCall.getStateCode() == EngineCodes.SIP_CALL_STATE_CONNECTED && infoSdkCall.isVideo()) {isVideo = true;}
        }
        return isVideo;
    }

    // Если требуется команда DTMF

    public void sendDtmfCommands(String callId, String command)
    {
        SipSdkEvent.instance().onSendDTMF(callId, command);
    }

    // включение или выключение микрофона
    public void setMicMute(boolean micMute)
    {
        if (audioManager == null) return;
        audioManager.setMicrophoneMute(micMute);
    }

    public boolean isMicMute()
    {
        return audioManager.isMicrophoneMute();
    }

    // подключена ли проводная гарнитура
    public boolean isHeaderOn()
    {
        if (audioManager == null) return  false;
        return audioManager.isWiredHeadsetOn();
    }

    //##########################################################################
    //... Вкл / выкл громкую связь на телефоне
    public void setSpeakerphoneOn(boolean speakerphoneOn)
    {
        if (audioManager == null) return;
        audioManager.setSpeakerphoneOn(speakerphoneOn);
    }

    public boolean isSpeakerphoneOn()
    {
        return audioManager.isSpeakerphoneOn();
    }

    public void startPjsipCamera(int cameraID)
    {
    }

    public void stopPjsipCamera()
    {
    }

    public void setIsCanStartCamera(boolean isCanStartCamera)
    {
    }
    //-----------------------------------------------------------------------------------------------------

    // кнопка включения видео

    public void turnOnVideo()
    {
    }

    // кнопка выключения видео - одновременно закрывая мини превью
    public void turnOffVideo(int callId)
    {
        // The call id is ignored; only the overlay preview is closed.
        closeVideoPreview();
    }

    //-----------------------------------------------------------------------------------------------------
    // смена камеры

    public void changeCamera(int cameraType)
    {
    }

    //-----------------------------------------------------------------------------------------------------
    // смена ориентации камеры
    public void changeCameraOrientation(int orientation)
    {
    }

    // ----------->  ОТВЕТ НА ВХОДЯЩИЙ ВЫЗОВ <-----------------------
    public void answerAudioCall()
    {
        // Answers every listed call whose state is below connected, so two ringing calls are both
        // answered.
        for(InfoSdkCall infoSdkCall : infoSdkCalls)
        {
            if (infoSdkCall.getStateCode() < EngineCodes.SIP_CALL_STATE_CONNECTED) {
                SipSdkEvent.instance().answerCall(getAccountId(),infoSdkCall.getCallID());}
        }
    }

    public void answerAudioCall(String id)
        {
            SipSdkEvent.instance().answerCall(getAccountId(),id);
        }

    public void answerVideoCall(String id)
    {
        SipSdkEvent.instance().answerVideoCall(getAccountId(), id);
    }

    public void makeCall(String callUri, boolean isVideo, String displayName, String pathBitmapFile, int avatarBgColor)
    {
        // With SIP disabled the request is dropped with no toast; every later check shows a toast.
        if (!appSettings.getIsEnableSip()) return;

        String accHost = appSettings.getSipUriDomen();
        String accName = appSettings.getSipUriName();

        if (callUri.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.number_field_cannot_be_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        // A call to yourself is either the login alone or the login joined straight to the host
        // with no separator. For example, login "100" and host "h" block both "100" and "100h".
        if (accName.equals(callUri) || (accName + accHost).equals(callUri)) {
            Toast.makeText(this, this.getResources().getString(R.string.you_call_yourself), Toast.LENGTH_SHORT).show();
            return;
        }

        // Uses getActiveCallsCount, so ended calls still waiting for their delayed removal do not
        // count against the limit.
        if (getActiveCallsCount() == maxActiveCallsCount)
        {
            Toast.makeText(this, getResources().getString(R.string.exceeded_allowed_number_of_active_calls), Toast.LENGTH_SHORT).show();
            return;
        }

        // getIsAuthorized is 0 when no account has been stored yet, which fails this check as
        // well.
        if (getIsAuthorized() != EngineCodes.SIP_ACCOUNT_AUTHORIZED)
        {
            Toast.makeText(Application.getInstance().getApplicationContext(), getResources().getString(R.string.account_offline) + " -" + accPresetStatus, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Exceptions from the SDK are printed and the call attempt ends there.
            SipSdkEvent.instance().makeCall(getAccountId(),callUri, isVideo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Занято  ---------------------------------------
    public void hangupCallBusy(String callId)
    {
        // The entry leaves the list before the SDK hangs up, so the delayed removal that callEnd
        // schedules later finds nothing.
        removeInfoSdkCallsItem(callId);
        SipSdkEvent.instance().hangupCall(getAccountId(),callId);
    }

    // отключить
    public void hangupCall(String callId)
    {
        // Returns without touching the list when there is no SDK instance.
        if (SipSdkEvent.instance() == null) return;
        removeInfoSdkCallsItem(callId);
        SipSdkEvent.instance().hangupCall(getAccountId(),callId);
    }

    // Отключить все
    public void hangupAllCalls()
    {
        if (SipSdkEvent.instance() == null) return;
        // Only the current call is hung up through the SDK; the other entries are just removed
        // from the list.
        InfoSdkCall currentCall = getInfoSdlCall();
        if (currentCall != null)
        {
            String id = currentCall.getCallID();
            SipSdkEvent.instance().hangupCall(getAccountId(),id);
        }

        clearInfoSdkCalls();
    }

    public void openCallActivity(InfoSdkCall infoSdkCall)
    {
        Log.d("En", "---------------  openCallActivity STAT ------------------------");
        // Null and idle calls do not open the screen.
        if (infoSdkCall == null || infoSdkCall.getActiveType() == ConstantsSDK.IDLE_CALL) return;

        Intent intent = new Intent(Application.getInstance().getApplicationContext(), CallActivity.class);
        // NEW_TASK is needed to start an activity from a service context; the other flags let the
        // call screen open as a separate task from the background.
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        // CallActivity receives the state code of the call that opened it, the call notification
        // the far party's number.
        intent.putExtra("CallState", infoSdkCall.getStateCode());
        intent.putExtra("kCallRemountContactURI", infoSdkCall.getRemoteContactURI());
        startActivity(intent);
        Log.d("En", "---------------  openCallActivity ------------------------");
        // The incoming-call notification is shown only on Android O and later and only for an
        // INCOMING_CALL description, using the same intent as the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            //Проверяем статус звонка
            if (infoSdkCall.getActiveTypeDescription() != null) {if (infoSdkCall.getActiveTypeDescription().equals("INCOMING_CALL"))
                Application.getInstance().showCallNotification(intent, null);

        }
        }
        Log.d("En", "---------------  openCallActivity END ------------------------");
    }

    //***********************************************************************************************************************8

    public void setOnCameraStateListener(OnCameraStateListener onCameraStateListener)
    {
        this.onCameraStateListener = onCameraStateListener;
    }
    public void setOnCallStateListener(OnCallStateListener onCallStateListener) { this.onCallStateListener = onCallStateListener;}
    public void setOnInfoSdkCallListener(OnInfoSdkCallListener onInfoSdkCallListener) {this.onInfoSdkCallListener = onInfoSdkCallListener;}

    public String getCallDisplayName()
    {
        if (!TextUtils.isEmpty(outCallDisplayName))
        {
            return outCallDisplayName;
        }
        return "";
    }

    //-----------------------------------------------------------------------------------------------------

    private void saveAnotherCallHistory(InfoSdkCall infoCall)
    {
        String uri = infoCall.getRemoteContactURI();
        long time = infoCall.getConnectTime();
    }
    //##############################################################################################################
    // сохранение истории звонка

    private void saveCallHistory(InfoSdkCall infoSdkCall) {

        // The connect time is SystemClock.elapsedRealtime() of the connect, 0 for a call that never
        // connected: parceCallType reads it first, then a zero is replaced with the current time,
        // so the duration becomes 0. The start time is the wall-clock time the duration ago.
        if (infoSdkCall == null) return;
        // The direction and the zero or non-zero connect time decide between answered and missed
        // before the connect time is replaced.
        int callType = parceCallType(infoSdkCall.getDirection(), infoSdkCall.getConnectTime());
        if (infoSdkCall.getConnectTime() == 0)
            infoSdkCall.setConnectTime(SystemClock.elapsedRealtime());

        String sipContact       = infoSdkCall.getRemoteContactURI();
        // For example, a call connected 65000 ms before the end logs "65 sec". Its start is saved
        // as the current wall-clock time minus 65000.
        long timeDuration = SystemClock.elapsedRealtime() - infoSdkCall.getConnectTime();

           Log.d("SaveCallHistory", " " + timeDuration / 1000 + " sec " + timeDuration);

        callHistoryManager.saveCallHistory(" ", "0", sipContact, callType, System.currentTimeMillis() - timeDuration, timeDuration, appSettings.getSipUri());
    }

    // парсер типа вызова
    private int parceCallType(int typeCall, long startCallTime)
    {
        // An unknown direction keeps the incoming type. For the two known directions, a non-zero
        // connect time means answered and zero means missed; for example, an outgoing call with 0
        // becomes OUT_MISS.
        int callType = EngineCodes.CALL_DIRRECTION_IN;
        switch (typeCall)
        {
            case ConstantsSDK.CALL_DIRECTION_OUTGOING:
                if (startCallTime > 0) callType = EngineCodes.CALL_DIRRECTION_OUT; else callType = EngineCodes.CALL_DIRRECTION_OUT_MISS;
                break;
            case ConstantsSDK.CALL_DIRECTION_INCOMING:
                if (startCallTime > 0) callType = EngineCodes.CALL_DIRRECTION_IN;
                else callType = EngineCodes.CALL_DIRRECTION_IN_MISS;
                break;
        }
        return  callType;
    }
    //#############################################################################################

    //******************************* ХОЛД вызов ******************************
    //*************************************************************************

    // -------------->->------------->->--------------

    public void setHoldCall(int callId)
    {
    }
    // ------------------------------------------

    public void setIsHoldCall(String callId, boolean isHoldCall)
    {
    }

    public boolean getIsHoldCall(int callId)
    {
        return false;
    }

    public void holdCallsBesides(String callId)
    {
    }

    public void setIsHoldAllCalls(boolean isHoldCall)
    {
        // Passes each listed call's ID to setIsHoldCall with the same hold value.
        for(InfoSdkCall sipCallInfo : infoSdkCalls)
        {
            setIsHoldCall(sipCallInfo.getCallID(), isHoldCall);
        }
    }

    //----------------------------------------------------------
    public void hangupBesides(String callId)
    {
        // копия списка: hangupCall удаляет звонки из infoSdkCalls
        for (InfoSdkCall sipCallInfo : new ArrayList<>(infoSdkCalls))
        {
            // Only the given ID is kept. If the ID is not listed, every call is hung up.
            if (sipCallInfo.getCallID().equals(callId)) continue;
            hangupCall(sipCallInfo.getCallID());
        }
    }
    //----------------------------------------------------------
    public List<InfoSdkCall> getInfoSdkCalls()  {return infoSdkCalls;}
    //----------------------------------------------------------

    public void sendStatusInfo(int status)
    {
        // Each authorization listener registered with the application gets the same status code.
        List<OnAuthorizedStatusListener> listenerList = Application.getInstance().getUIListeners(OnAuthorizedStatusListener.class);
        for (OnAuthorizedStatusListener listener : listenerList) listener.authorizedStatus(status);
    }

    //---------------------  геттеры  --------------------------
    public String getAccountId()            {return infoSdkAccount == null ? "AccSipID" : infoSdkAccount.getAccountID();}
    public void setAccPresetStatus(String uri)      {accPresetStatus = uri;}
    /**
     * Returns 0 when no account is stored; otherwise it returns the SDK's authorization state.
     */
    public int getIsAuthorized()            {return infoSdkAccount == null ? 0 : infoSdkAccount.getAccountIsAuthorized();}

    // аккаунт данных контакты кабинет
    public String getContactsGateUrl()      {return appSettings.getHostWebApi();}
    public String getCabinetUrl()           {return "";}
    public String getRealm()                {return "";}
    public String getNonce()                {return "";}
    public String getCnonce()               {return "";}
    public Long getNc()                     {return 0L;}
    public String getQop()                  {return "";}
    public String getResponce()             {return "";}

    //---------------------------------  сон ---------------------------------------------------
    public void setIsSleep(boolean sleep)
    {
        // The flag is stored first. While a call is current the timer is left as it is, so a call
        // in progress is not cut off by sleep.
        isSleep = sleep;
        if(getInfoSdlCall() != null)
            return;

        if(sleep) startWorkTimer();
        else stopWorkTimer();
    }

    private void startWorkTimer()
    {
        // Cancels any earlier countdown. If Constants.fonWork is set, no new countdown starts, so
        // the SDK keeps running in the background.
        stopWorkTimer();
        if(Constants.fonWork)
            return;
        // Counts down Constants.serviceWorkDelay ms and ticks once a second.
        timer = new CountDownTimer(Constants.serviceWorkDelay, 1000) {
            @Override
            public void onTick(long millisUntilFinished)
            {
               Log.d("EngineServiceOnTick", String.valueOf(millisUntilFinished/1000) + " "  + isSleep);
                // Waking up cancels the countdown on the next tick, so onFinish does not run.
                if (isSleep == false) stopWorkTimer();
            }

            @Override
            public void onFinish() {
                Log.d("EngineServiceFinish", EngineService.getInstance() + " "  + isSleep);
                // The SDK client stops only if the service still exists and is still asleep when
                // the countdown ends.
                if (EngineService.getInstance() != null)
                {
                    if (isSleep == true)
                     stopSipEventSdk();
                }
            }
        }.start();
    }

    /**
     * Does nothing when no timer exists, so it can be called any number of times.
     */
    public void stopWorkTimer() {
        if (timer == null) return;
        timer.cancel();
        timer = null;
    }


    private class WorkReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The "isStopService" extra decides sleep and defaults to false, so an intent without
            // it wakes the engine and cancels the timer.
            isSleep = intent.getBooleanExtra("isStopService", false);
            if (isSleep == true && !Constants.fonWork)
                startWorkTimer();
            else
                stopWorkTimer();
        }
    }

    private void initWorkCycleReceiver()
    {
        workReceiver = new WorkReceiver();
    }

    //*****************************************************************
    //..........состояние телефона  (вход и выход интернет звонок)
    //.......................................................................

    private void registerPhoneReceiver()
    {
        // A new receiver object replaces the field on each registration. It reads the phone state
        // from ACTION_PHONE_STATE_CHANGED broadcasts.
        phoneCallReceiver  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) return;
                switch (intent.getAction())
                {
                    case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                        String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneCallReceiver, filter);
    }

    private void unRegisterPhoneReceiver()
    {
        if (phoneCallReceiver == null) return;
        unregisterReceiver(phoneCallReceiver);
        phoneCallReceiver = null;
    }
    //---------------------------------------------------------------------------------------------------------------------
    private void registerAirplaneReceiver()
    {
        airplaneModeReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (intent == null) return;
                    // The airplane-mode setting is read as 0 for off, which is also the default
                    // when it is missing.
                    if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0)
                    {
                        // Ignored while asleep or with no SDK instance. With airplane mode off the
                        // account is sent true, with it on false, and exceptions are printed.
                        if (SipSdkEvent.instance() == null || isSleep) return;
                        try
                        {
                            SipSdkEvent.instance().sdkAccount.sendRegisterAccount(true);
                        } catch (Exception ignore) { ignore.printStackTrace(); }
                    }
                    else
                    {
                        if (SipSdkEvent.instance() == null || isSleep) return;
                        try
                        {
                            SipSdkEvent.instance().sdkAccount.sendRegisterAccount(false);
                        } catch (Exception ignore) { ignore.printStackTrace(); }
                    }
                }
            };

        IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        registerReceiver(airplaneModeReceiver, filter);
    }

    private void unregisterAirplaneReceiver()
        {
            if (airplaneModeReceiver  == null) return;
            unregisterReceiver(airplaneModeReceiver);
            airplaneModeReceiver  = null;
        }
    //#############################################################################################################

    public void setupAudioCodecs()
    {
        // The account's active codecs follow the stored priorities, highest first; 0 is off. The
        // ids are those SdkAccount.configInfoAccount gives the account: OPUS, PCMA, PCMU.
        if (!Application.isEngineStart()) return;
        long[] ids = {86076L, 65543L, 65542L};
        int[] priorities = {appSettings.getOpusPriority(), appSettings.getPcmaPriority(), appSettings.getPcmuPriority()};
        ArrayList<Long> codecs = new ArrayList<>();
        // Priorities are scanned from 255 down to 1, and ties keep array order. For example, OPUS
        // 0, PCMA 200 and PCMU 200 give [PCMA, PCMU], and OPUS is left out. A value outside 1 to
        // 255 is never added.
        for (int p = 255; p > 0; p--)
            for (int i = 0; i < ids.length; i++)
                if (priorities[i] == p) codecs.add(ids[i]);
        SipSdkEvent.instance().setupCodecs(codecs);
    }

    private void setupVideoCodecs(int width, int height, int avgBitrate, int maxBitrate, int fpsNum, int fpsDenum)
    {
    }


    //**************************************************************************************************************************************************************************************
    ///--------------------------------------------------------------------------------________________________---------------------------------------------------------------------------------------------------------

    public void showOverlayPermissionDialog(Context context)
    {
        // The settings option to skip the dialog wins. Otherwise the dialog is shown only after
        // showVideoPreview has asked for it, and the flag is cleared so it shows once.
        if (appSettings.isSkipOverlayPermission()) return;
        if (showOverlayPermissionDialog == false) return;
        showOverlayPermissionDialog = false;
        overlayPermissionDialog = new OverlayPermissionDialog(context);
        overlayPermissionDialog.showDialog();
    }

    public boolean getIsShowOverlayPermissionDialog() {return showOverlayPermissionDialog;}

    public boolean isOverlayPermission()
    {
        // Below Android M, overlay permission comes with installation, so it is treated as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.canDrawOverlays(this);
    }

    private void initWindowLayoutParams()
    {
        if (isOverlayPermission() == false) return;
        int layout_parms;
        // Android O and later need TYPE_APPLICATION_OVERLAY; earlier versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) layout_parms = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else layout_parms = WindowManager.LayoutParams.TYPE_PHONE;
        // The window size comes from dimension resources. FLAG_NOT_FOCUSABLE lets key input go to
        // the app underneath, and the start position is 50 and 300 pixels from the top-left
        // corner.
        layoutParams = new WindowManager.LayoutParams((int) getResources().getDimension(R.dimen.videoCallMirrorWidth),
                (int) getResources().getDimension(R.dimen.videoCallMirrorHeight), layout_parms,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 50;
        layoutParams.y = 300;
    }

    public void showVideoPreview()
    {
        // Without permission, only the dialog request flag is set; showOverlayPermissionDialog
        // must be called later to show the dialog.
        if (isOverlayPermission() == false)
        {
            showOverlayPermissionDialog = true;
            return;
        }

        // Layout params are built only when no preview exists. Later drags and resizes change
        // these same params.
        if (videoPreviewLayout == null) initWindowLayoutParams();
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        videoPreviewLayout = (RelativeLayout) inflater.inflate(R.layout.layout_video_preview, null, false);
        videoPreviewSurface = videoPreviewLayout.findViewById(R.id.previewSurface);
        videoPreviewControlLayout = videoPreviewLayout.findViewById(R.id.videoPreviewControlLayout);
        closePreviewBtn = videoPreviewLayout.findViewById(R.id.closePreviewBtn);
        openCallBtn = videoPreviewLayout.findViewById(R.id.openCallBtn);
        hangupPreviewBtn = videoPreviewLayout.findViewById(R.id.hanguoPreviewBtn);
        videoPreviewLayout.setOnTouchListener(videpPreviewOnTouchListener);
        closePreviewBtn.setOnClickListener(videoPreviewOnClickListener);
        openCallBtn.setOnClickListener(videoPreviewOnClickListener);
        hangupPreviewBtn.setOnClickListener(videoPreviewOnClickListener);

        videoPreviewSurface.getHolder().addCallback(new SurfaceHolder.Callback2()
        {
            @Override
            public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {}

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {}

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {}
        });

        // The preview is added as a system overlay window with the current layout params.
        windowManager.addView(videoPreviewLayout, layoutParams);
    }

    private void initVideoPreviewListeners()
    {
        // The three preview buttons share one click listener, which dispatches by view id.
        videoPreviewOnClickListener = (View v) -> {
            videoPreviewClick(v);
        };

        videpPreviewOnTouchListener = new View.OnTouchListener()

            {
                private int initialX;   // начальный сдвиг по оси х
                private int initialY;   // начальный сдвиг по оси y
                private float initialTouchX;    // координаты x
                private float initialTouchY;    // координаты y
                // Movement threshold in pixels taken from the miniMargin dimension; moving further
                // than this turns a tap into a drag.
                private int moveTriggerDist = (int) getResources().getDimension(R.dimen.miniMargin);
                private boolean isClick = false;

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // The window's position and the raw touch point are both recorded at
                            // touch-down; moves are measured from them.
                            initialX = layoutParams.x;
                            initialY = layoutParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            isClick = true;
                            return true;
                        case MotionEvent.ACTION_UP:
                            // A touch that ends with no move beyond the threshold counts as a tap
                            // and toggles the control buttons.
                            if (isClick) showHideControlBtns();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // The click flag is cleared once the pointer has moved more than the
                            // threshold to the right or downward from where it went down.
                            if ((event.getRawX() - initialTouchX) > moveTriggerDist || (event.getRawY() - initialTouchY) > moveTriggerDist)
                                isClick = false;
                            // The window follows the finger by offset. For example, touching at
                            // (400, 900) with the window at (50, 300) and moving to (430, 880)
                            // places the window at (80, 280).
                            layoutParams.x = initialX + (int)(event.getRawX() - initialTouchX);
                            layoutParams.y = initialY + (int)(event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(videoPreviewLayout, layoutParams);
                            return true;
                    }
                    return false;
                }
            };
    }

    private void videoPreviewClick(View view)
    {
        switch (view.getId())
        {
            case R.id.closePreviewBtn: closeVideoPreview();
                break;
            case R.id.openCallBtn : openCall();
                break;
            case R.id.hanguoPreviewBtn: hangCallPreview();
                break;
        }
    }

    public void setVideoPreviewCallIntent(Intent intent)
    {
        videoPreviewCallIntent = intent;
    }

    private void showHideControlBtns()
    {
        isShowVideoPreviewBtns = !isShowVideoPreviewBtns;
        // Each tap flips the flag, so taps alternate between the large window with buttons and the
        // small window without them.
        if (isShowVideoPreviewBtns == true) showControlBtns(); else hideControlBtns();
    }

    private void showControlBtns()
    {
        // Enlarges the window to the large mirror size before showing the buttons, so they fit
        // inside it.
        layoutParams.width = (int)getResources().getDimension(R.dimen.largeMirrorWidth);
        layoutParams.height = (int)getResources().getDimension(R.dimen.largeMirrorHeight);
        windowManager.updateViewLayout(videoPreviewLayout, layoutParams);
        videoPreviewControlLayout.setVisibility(View.VISIBLE);
    }

    private void hideControlBtns()
    {
        // Shrinks the window to the mirror size and hides the buttons; GONE also frees their
        // layout space.
        layoutParams.width = (int)getResources().getDimension(R.dimen.mirrorWidth);
        layoutParams.height = (int)getResources().getDimension(R.dimen.mirrorHeight);
        windowManager.updateViewLayout(videoPreviewLayout, layoutParams);
        videoPreviewControlLayout.setVisibility(View.GONE);
    }

    private void openCall()
    {
        Intent intent = videoPreviewCallIntent;
        if (intent == null) return;
        startActivity(intent);
    }

    private void hangCallPreview()
    {

    }

    public void closeVideoPreview()
    {
        // Does nothing when no preview is shown. After removal, the references are cleared so the
        // next showVideoPreview inflates a fresh layout.
        if (videoPreviewLayout == null) return;
        windowManager.removeView(videoPreviewLayout);
        videoPreviewLayout = null;
        videoPreviewSurface = null;
        videoPreviewControlLayout = null;
        closePreviewBtn = null;
        openCallBtn = null;
        hangupPreviewBtn = null;
        isShowVideoPreviewBtns = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; this service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Returns the current call, or null after callEnd or before any call has started.
     */
    public InfoSdkCall getInfoSdlCall() {return infoSdkCall;}
}
