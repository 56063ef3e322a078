/*
 * Screen for three call sounds: a greeting, a voicemail message and a horn melody. Each can be
 * played, picked from the device's audio, or deleted, and the first two can also be recorded to a
 * WAV file through WavClass. Each slot's file name lives in appSettings, where an empty name means
 * the slot is empty, and the file itself lives in the app's private files directory. Recording and
 * picking copy the sound there and then start a WebApiMedia upload. The voicemail switch edits the
 * settings JSON passed in the intent and sends it through WebApi. The public deleteFile and
 * stopUploadFile take the same slot tags as the private handlers.
 */
package ru.torrobex.mobilelk.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.BaseActivity;
import ru.torrobex.mobilelk.helper.http.WebApi;
import ru.torrobex.mobilelk.helper.http.WebApiMedia;
import ru.torrobex.mobilelk.media.WavClass;

/**
 * One instance serves as the click listener for every button and as the completion listener for
 * every player it creates, so all handlers share the fields below.
 */
public class CallSettingsActivity extends BaseActivity implements View.OnClickListener,MediaPlayer.OnCompletionListener {
    private String TAG = "CallSettingsActivity";
    /**
     * View fields come in groups of three slots: greeting, voicemail and horn melody; the horn
     * slot has no record button and no recording indicator.
     */
    private Button voiceGeetingDownloadBtn,voiceGeetingRecordBtn,voiceMailDownloadBtn,voiceMailRecordBtn,hornMelodyDownloadBtn;
    private ImageButton playVoiceGeetingBtn,deleteGeetingBtn,playVoiceMailBtn,deleteVoiceMailBtn,playHornMelodyBtn,deleteHornMelodyBtn;
    private TextView textGeetinUpload,textVoiceMailUpload,textHornMelodyUpload,textVoiceGeeting,textVoiceMail,textHornMelody;
    private Switch voiceMailSwitch;
    private ImageView recVoiceGeetingImg,recVoiceMailImg;
    /**
     * Most recent player; each play call replaces it with a new MediaPlayer, and onPause and
     * stopSound stop whichever one it holds.
     */
    private MediaPlayer mp = null;
    /**
     * A single flag for all slots, so while any sound plays, pressing any play button calls
     * stopSound rather than starting another.
     */
    private boolean isPlay=false;
    /**
     * Slot whose button shows the stop icon during playback; 0 means none, and onCompletion and
     * stopSound use it to restore the right icon.
     */
    private int playTag=0;
    /**
     * Set by recordFileStart and used by recordFileStop, so a stop must follow a start.
     */
    private WavClass wavObj;
    /**
     * Shared by the greeting and voicemail record buttons: while true, either record button stops
     * the recording instead of starting one.
     */
    boolean isRecord=false;
    /**
     * Parsed from the intent extra "data"; the voicemail switch edits it in place and
     * sendSettingMail sends the whole object.
     */
    private JSONObject settingsJson;
    /**
     * Request code and permission list passed together to requestPermissions in
     * verifyStoragePermissions.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    // Tags of the three sound slots, also used as request codes for the file picker
    private static final int GREETING_FLAG = 1;
    private static final int VOICE_MAIL_FLAG = 2;
    private static final int HORN_MELODY_FLAG = 3;
    /**
     * Reads the voicemail flag from the intent's JSON, finds and wires every view, and shows the
     * stored state of the three slots before attaching the switch listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_settings);
        try {
            String stringData = getIntent().getStringExtra("data");
            settingsJson = new JSONObject(stringData);
            Log.d(TAG,"setting "+settingsJson.toString());
            // Read as an int where only 1 means on: 0 or 2 both turn voicemail off. A missing key
            // throws JSONException, which is rethrown unchecked and ends the activity.
            boolean voicemailEnabled=settingsJson.getInt("voicemailEnabled") == 1;
            appSettings.setIsCheckedMail(voicemailEnabled);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Builds the settings store that checkVisibility, playback and the slot handlers read
        // their file names from.
        appSettings = new AppSettings(this);
        setupActionBar();
        textVoiceGeeting =findViewById(R.id.textView15);
        playVoiceGeetingBtn =findViewById(R.id.imageButton);
        voiceGeetingDownloadBtn =findViewById(R.id.button16);
        voiceGeetingRecordBtn =findViewById(R.id.button17);
        deleteGeetingBtn =findViewById(R.id.imageButton2);
        recVoiceGeetingImg =findViewById(R.id.imageView5);
        textGeetinUpload =findViewById(R.id.textView23);
        textVoiceMailUpload =findViewById(R.id.textView25);
        textHornMelodyUpload =findViewById(R.id.textView26);
        // The upload labels and recording indicators stay hidden until startUploadFile or
        // recordFileStart shows them.
        textGeetinUpload.setVisibility(View.GONE);
        textVoiceMailUpload.setVisibility(View.GONE);
        textHornMelodyUpload.setVisibility(View.GONE);
        recVoiceGeetingImg.setVisibility(View.GONE);

        textVoiceMail =findViewById(R.id.textView17);
        playVoiceMailBtn =findViewById(R.id.imageButton3);
        voiceMailDownloadBtn =findViewById(R.id.button18);
        voiceMailRecordBtn =findViewById(R.id.button19);
        deleteVoiceMailBtn =findViewById(R.id.imageButton4);
        voiceMailSwitch =findViewById(R.id.switch2);
        recVoiceMailImg =findViewById(R.id.imageView13);
        recVoiceMailImg.setVisibility(View.GONE);
        voiceMailSwitch =findViewById(R.id.switch2);

        textHornMelody =findViewById(R.id.textView18);
        playHornMelodyBtn =findViewById(R.id.imageButton5);
        hornMelodyDownloadBtn =findViewById(R.id.button20);
        deleteHornMelodyBtn =findViewById(R.id.imageButton6);

        // Caps the three name labels at 450 pixels and ends long names with an ellipsis, so a long
        // file name cannot push the buttons aside.
        textVoiceGeeting.setMaxWidth(450);
        textVoiceGeeting.setEllipsize(TextUtils.TruncateAt.END);
        textVoiceMail.setMaxWidth(450);
        textVoiceMail.setEllipsize(TextUtils.TruncateAt.END);
        textHornMelody.setMaxWidth(450);
        textHornMelody.setEllipsize(TextUtils.TruncateAt.END);

        playVoiceGeetingBtn.setOnClickListener(this);
        voiceGeetingDownloadBtn.setOnClickListener(this);
        voiceGeetingRecordBtn.setOnClickListener(this);
        deleteGeetingBtn.setOnClickListener(this);

        playVoiceMailBtn.setOnClickListener(this);
        voiceMailDownloadBtn.setOnClickListener(this);
        voiceMailRecordBtn.setOnClickListener(this);
        deleteVoiceMailBtn.setOnClickListener(this);

        playHornMelodyBtn.setOnClickListener(this);
        hornMelodyDownloadBtn.setOnClickListener(this);
        deleteHornMelodyBtn.setOnClickListener(this);

        // Asks for storage access at runtime only when write access is not yet granted.
        verifyStoragePermissions(this);

        checkVisibility();

        // The switch is set before its listener is attached below, so this initial sync sends no
        // settings to the server.
        voiceMailSwitch.setChecked(appSettings.getIsCheckedMail());

        if(appSettings.getIsCheckedMail()) enabledVoiceMail();
        else disableVoiceMail();

        // Saves the choice locally, greys or enables the voicemail controls, writes 1 or 0 into
        // the JSON and then sends the whole JSON.
        voiceMailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appSettings.setIsCheckedMail(isChecked);
                try {
                    if (isChecked) {
                        enabledVoiceMail();
                        settingsJson.put("voicemailEnabled",1);
                    }
                    else {
                        disableVoiceMail();
                        settingsJson.put("voicemailEnabled",0);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                sendSettingMail();
            }
        });

    }
    /**
     * Stops any playing sound when the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mp!=null) mp.stop();
    }
    /**
     * Enables every voicemail control and tints the pick and record buttons blue.
     */
    private void enabledVoiceMail(){
        textVoiceMail.setEnabled(true);
        playVoiceMailBtn.setEnabled(true);
        voiceMailDownloadBtn.setEnabled(true);
        voiceMailRecordBtn.setEnabled(true);
        deleteVoiceMailBtn.setEnabled(true);
        voiceMailRecordBtn.setTextColor(getResources().getColor(R.color.blue_main));
        voiceMailDownloadBtn.setTextColor(getResources().getColor(R.color.blue_main));
    }
    /**
     * A recording under way is first stopped and uploaded with the voicemail tag. After that only
     * the voicemail name label is disabled, and the two buttons are recoloured grey.
     */
    private void disableVoiceMail(){
        if(isRecord) {
            recordFileStop(VOICE_MAIL_FLAG);
        }
        textVoiceMail.setEnabled(false);
        voiceMailRecordBtn.setTextColor(getResources().getColor(R.color.light_grey));
        voiceMailDownloadBtn.setTextColor(getResources().getColor(R.color.light_grey));
    }
    /**
     * Sends the complete settings object, not only the changed key, through a new WebApi each
     * time.
     */
    public void sendSettingMail(){
        Log.d(TAG,"setting "+settingsJson.toString());
        WebApi webApi=new WebApi();
        webApi.saveSettings(settingsJson);
    }
    /**
     * For each slot an empty stored name hides the delete button and shows the disabled play icon.
     * A non-empty name is shown in the label along with the delete button and the active icon. The
     * empty branch does not clear the label, so callers clear it themselves.
     */
    private void checkVisibility(){

            if(appSettings.getVoiceGeeting().equals("")) {
                deleteGeetingBtn.setVisibility(View.GONE);
                playVoiceGeetingBtn.setImageDrawable(getDrawable(R.drawable.play_sound_disable));
            }
            else {
                String voiceGeeting=   appSettings.getVoiceGeeting();
                textVoiceGeeting.setText(voiceGeeting);
                deleteGeetingBtn.setVisibility(View.VISIBLE);
                playVoiceGeetingBtn.setImageDrawable(getDrawable(R.drawable.play_sound));
            }
            if(appSettings.getVoiceMail().equals("")) {
                deleteVoiceMailBtn.setVisibility(View.GONE);
                playVoiceMailBtn.setImageDrawable(getDrawable(R.drawable.play_sound_disable));
            }
            else {
                String voiceMail= appSettings.getVoiceMail();
                textVoiceMail.setText(voiceMail);
                deleteVoiceMailBtn.setVisibility(View.VISIBLE);
                playVoiceMailBtn.setImageDrawable(getDrawable(R.drawable.play_sound));
            }
            if(appSettings.getHornMelody().equals("")) {
                deleteHornMelodyBtn.setVisibility(View.GONE);
                playHornMelodyBtn.setImageDrawable(getDrawable(R.drawable.play_sound_disable));
            }
            else {
                playHornMelodyBtn.setImageDrawable(getDrawable(R.drawable.play_sound));
                String hornMelody= appSettings.getHornMelody();
                textHornMelody.setText(hornMelody);
                deleteHornMelodyBtn.setVisibility(View.VISIBLE);
            }

    }
    /**
     * Routes each button by view id to its slot. Play buttons toggle between playSound and
     * stopSound through the shared isPlay flag, pick buttons open the chooser, record buttons
     * toggle through isRecord, and delete buttons call delete.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButton: {
                if(isPlay==false) playSound(GREETING_FLAG);
                else stopSound();
                break;
            }
            case R.id.button16:{
                openFile(GREETING_FLAG);
                break;
            }
            case R.id.button17:{
                if(isRecord) recordFileStop(GREETING_FLAG);
                else recordFileStart(GREETING_FLAG);
                break;
            }
            case R.id.imageButton2:{
                delete(GREETING_FLAG);
                break;
            }
            case R.id.imageButton3: {
                if(isPlay==false) playSound(VOICE_MAIL_FLAG);
                else stopSound();
                break;
            }
            case R.id.button18:{
                openFile(VOICE_MAIL_FLAG);
                break;
            }
            case R.id.button19:{
                if(isRecord) recordFileStop(VOICE_MAIL_FLAG);
                else recordFileStart(VOICE_MAIL_FLAG);
                break;
            }
            case R.id.imageButton4:{
                delete(VOICE_MAIL_FLAG);
                break;
            }
            case R.id.imageButton5: {
                if(isPlay==false) playSound(HORN_MELODY_FLAG);
                else stopSound();
                break;
            }
            case R.id.button20:{
                openFile(HORN_MELODY_FLAG);
                break;
            }
            case R.id.imageButton6:{
                delete(HORN_MELODY_FLAG);
                break;
            }
        }
    }
    /**
     * Marks playback as started and records the slot. It then takes the slot's stored name and
     * inline data and swaps the button to the stop icon. An empty name returns before any player
     * is made.
     */
    private void playSound(int tag){
        isPlay=true;
        playTag=tag;
        String nameFile="";
        String dataFile="";
        switch (tag){
            case GREETING_FLAG:{
                if(appSettings.getVoiceGeeting().equals("")) return;
                nameFile= appSettings.getVoiceGeeting();
                dataFile=appSettings.getDataGeeting();
                playVoiceGeetingBtn.setImageDrawable(getDrawable(R.drawable.stop_play_sound));
                break;
            }
            case VOICE_MAIL_FLAG:{
                if(appSettings.getVoiceMail().equals("")) return;
                nameFile= appSettings.getVoiceMail();
                dataFile=appSettings.getDataMail();
                playVoiceMailBtn.setImageDrawable(getDrawable(R.drawable.stop_play_sound));
                break;
            }
            case HORN_MELODY_FLAG:{
                if(appSettings.getHornMelody().equals("")) return;
                nameFile= appSettings.getHornMelody();
                dataFile=appSettings.getDataHornMelody();
                playHornMelodyBtn.setImageDrawable(getDrawable(R.drawable.stop_play_sound));
                break;
            }
        }
        // Inline data takes precedence: a non-empty stored data string is played directly, and
        // only an empty one falls back to the file named in settings.
        if (dataFile.equals("")) playSound(nameFile);
        else playDataSound(dataFile);
    }
    /**
     * Plays sound held as a base64 string by handing MediaPlayer a data URI. Any failure is
     * printed and swallowed.
     */
    private void playDataSound(String data){
        if(data.isEmpty())  Log.d("Audio","no record");
        else {
            try {
                // For data "AAAA" the source becomes "data:audio/mp3;base64,AAAA"; the MIME type
                // is always mp3 whatever the payload holds.
                String url="data:audio/mp3;base64,"+data;
                mp = new MediaPlayer();
                mp.setOnCompletionListener(this);
                mp.setDataSource(url);
                // prepare() is the synchronous form, so loading finishes on the calling thread
                // before start().
                mp.prepare();
                mp.start();
            } catch (Exception ex) {
                System.out.print(ex.getMessage());
            }
        }
    }
    /**
     * Plays a file from the private files directory, the same place copyFile and recordFileStart
     * write to; for "g_song.mp3" the path is that directory plus "/g_song.mp3". Errors are printed
     * and the new player stays in mp.
     */
    private void playSound(String nameFile){
        File privateRootDir = getFilesDir();
        File file = new File(privateRootDir, nameFile);
        mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
        try {
            mp.setDataSource(file.getPath());
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a player reaches its end. It restores the play icon of the slot in playTag and
     * resets the shared flags so the next press starts playback again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG,"stop play");
        isPlay=false;
        switch (playTag){
            case GREETING_FLAG:{
                playVoiceGeetingBtn.setImageDrawable(getDrawable(R.drawable.play_sound));
                break;
            }
            case VOICE_MAIL_FLAG:{
                playVoiceMailBtn.setImageDrawable(getDrawable(R.drawable.play_sound));
                break;
            }
            case HORN_MELODY_FLAG:{
                playHornMelodyBtn.setImageDrawable(getDrawable(R.drawable.play_sound));
                break;
            }
        }
        playTag=0;
    }

