/*
 * Shows the settings screen: the signed-in account, its online status and extension number, plus
 * entries that open the individual settings activities. Each time the screen resumes it registers
 * for authorization-status updates, shows the account as name@domain, and asks WebApi for the
 * server settings. The reply comes back through callBackReturn, which keeps the JSON and shows the
 * pin. Clicks on every entry go through one listener that dispatches on view id. The exit button
 * stops the engine service behind a dialog, and the reset button rewrites stored preferences and
 * reopens the launcher.
 */
package ru.torrobex.mobilelk.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.Activity.AboutActivity;
import ru.torrobex.mobilelk.Activity.AccountEditorActivity;
import ru.torrobex.mobilelk.Activity.AdvanceSettingsActivity;
import ru.torrobex.mobilelk.Activity.CallSettingsActivity;
import ru.torrobex.mobilelk.Activity.CallStatisticActivity;
import ru.torrobex.mobilelk.Activity.CodecsActivity;
import ru.torrobex.mobilelk.Activity.EnterActivity;
import ru.torrobex.mobilelk.Activity.FeedbackActivity;
import ru.torrobex.mobilelk.Activity.GeneralSettingsActivity;
import ru.torrobex.mobilelk.Activity.LauncherActivity;
import ru.torrobex.mobilelk.Activity.NotificationSettingsActivity;
import ru.torrobex.mobilelk.Activity.RedirectionActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Engine.OnAuthorizedStatusListener;
import ru.torrobex.mobilelk.Engine.OnEngineCycleListener;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.Views.ExitDialog;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.http.WebApi;

/**
 * Registered as an OnAuthorizedStatusListener with Application only between onResume and onPause,
 * so authorizedStatus calls arrive only while the screen is in the foreground.
 */
public class SettingsFragment extends Fragment implements OnAuthorizedStatusListener {

    public static final String TAG = "SettingsFragment";

    private View mainView;
    private WebApi webApi;
    /**
     * Latest settings reply from the server. It is reset to null on every resume and set again by
     * callBackReturn, so openGeneralSettings and openCallSettings stay inert until a fresh reply
     * has arrived.
     */
    private JSONObject settingsJson;
    /**
     * Created in onCreateView before initViewsComponents, which reads getIsEnableSip from it;
     * swapping that order would throw on a null field.
     */
    public AppSettings appSettings; //Данный класс содержит в себе настройки для приложения.
    private ExitDialog exitDialog;
    /**
     * Built once in onCreateView, attached to each new WebApi in onResume and detached in onPause.
     */
    private WebApi.SettingCallback settingCallback;
    /**
     * Registered with Application only inside exit() and removed again in onStop.
     */
    private OnEngineCycleListener onEngineCycleListener;
    private View.OnClickListener onClickListener;

    private ImageView statusIcon;
    private TextView statusText;
    private TextView accDataText;
    private TextView pinText;
    private RelativeLayout accEditorLayout;
    private RelativeLayout generalLayout;
    private RelativeLayout callSettingsLayout;
    private RelativeLayout notificationLayout;
    private RelativeLayout redirectionLayout;
    private RelativeLayout advanceLayout;
    private RelativeLayout callStatisticLayout;
    private RelativeLayout codecsLayout;
    private Button defaultBtn;
    private RelativeLayout aboutLayout;
    private Button exitBtn;

