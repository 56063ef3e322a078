/*
 * Detail screen for one call-history record whose uid arrives in the intent. DbController loads
 * the record asynchronously and hands it to showRecord, which fills the views and decides whether
 * a recording can be fetched. The delete button asks DbController to remove the record, and its
 * callback closes the screen. Pressing play sends the server call ID through WebApiRecordCall,
 * which answers via setDataCallRecord; the decoded audio is written to the cache and played by a
 * MediaPlayer that onStop releases.
 */
package ru.torrobex.mobilelk.Activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;
import ru.torrobex.mobilelk.helper.BaseActivity;
import ru.torrobex.mobilelk.helper.http.WebApiRecordCall;

/**
 * One call of the history (extra "HISTORY_UID"): type, name, number, date and duration, deleting
 * it, and for a call with a recording fetching and playing that recording.
 */
public class CallHistoryDetaly extends BaseActivity {

    public static final String EXTRA_HISTORY_UID = "HISTORY_UID";

    private String historyUid;
    private CallHistoryRecord callHistoryRecord;
    private DbController controllerDb;
    private MediaPlayer mediaPlayer;

    private ImageView callTypeIcon;
    private TextView callTypeText;
    private TextView userNameText;
    private TextView phoneText;
    private TextView dateText;
    private TextView durationText;
    private Button playRecordBtn;
    private Button deleteBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_history_detaly);

        // Without the extra the uid is null or empty, no load is started and the views keep their
        // layout contents.
        historyUid = getIntent().getStringExtra(EXTRA_HISTORY_UID);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.call_history_detaly_title);
        }

        callTypeIcon = findViewById(R.id.callTypeIcon);
        callTypeText = findViewById(R.id.callTypeText);
        userNameText = findViewById(R.id.historyUserName);
        phoneText = findViewById(R.id.historyPhone);
        dateText = findViewById(R.id.historyDate);
        durationText = findViewById(R.id.historyDuration);
        playRecordBtn = findViewById(R.id.playRecordBtn);
        deleteBtn = findViewById(R.id.deleteHistoryBtn);

        playRecordBtn.setOnClickListener(v -> loadRecord());
        // controllerDb is assigned two lines below; the lambda reads the field only when clicked,
        // so it sees the controller.
        deleteBtn.setOnClickListener(v -> controllerDb.startDeleteCallHistory(historyUid));

        controllerDb = new DbController();
        // The third callback argument is ignored; only the record and the contacts owning its
        // number are used.
        controllerDb.setOnLoadCallHistory((record, hosts, threeCallHistory) -> showRecord(record, hosts));
        controllerDb.setOnDeleteCallHistory(() -> finish());

        if (!TextUtils.isEmpty(historyUid)) {
            controllerDb.startLoadCallHistory(historyUid);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the load and the delete that onCreate and the delete button may have started.
        controllerDb.stopLoadCallHistory();
        controllerDb.stopDeleCallHistory();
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
     * The name of the first contact owning the number, otherwise the name stored with the call.
     */
    private void showRecord(CallHistoryRecord record, List<ContactRecord> hosts) {
        callHistoryRecord = record;

        String name = record.getUserName();
        // The contact's name wins only when the list has a first entry with a non-empty name; an
        // empty list, or a first contact named "", keeps record.getUserName().
        if (hosts != null && hosts.size() > 0 && !TextUtils.isEmpty(hosts.get(0).getName())) {
            name = hosts.get(0).getName();
        }

        callTypeIcon.setImageResource(record.getStatusIconResId());
        callTypeText.setText(getCallTypeText(record.getCallType()));
        userNameText.setText(name);
        phoneText.setText(record.getPhone());
        dateText.setText(record.getParseTime());
        durationText.setText(parseDuration(record.getDuration()));

        // A recording counts only for recordCallType "record" or "voice" together with a server
        // call ID that is neither empty nor "0".
        boolean hasRecord = (record.getRecordCallType().equals("record") || record.getRecordCallType().equals("voice"))
                && !TextUtils.isEmpty(record.getServerCallID()) && !record.getServerCallID().equals("0");
        playRecordBtn.setVisibility(hasRecord ? View.VISIBLE : View.GONE);
    }

    private int getCallTypeText(int callType) {
        // Codes 0, 2, 3 and 4 map to outgoing, missed, failed and conference; every other value, 1
        // included, is shown as incoming.
        switch (callType) {
            case 0: return R.string.call_type_out;
            case 2: return R.string.call_type_miss;
            case 3: return R.string.call_type_fail;
            case 4: return R.string.call_type_conference;
            default: return R.string.call_type_in;
        }
    }

    private void loadRecord() {
        // Nothing to fetch until showRecord has stored the record.
        if (callHistoryRecord == null) {
            return;
        }
        // The button stays disabled with the loading text until setDataCallRecord resets it.
        playRecordBtn.setEnabled(false);
        playRecordBtn.setText(R.string.call_record_load);
        new WebApiRecordCall().getRecord(this, callHistoryRecord.getServerCallID());
    }

    /**
     * Called by WebApiRecordCall on the main thread with the recording as Base64 text: it is
     * written to a file in the cache directory and played.
     */
    public void setDataCallRecord(String dataRecord) {
        playRecordBtn.setEnabled(true);
        playRecordBtn.setText(R.string.call_record_play);
        // Any earlier player is released first, so only one recording plays at a time.
        releasePlayer();
        try {
            byte[] audio = Base64.decode(dataRecord, Base64.DEFAULT);
            // The file name carries the server call ID, so playing the same call again writes over
            // the same cache file.
            File file = new File(getCacheDir(), "call_record_" + callHistoryRecord.getServerCallID());
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(audio);
            outputStream.close();

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // A player that failed in setDataSource or prepare is released, and the user sees a
            // toast instead.
            releasePlayer();
            Toast.makeText(this, R.string.call_record_error, Toast.LENGTH_LONG).show();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 3723000 ms gives "1 ч 2 м 3 с", under a second gives "0 с".
     */
    private String parseDuration(long duration) {
        // Integer division splits the milliseconds: 3723000 / 1000 = 3723 and 3723 % 60 = 3 s;
        // 3723000 / 60000 = 62 and 62 % 60 = 2 m; 3723000 / 3600000 = 1 h.
        long second = (duration / 1000) % 60;
        long minute = (duration / (1000 * 60)) % 60;
        long hour = duration / (1000 * 60 * 60);

        String text = "";
        if (hour > 0) {
            text = hour + getString(R.string.duration_hour) + " ";
        }
        // Minutes are shown whenever hours are, so 3600000 ms gives the hour followed by 0 minutes
        // and 0 seconds rather than skipping the zero minute.
        if (hour > 0 || minute > 0) {
            text += minute + getString(R.string.duration_minute) + " ";
        }
        return text + second + " " + getString(R.string.duration_second);
    }
}