    /**
     * Stops the current player and restores the play icon of the slot in playTag. If that slot's
     * stored name has become empty meanwhile, it returns early and playTag keeps its value.
     */
    private void stopSound(){
        isPlay=false;
        if(mp!=null) mp.stop();
        switch (playTag){
            case GREETING_FLAG:{
                if(appSettings.getVoiceGeeting().equals("")) return;
                playVoiceGeetingBtn.setImageDrawable(getDrawable(R.drawable.play_sound));
                break;
            }
            case VOICE_MAIL_FLAG:{
                if(appSettings.getVoiceMail().equals("")) return;
                playVoiceMailBtn.setImageDrawable(getDrawable(R.drawable.play_sound));
                break;
            }
            case HORN_MELODY_FLAG:{
                if(appSettings.getHornMelody().equals("")) return;
                playHornMelodyBtn.setImageDrawable(getDrawable(R.drawable.play_sound));
                break;
            }
        }
        playTag=0;
    }
    /**
     * Clears the slot's label, delete button and play icon right away and asks the server to
     * delete the slot's media. The stored name and the local file are not touched here; deleteFile
     * clears those.
     */
    private void delete(int tag){
        WebApiMedia webApiMedia=new WebApiMedia();
        switch (tag){
            case GREETING_FLAG:{
                textVoiceGeeting.setText("");
                deleteGeetingBtn.setVisibility(View.GONE);
                playVoiceGeetingBtn.setImageDrawable(getDrawable(R.drawable.play_sound_disable));
                webApiMedia.deleteMedia(this,GREETING_FLAG);
                break;
            }
            case VOICE_MAIL_FLAG:{
                textVoiceMail.setText("");
                deleteVoiceMailBtn.setVisibility(View.GONE);
                playVoiceMailBtn.setImageDrawable(getDrawable(R.drawable.play_sound_disable));
                webApiMedia.deleteMedia(this,VOICE_MAIL_FLAG);
                break;
            }
            case HORN_MELODY_FLAG:{
                textHornMelody.setText("");
                deleteHornMelodyBtn.setVisibility(View.GONE);
                playHornMelodyBtn.setImageDrawable(getDrawable(R.drawable.play_sound_disable));
                webApiMedia.deleteMedia(this,HORN_MELODY_FLAG);
                break;
            }
        }

    }
    /**
     * Clears the slot's stored name and hash, deletes its file from private storage if present,
     * and redraws the slots. The name is read before it is cleared, so the path below still points
     * at the old file.
     */
    public void deleteFile(int tag) {
        String nameFile="";
        switch (tag){
            case GREETING_FLAG:{
                nameFile= appSettings.getVoiceGeeting();
                textVoiceGeeting.setText("");
                deleteGeetingBtn.setVisibility(View.GONE);
                appSettings.setVoiceHashGeeting("");
                appSettings.setVoiceGeeting("");
                break;
            }
            case VOICE_MAIL_FLAG:{
                nameFile= appSettings.getVoiceMail();
                textVoiceMail.setText("");
                deleteGeetingBtn.setVisibility(View.GONE);
                appSettings.setVoiceMailHash("");
                appSettings.setVoiceMail("");
                break;
            }
            case HORN_MELODY_FLAG:{
                nameFile= appSettings.getHornMelody();
                textHornMelody.setText("");
                deleteGeetingBtn.setVisibility(View.GONE);
                appSettings.sethornMelodyHash("");
                appSettings.setHornMelody("");
                break;
            }
        }
        // The path is built after the switch from the name saved before it was cleared.
        File privateRootDir = getFilesDir();
        File filePath = new File(privateRootDir, nameFile);
        Log.d(TAG, "file " + filePath.getPath());
        if (filePath.exists()) {
            filePath.delete();
        }
        checkVisibility();
    }


