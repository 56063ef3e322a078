/*
 * Shows the incoming-call settings screen and keeps it in sync with AppSettings: onCreate builds
 * an AppSettings instance, wires the switches and spinners in initViewComponents, then fills them
 * from stored values in loadData. Every control writes its new value straight back to AppSettings
 * through the listeners created at the start of initViewComponents, so there is no separate save
 * step. The ringtone spinner uses RingtoneSpinnerAdapter, which reports a chosen row back to the
 * activity and is told to stop in onPause. The video-quality row is shown only when AppSettings
 * says video is enabled.
 */
package ru.torrobex.mobilelk.Activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.adapter.RingtoneSpinnerAdapter;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.BaseActivity;
import ru.torrobex.mobilelk.helper.DynamicListView.DynamicListView;

public class NotificationSettingsActivity extends BaseActivity {

    /**
     * Created once in onCreate before any view setup; every listener reads from or writes to this
     * instance.
     */
    private AppSettings appSettings;
    private Switch backgroundCallsSwitch, musicSwitch, vibroSwitch;
    private Spinner ringtoneSpinner, videoQualitySpinner;
    private RingtoneSpinnerAdapter ringtoneSpinnerAdapter;
    /**
     * Kept in fields so one shared instance serves all three switches and checkChange can tell
     * them apart by view id.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private RingtoneSpinnerAdapter.OnItemChoseListener onItemChoseListener;
    private AdapterView.OnItemSelectedListener ringtoneSelectListener, videoQualitySelectListener;
    private DynamicListView dynamicListView;
    private RelativeLayout videQouality;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        appSettings = new AppSettings(this);

        // The listeners are attached before loadData sets the stored values, so those
        // setChecked/setSelection calls fire the listeners and write the same values back.
        initViewComponents();
        loadData();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Calls the adapter's icon and media stop methods in this order whenever the screen goes
        // to the background.
        if(ringtoneSpinnerAdapter != null){
            ringtoneSpinnerAdapter.stopChangeIcons();
            ringtoneSpinnerAdapter.changeIcons();
            ringtoneSpinnerAdapter.stopMedia();
        }
    }

    private void initViewComponents(){

        onCheckedChangeListener = (buttonView, isChecked) -> checkChange(buttonView, isChecked);
        // The adapter reports a chosen row by position; selecting it on the spinner fires
        // ringtoneSelectListener, which then saves the position.
        onItemChoseListener = position -> ringtoneSpinner.setSelection(position);

        ringtoneSelectListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ringtoneSelect(position);
                // Child 0 of the spinner is restyled after every selection so the collapsed view
                // looks different from the dropdown rows.
                ringtonePrepareSpinnerPromt(parent.getChildAt(0));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ringtonePrepareSpinnerPromt(parent.getChildAt(0));
            }
        };

        videoQualitySelectListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves first, then colours the first child view of the spinner dark blue.
                videoQualitySelect();
                ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.darkBlue));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        setupActionBar();

        backgroundCallsSwitch = findViewById(R.id.backgroundCallsSwitch);
        musicSwitch = findViewById(R.id.musicSwitch);
        vibroSwitch = findViewById(R.id.vibroSwitch);
        ringtoneSpinner = findViewById(R.id.ringtoneSpinner);
        ringtoneSpinnerAdapter = new RingtoneSpinnerAdapter(
                this,
                getLayoutInflater(),
                R.layout.ringtone_spinner_layout,
                getResources().getStringArray(R.array.call_rington_entries),
                appSettings.getRingtoneType());
        ringtoneSpinnerAdapter.setOnItemChoseListener(onItemChoseListener);
        ringtoneSpinner.setAdapter(ringtoneSpinnerAdapter);
        videoQualitySpinner = findViewById(R.id.videoQualitySpinner);

        // Checked before its listener is attached, so this initial value is not written back to
        // AppSettings.
        backgroundCallsSwitch.setChecked(appSettings.getIsBackgroundCalls());
        backgroundCallsSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        musicSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        vibroSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        ringtoneSpinner.setOnItemSelectedListener(ringtoneSelectListener);
        videoQualitySpinner.setOnItemSelectedListener(videoQualitySelectListener);

        videQouality = findViewById(R.id.videQoualityID);

        // Visibility is decided once at creation; a later change to the show-video setting is not
        // picked up until the activity is recreated.
        if(appSettings.getIsShowVideo()){
            videQouality.setVisibility(View.VISIBLE);
        }else{
            videQouality.setVisibility(View.GONE);
        }

    }

    private void loadData(){

        musicSwitch.setChecked(appSettings.getIsMusicOn());
        vibroSwitch.setChecked(appSettings.getIsVibroOn());
        ringtoneSpinner.setSelection(appSettings.getRingtoneType());

        parseVieoQuality();
    }


    /**
     * Настроить верхнюю панель навигации.
     */
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.incoming_calls_settings);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Any id other than the three switches is ignored, so nothing is saved for it.
     */
    private void checkChange(View view, boolean isChekec){
        switch (view.getId()){
            case R.id.backgroundCallsSwitch:
                appSettings.setIsBackgroundCalls(isChekec);
                break;

            case R.id.musicSwitch:
                appSettings.setIsMusicOn(isChekec);
                break;

            case R.id.vibroSwitch:
                appSettings.setIsVibroOn(isChekec);
                break;

        }
    }

    private void ringtoneSelect(int postion){

        appSettings.setRingtoneType(postion);

    }

    /**
     * Right-aligns the name in dark blue and hides the chosen and play indicators, which are only
     * meant for the dropdown rows.
     */
    private void ringtonePrepareSpinnerPromt(View view){

        ((TextView) view.findViewById(R.id.ringtoneNameText)).setTextColor(getResources().getColor(R.color.darkBlue));
        ((TextView) view.findViewById(R.id.ringtoneNameText)).setGravity(Gravity.RIGHT);
        view.findViewById(R.id.choseStatusImg).setVisibility(View.GONE);
        view.findViewById(R.id.playStatusBtn).setVisibility(View.GONE);


    }

    private void parseVieoQuality(){

        // Only stored values 0, 1 and 2 are applied, each to the same position; for example 1
        // selects position 1, while 5 or -1 leave the spinner on its current selection.
        switch (appSettings.getVideoQuality()){

            case 0:
                videoQualitySpinner.setSelection(0);
                break;

            case 1:
                videoQualitySpinner.setSelection(1);
                break;

            case 2:
                videoQualitySpinner.setSelection(2);
                break;

        }

    }

    private void videoQualitySelect(){
        // Reads the spinner's current position instead of taking a parameter, so the value saved
        // is whatever the spinner reports at that moment.
        appSettings.setVideoQuality(videoQualitySpinner.getSelectedItemPosition());
    }


}