    /**
     * Stores the whole reply before reading "pin", so settingsJson is set even when getString
     * throws because the key is missing. In that case the exception is only printed and the pin
     * label keeps its previous text. Example: {"pin":"101"} puts the extension_number string, a
     * space and 101 into pinText.
     */
    public void callBackReturn(JSONObject returnJson){
        Log.d(TAG, returnJson.toString());
        settingsJson = returnJson;
        try {
            String pin = returnJson.getString("pin");
            if(pin!=null){
                pinNumber(pin);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_settings, container, false);
        appSettings = new AppSettings(getContext());
        exitDialog = new ExitDialog(getContext());
        initOnEngineCycleListener();
        initViewsComponents();
        // Assigned after the views are set up; it is first used in onResume, which always runs
        // after onCreateView.
        settingCallback = json -> callBackReturn(json);
        return mainView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clearing this means a reply left over from a previous visit can't unlock the sub-screens
        // before the new request answers.
        settingsJson = null;
        // Paired with removeUIListener in onPause.
        Application.getInstance().addUIListener(OnAuthorizedStatusListener.class, this);
        checkOnline();
        AppSettings appSettings = new AppSettings(getContext());
        // Text is the stored account name and SIP domain joined by "@", read from a fresh
        // AppSettings for the current context.
        accDataText.setText(appSettings.getAccName() + "@" + appSettings.getSipUriDomen());
        // The stored pin is cleared before being read back, so which branch runs depends on what
        // getPinNumber returns after setPinNumber("").
        appSettings.setPinNumber("");
        String pinNumber = appSettings.getPinNumber();
        if (pinNumber.equals("")) {
            pinText.setText("");
            // A new WebApi per resume; its reply reaches callBackReturn through settingCallback.
            webApi = new WebApi();
            webApi.setSettinggCallback(settingCallback);
            webApi.getSettingsOperation(this);
        }
        else{
            pinNumber(pinNumber);
        }
        // Closes an exit dialog that may still be showing from an earlier exit attempt.
        hideExitDialog();
    }

    /**
     * Prefixes the pin with the localized extension_number label and a space.
     */
    public void pinNumber(String pin){
        pinText.setText(getActivity().getResources().getString(R.string.extension_number) + " " +
                pin);

    }

    @Override
    public void onPause(){
        super.onPause();
        // Detaching the callback stops a reply that arrives after pause from writing to this
        // fragment's views.
        webApi.setSettinggCallback(null);
        Application.getInstance().removeUIListener(OnAuthorizedStatusListener.class, this);
    }


    @Override
    public void onStop(){
        super.onStop();
        // Removes the engine-cycle listener that exit() may have added.
        Application.getInstance().removeUIListener(OnEngineCycleListener.class, onEngineCycleListener);
    }

    @Override
    public void authorizedStatus(int status) {
        updateStatusView(status);
    }

    /**
     * Only the two authorization codes change the views; any other value leaves the previous
     * colour, text and icon in place.
     */
    public void updateStatusView(int status){
        switch (status) {
            case EngineCodes.SIP_ACCOUNT_NOT_AUTHORIZED:
                statusText.setTextColor(getResources().getColor(R.color.lightGray));
                statusText.setText(getActivity().getResources().getString(R.string.account_offline));
                statusIcon.setImageResource(R.drawable.user_status_grey);
                break;
            case EngineCodes.SIP_ACCOUNT_AUTHORIZED:
                statusText.setTextColor(getResources().getColor(R.color.green));
                statusText.setText(getActivity().getResources().getString(R.string.account_online));
                statusIcon.setImageResource(R.drawable.user_status_green);
                break;
        }
    }

    private void checkOnline(){
        // With no running engine service there is no status to read, so the views keep whatever
        // they showed before.
        if(EngineService.getInstance() == null){
            return;
        }
        // Posted to the UI thread because updateStatusView touches views.
        getActivity().runOnUiThread(() -> updateStatusView(EngineService.getInstance().getIsAuthorized()));
    }


    private void initViewsComponents(){
        // A single listener serves every entry; click() tells them apart by view id.
        onClickListener = (view -> {
            click(view);
        });

        statusIcon = mainView.findViewById(R.id.imageIconStatusId);
        statusText = mainView.findViewById(R.id.statusText);
        accDataText = mainView.findViewById(R.id.accData);
        pinText = mainView.findViewById(R.id.pinCode);

        accEditorLayout = mainView.findViewById(R.id.accEditorLayout);
        generalLayout = mainView.findViewById(R.id.generalLayoutID);
        callSettingsLayout = mainView.findViewById(R.id.callSettingsLayout);
        notificationLayout = mainView.findViewById(R.id.notificationLayout);
        redirectionLayout = mainView.findViewById(R.id.redirectionLayout);
        advanceLayout = mainView.findViewById(R.id.advanceLayout);
        callStatisticLayout = mainView.findViewById(R.id.callSatisticLayout);
        codecsLayout = mainView.findViewById(R.id.codecsLayout);
        aboutLayout = mainView.findViewById(R.id.aboutLayout);

        defaultBtn = mainView.findViewById(R.id.defaultBtn);
        exitBtn = mainView.findViewById(R.id.exitBtn);
        // Re-enabled on every view creation because setDefaultSettings disables it.
        defaultBtn.setEnabled(true);

        //делаем видимой кодеки, если включен СИП-Аккаунт
        if (appSettings.getIsEnableSip())
            codecsLayout.setVisibility(View.VISIBLE);
        else
        //иначе скрываем секцию
            codecsLayout.setVisibility(View.GONE);

        accEditorLayout.setOnClickListener(onClickListener);
        generalLayout.setOnClickListener(onClickListener);
        callSettingsLayout.setOnClickListener(onClickListener);
        notificationLayout.setOnClickListener(onClickListener);
        redirectionLayout.setOnClickListener(onClickListener);
        advanceLayout.setOnClickListener(onClickListener);
        callStatisticLayout.setOnClickListener(onClickListener);
        codecsLayout.setOnClickListener(onClickListener);
        aboutLayout.setOnClickListener(onClickListener);
        defaultBtn.setOnClickListener(onClickListener);
        exitBtn.setOnClickListener(onClickListener);


    }

    /**
     * Ids with no case do nothing. Both accEditorLayout and accData map to the account editor.
     */
    private void click(View view){
        switch (view.getId()){
            case R.id.exitBtn:
                exit();
                break;
            case R.id.aboutLayout:
                openAbout();
                break;
            case R.id.codecsLayout:
                openCodecs();
                break;
            case R.id.callSatisticLayout:
                openCallStatistic();
                break;
            case R.id.callSettingsLayout:
                openCallSettings();
                break;
            case R.id.advanceLayout:
                openAdvanceSettings();
                break;
            case R.id.redirectionLayout:
                openRedirectionSettings();
                break;
            case R.id.generalLayoutID:
                openGeneralSettings();
                break;
            case R.id.accEditorLayout:
                openAccEditor();
                break;
            case R.id.defaultBtn:
                setDefaultSettings();
                break;
            case R.id.accData:
                openAccEditor();
                break;
            case R.id.notificationLayout:
                openNotificationSettings();
                break;


        }
    }

    private void openFeedbackActivity(){
        Intent intent = new Intent(getContext(), FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /*
     * Функция открытия раздела настрийки аккаунта между приложениеи и пользователем
     */
    private void openAccEditor(){
        Intent intent = new Intent(getContext(), AccountEditorActivity.class);
        // Tells the editor to hide its enter button when opened from settings.
        intent.putExtra("isEnterButtonEnable", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /*
     * Функция открытия окна общих настроек между приложением и пользователем.
     */
    private void openGeneralSettings(){
        // Taps made before the settings reply arrives are silently ignored. The JSON is passed as
        // a string extra under "data".
        if(settingsJson != null) {
            Intent intent = new Intent(getContext(), GeneralSettingsActivity.class);
            intent.putExtra("isEnterButtonEnable", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("data", settingsJson.toString());
            startActivity(intent);
        }
    }

    /*
     * Функция открытия окна перенаправления.
     */
    private void openRedirectionSettings(){
        Intent intent = new Intent(getContext(), RedirectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /*
     * Функция открытия окна дополнительных настроек между приложением и пользователем.
     */
    private void openAdvanceSettings(){
        Intent intent = new Intent(getContext(), AdvanceSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /*
     * Функция открытия окна настройки вызовов между приложением и пользователем.
     */
    private void openCallSettings(){
        // Same gate as general settings: nothing opens until settingsJson holds a reply, which is
        // then passed as a "data" string.
        if(settingsJson == null) {
            return;
        }
        Intent intent = new Intent(getContext(), CallSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data", settingsJson.toString());
        startActivity(intent);
    }

    /*
     * Функция открытия окна оповещений между приложением и пользователем.
     */
    private void openNotificationSettings(){
        Intent intent = new Intent(getContext(), NotificationSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /*
     * Функция открытия статистики вызовов.(представление информации)
     */
    private void openCallStatistic(){
        Intent intent = new Intent(getContext(), CallStatisticActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /*
     * Функция открытия кодеков которые нужны для приложения.
     */
    private void openCodecs(){
        // Unlike most entries, codecs and about are started without FLAG_ACTIVITY_CLEAR_TOP.
        Intent intent = new Intent(getContext(), CodecsActivity.class);
        startActivity(intent);

    }

    /**
     * Open activity with information about this application
     */
    private void openAbout(){
        Intent intent = new Intent(getContext(), AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Passes the given string to EnterActivity under the "capcha" key.
     */
    public void openCapcha(String capcha){
        Intent intent = new Intent(getContext(), EnterActivity.class);
        //- видимо проверяем введение кода с картинки.
        intent.putExtra("capcha", capcha);
        startActivity(intent);
    }

    /**
     * GONE rather than INVISIBLE, so the button also gives up its layout space.
     */
    private void turnExitBtnVisible(boolean isShow){
        if(isShow){
            exitBtn.setVisibility(View.VISIBLE);
        }
        else{
            exitBtn.setVisibility(View.GONE);
        }
    }

    private void initOnEngineCycleListener(){
        // running() shows the exit button; stoped() closes the exit dialog that exit() opened.
        onEngineCycleListener = new OnEngineCycleListener() {
            @Override
            public void running() {
                turnExitBtnVisible(true);
            }

            @Override
            public void stoped() {
                hideExitDialog();

            }
        };
    }

    /**
     * If the engine service exists, exit() shows the dialog, listens for engine-cycle events, asks
     * Application to stop the service, and finishes the host activity. Otherwise it only finishes.
     * Every getActivity call is null-checked because the fragment may already be detached.
     */
    private void exit(){
        if(EngineService.getInstance() != null) {
            if(getActivity() != null) {
                getActivity().runOnUiThread(() -> exitDialog.showDialog());
            }
            // Registered before stopEngineService so a stopped() notification raised during the
            // stop still reaches the listener.
            Application.getInstance().addUIListener(OnEngineCycleListener.class, onEngineCycleListener);
            Application.getInstance().stopEngineService();
            if(getActivity() != null) {
                getActivity().finish();
            }
        }
        else{
            if(getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    private void openEnterActivity(){
        Intent intent = new Intent(getActivity(), EnterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void checkIsEngineStart(){
        // Shows the exit button only when Application reports the engine service as started.
        turnExitBtnVisible(Application.getIsEngineServiceStart());
    }

    private void hideExitDialog(){
        // The null check covers calls made before onCreateView has created the dialog.
        if(exitDialog != null && exitDialog.getDialog().isShowing()){
            exitDialog.hideDialog();
        }
    }

    /**
     * Disabling the button first blocks repeated taps while the reset runs. It is enabled again
     * only when the view is rebuilt.
     */
    private void setDefaultSettings(){
        defaultBtn.setEnabled(false);
        AppSettings appSettings = new AppSettings(getContext());
        appSettings.setAccPort(Constants.defaultPort);
        appSettings.setSipTransprot(EngineCodes.TRANSPORT_UDP);
        appSettings.setLoginTimeOut(Constants.defaultRegTimeout);
        appSettings.setIsMusicOn(true);
        appSettings.setIsVibroOn(true);
        appSettings.setRingtoneType(0);
        appSettings.setVideoQuality(2);
        appSettings.setHistoryTime(30);
        appSettings.setIsProximitySensorOn(true);
        appSettings.setIsEchoCancellationKey(true);
        // The codec values give PCMA 254, PCMU 253 and Opus 252, so the three are distinct and
        // ordered PCMA, PCMU, Opus by number.
        appSettings.setOpusPriority(252);
        appSettings.setPcmaPriority(254);
        appSettings.setPcmuPriority(253);
        // Turning SIP off also hides the codecs entry the next time initViewsComponents runs.
        appSettings.setIsEnableSip(false);
        Toast.makeText(getContext(), getActivity().getResources().getString(R.string.reset_setting), Toast.LENGTH_SHORT).show();
        // Restarts from the launcher with CLEAR_TOP, so activities above it in the task are
        // removed and the app comes back up on the reset values.
        openLaunchActivity();
    }

    private void openLaunchActivity(){
        Intent intent = new Intent(getActivity(), LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


}