    /**
     * Starts a WAV recording into a fixed file per slot, "voiceGeeting.wav" or "voiceMail.wav". It
     * clears the slot's inline data so playback falls back to the file, and stores the name before
     * recording starts. The record button reads "Закончить запись" (finish recording) until the
     * recording is stopped.
     */
    private void recordFileStart(int tag){
        isRecord=true;
        String nameFile="";
        switch (tag){
            case GREETING_FLAG:{
                appSettings.setDataGeeting("");
                nameFile="voiceGeeting.wav";
                voiceGeetingRecordBtn.setText("Закончить запись");
                appSettings.setVoiceGeeting(nameFile);
                recVoiceGeetingImg.setVisibility(View.VISIBLE);
                break;
            }
            case VOICE_MAIL_FLAG:{
                appSettings.setDataMail("");
                nameFile="voiceMail.wav";
                voiceMailRecordBtn.setText("Закончить запись");
                recVoiceMailImg.setVisibility(View.VISIBLE);
                appSettings.setVoiceMail(nameFile);
                break;
            }
        }

        File privateRootDir = getFilesDir();
        File file = new File(privateRootDir, nameFile);
        String path=file.getPath();
        Log.i(TAG,"path "+path);
        // Removes an earlier recording of the same slot, so the new one starts from an empty file.
        if (file.exists()) file.delete();
        wavObj = new WavClass(privateRootDir.getPath(),nameFile);
        wavObj.startRecording();

    }
    /**
     * Stops the recorder and resets the slot's button text to "Запись" (record). It shows the
     * stored name, hides the indicator, clears isRecord and uploads the slot. No startUploadFile
     * call is made here, so the controls stay enabled during this upload.
     */
    private void recordFileStop(int tag){
        wavObj.stopRecording();
        switch (tag){
            case GREETING_FLAG:{
                voiceGeetingRecordBtn.setText("Запись");
                textVoiceGeeting.setText( appSettings.getVoiceGeeting());
                recVoiceGeetingImg.setVisibility(View.GONE);
                break;
            }
            case VOICE_MAIL_FLAG:{
                voiceMailRecordBtn.setText("Запись");
                textVoiceMail.setText(appSettings.getVoiceMail());
                recVoiceMailImg.setVisibility(View.GONE);
                break;
            }
        }
        isRecord=false;
        WebApiMedia webApiMedia=new WebApiMedia();
        webApiMedia.uploadFile(tag,this);
        checkVisibility();
    }
    /**
     * Opens a chooser for any audio type, starting at the shared audio collection, with read
     * access granted on the returned URI. The slot tag comes back as the request code in
     * onActivityResult.
     */
    private void openFile(int tag){
        Intent intent_upload = new Intent();
        intent_upload.setDataAndType(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*");
        intent_upload.setAction(Intent.ACTION_GET_CONTENT);
        intent_upload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent_upload,tag);

    }
    /**
     * Handles only the three slot codes with RESULT_OK; a cancelled pick or any other code does
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == GREETING_FLAG||requestCode == VOICE_MAIL_FLAG||requestCode == HORN_MELODY_FLAG)&& resultCode ==RESULT_OK) {
            Uri uri=data.getData();
            Log.d(TAG,"patch "+uri+" ");
            // There are two ways to read the pick. If the URI's last segment ends in .mp3 or .wav,
            // the content is read through the ContentResolver. Otherwise the file name is asked of
            // the item's provider and the content is read through the ContentResolver as well.
            if(uri.getLastPathSegment().endsWith(".mp3")||uri.getLastPathSegment().endsWith(".wav")) {
                // The last segment may itself contain slashes: "primary:Music/song.mp3" splits
                // into "primary:Music" and "song.mp3", and the last piece is kept.
                String []names=uri.getLastPathSegment().split("/");
                if( names.length<=0)return;
                String nameFile=names[names.length-1];
                FileInputStream fileInputStream;
                try {
                    ParcelFileDescriptor parcelFileDescriptor = getApplicationContext().getContentResolver().openFileDescriptor(uri, "r");
                    fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                    Log.d(TAG,"patch fileInputStream");
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
                // Prefixes and stores the name before copying, so the name in settings is the file
                // copyFile writes.
                nameFile = getName(requestCode, nameFile);
                // The copy into private storage is done before the upload is started.
                copyFile(fileInputStream,nameFile);
                WebApiMedia webApiMedia=new WebApiMedia();
                webApiMedia.uploadFile(requestCode,this);
                // Only this branch locks the controls and shows the "uploading" label; the
                // provider-name branch below uploads without them.
                startUploadFile(requestCode);
            }
            else{
                // This branch takes only the name from the provider; a file path is not readable
                // by the app on API 29+.
                String patc  =getPatc(data);
                Log.d(TAG,"patch "+uri+" "+patc);
                // A display name such as "song.mp3" holds no slash, so the split keeps it whole.
                String []names=patc.split("/");
                if( names.length<=0)return;
                String nameFile=names[names.length-1];
                nameFile = getName(requestCode, nameFile);
                try {
                    copyFile(new FileInputStream(getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor()),nameFile);
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
                WebApiMedia webApiMedia=new WebApiMedia();
                webApiMedia.uploadFile(requestCode,this);
            }
            // Redraws all slots so the new name, delete button and play icon appear.
            checkVisibility();
        }
    }

    /**
     * Adds a per-slot prefix, saves the name in settings and shows it, and clears the slot's
     * inline data so playback uses the file. For the voicemail slot "song.mp3" becomes
     * "m_song.mp3", so the same pick in two slots gives two files. An unknown code returns the
     * name unchanged.
     */
    private String getName(int requestCode, String nameFile) {
        switch (requestCode){
            case GREETING_FLAG:{
                appSettings.setDataGeeting("");
                nameFile="g_"+nameFile;
                appSettings.setVoiceGeeting(nameFile);
                textVoiceGeeting.setText(nameFile);
                break;
            }
            case VOICE_MAIL_FLAG:{
                appSettings.setDataMail("");
                nameFile="m_"+nameFile;
                appSettings.setVoiceMail(nameFile);
                textVoiceMail.setText(nameFile);
                break;
            }
            case HORN_MELODY_FLAG:{
                appSettings.setDataHornMelody("");
                nameFile="h_"+nameFile;
                appSettings.setHornMelody(nameFile);
                textHornMelody.setText(nameFile);
                break;
            }
        }
        return nameFile;
    }
    /**
     * Returns only the display name, or an empty string when no row comes back; the caller still
     * splits the result on "/".
     */
    private String getPatc(Intent data){
        String selectedImagePath="";
        // The picked item's own display name, for example "song.mp3", asked of its provider: a
        // document of any provider and a MediaStore item both serve it.
        String[] column = { OpenableColumns.DISPLAY_NAME };
        Cursor cursor = getContentResolver().
                query(data.getData(),
                        column, null, null, null);

        int columnIndex = cursor.getColumnIndex(column[0]);

        // When the provider returns no row, an empty name is returned.
        if (cursor.moveToFirst()) {
            selectedImagePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return selectedImagePath;
    }
    /**
     * Disables every control of all three slots, including the voicemail switch, and shows the
     * "uploading" label of the tagged slot. stopUploadFile reverses all of it.
     */
    public void startUploadFile(int tag){
        playVoiceGeetingBtn.setEnabled(false);
        voiceGeetingDownloadBtn.setEnabled(false);
        voiceGeetingRecordBtn.setEnabled(false);
        deleteGeetingBtn.setEnabled(false);
        recVoiceGeetingImg.setEnabled(false);

        playVoiceMailBtn.setEnabled(false);
        voiceMailDownloadBtn.setEnabled(false);
        voiceMailRecordBtn.setEnabled(false);
        deleteVoiceMailBtn.setEnabled(false);
        voiceMailSwitch.setEnabled(false);
        recVoiceMailImg.setEnabled(false);

        playHornMelodyBtn.setEnabled(false);
        hornMelodyDownloadBtn.setEnabled(false);
        deleteHornMelodyBtn.setEnabled(false);
        switch (tag){
            case GREETING_FLAG:{
                textGeetinUpload.setVisibility(View.VISIBLE);
                break;
            }
            case VOICE_MAIL_FLAG: {
                textVoiceMailUpload.setVisibility(View.VISIBLE);
                break;
            }
            case HORN_MELODY_FLAG:{
                textHornMelodyUpload.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
    /**
     * Re-enables every control and hides all three upload labels. Only requestResult 200 counts as
     * success: 201 or 500 both show "Файл не загружен" (file not uploaded) and clear that slot's
     * stored name and label, then redraw. The copied file itself stays in private storage.
     */
    public void stopUploadFile(int requestResult,int tag){
        playVoiceGeetingBtn.setEnabled(true);
        voiceGeetingDownloadBtn.setEnabled(true);
        voiceGeetingRecordBtn.setEnabled(true);
        deleteGeetingBtn.setEnabled(true);
        recVoiceGeetingImg.setEnabled(true);

        playVoiceMailBtn.setEnabled(true);
        voiceMailDownloadBtn.setEnabled(true);
        voiceMailRecordBtn.setEnabled(true);
        deleteVoiceMailBtn.setEnabled(true);
        voiceMailSwitch.setEnabled(true);
        recVoiceMailImg.setEnabled(true);

        playHornMelodyBtn.setEnabled(true);
        hornMelodyDownloadBtn.setEnabled(true);
        deleteHornMelodyBtn.setEnabled(true);


        textGeetinUpload.setVisibility(View.GONE);
        textVoiceMailUpload.setVisibility(View.GONE);
        textHornMelodyUpload.setVisibility(View.GONE);
        if(requestResult ==200)
            Toast.makeText(this,"Файл загружен",Toast.LENGTH_SHORT).show();
        else {
            Toast.makeText(this,"Файл не загружен",Toast.LENGTH_SHORT).show();
            switch (tag){
                case GREETING_FLAG:{
                    textVoiceGeeting.setText("");
                    appSettings.setVoiceGeeting("");
                    break;
                }
                case VOICE_MAIL_FLAG: {
                    textVoiceMail.setText("");
                    appSettings.setVoiceMail("");
                    break;
                }
                case HORN_MELODY_FLAG:{
                    textHornMelody.setText("");
                    appSettings.setHornMelody("");
                    break;
                }
            }
            checkVisibility();
        }
    }
    /**
     * Copies in 512-byte chunks until read() returns -1 and closes both streams once the loop
     * ends. Any exception is printed rather than thrown, so callers cannot tell a partial copy
     * from a full one.
     */
    private void copyFile(FileInputStream fileInputStream,String dst){
        try {
            // MODE_PRIVATE replaces any existing file with this name.
            FileOutputStream outputStream = openFileOutput(dst, Context.MODE_PRIVATE);
            byte []bufffer=new byte[512];
            int bufferSize;
            while ( (bufferSize = fileInputStream.read(bufffer)) > 0 ) {
                outputStream.write(bufffer, 0, bufferSize);
            }
            fileInputStream.close();
            outputStream.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Adds the up arrow and the screen title when the theme supplies an action bar; without one
     * the call returns null and nothing is set.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.call_settings);
        }
    }
    /**
     * The up arrow in the action bar acts as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Checks only the write permission, but when it is missing it asks for read and write together
     * under REQUEST_EXTERNAL_STORAGE.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }
}
