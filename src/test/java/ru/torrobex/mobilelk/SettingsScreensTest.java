/*
 * Runs the call settings, codecs, notification and advanced settings screens against the test PBX
 * and Robolectric's shadows. Before each test a content provider is registered under both media
 * authorities to serve a 3000-byte file from the cache directory, and every MediaPlayer the app
 * creates is recorded with a reported length of one minute. Call settings open only after the
 * server's settings arrive and the serial AsyncTask queue has drained. The codec test also starts
 * the engine and reads the SIP account's active codecs from SipCore. The other tests check that
 * switches and choices reach settings and come back on a fresh activity.
 */
package ru.torrobex.mobilelk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import pbx.Store;
import ru.torrobex.mobilelk.Activity.AdvanceSettingsActivity;
import ru.torrobex.mobilelk.Activity.CallSettingsActivity;
import ru.torrobex.mobilelk.Activity.CodecsActivity;
import ru.torrobex.mobilelk.Activity.LauncherActivity;
import ru.torrobex.mobilelk.Activity.NotificationSettingsActivity;
import ru.torrobex.mobilelk.helper.http.WebApi;
import ru.torrobex.mobilelk.helper.http.WebApiMedia;
import sipcore.SipCore;

/** Settings screens: call settings with the server's media, codecs, notifications, advanced. */
public class SettingsScreensTest extends AppTest {
    /** A song as the system's picker hands it over: a media document whose MediaStore path the app may not open. */
    static final Uri SONG = Uri.parse("content://com.android.providers.media.documents/document/audio%3A42");
    /** The same song as a plain media-store picker hands it over: not a document. */
    static final Uri MEDIA_SONG = Uri.parse("content://media/external/audio/media/42");
    /**
     * Static so the provider, which Robolectric creates by itself, can open the file written in
     * setUpDevice.
     */
    static File song;
    /** Every player the app creates (the host's player plays what it is told, for a minute). */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The device's media store and its documents provider, serving `song`. */
    public static class DeviceMedia extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // Every requested column gets the same music-folder path in a single row, whatever the
            // projection, so any path lookup finds it.
            MatrixCursor c = new MatrixCursor(cols);
            Object[] row = new Object[cols.length];
            Arrays.fill(row, "/storage/emulated/0/Music/song.mp3");
            c.addRow(row);
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the cache-directory file read-only for any URI, so SONG and MEDIA_SONG yield
            // the same bytes.
            return ParcelFileDescriptor.open(song, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUpDevice() throws Exception {
        // Every data source reports a 60 s duration and no preparation delay, so the shadow
        // players can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Registered before any screen opens, so every player created during a test is recorded;
        // tests take the last one.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        song = new File(app.getCacheDir(), "song.mp3");
        byte[] bytes = new byte[3000];
        // A non-constant byte pattern lets the later comparison catch a copy that was shortened or
        // shifted.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Files.write(song.toPath(), bytes);
        // One provider class answers both authorities, so both forms of the picker URI resolve.
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        Robolectric.setupContentProvider(DeviceMedia.class, "com.android.providers.media.documents");
    }

    // ------------------------------------------------------------------ call settings

    /** As SettingsFragment does: the server's settings (and the media sync they start), then the screen. */
    private CallSettingsActivity openCallSettings() throws Exception {
        JSONObject[] got = {null};
        WebApi webApi = new WebApi();
        // The callback keeps the JSON in a one-element array so the lambda can set it while the
        // wait polls it.
        webApi.setSettinggCallback(json -> got[0] = json);
        webApi.getSettingsOperation();
        waitFor("settings from the server", 30000, () -> got[0] != null);
        boolean[] synced = {false};
        // SERIAL_EXECUTOR runs tasks one at a time in order, so when this marker runs, every
        // AsyncTask queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> synced[0] = true);
        waitFor("media sync", 30000, () -> synced[0]);
        // The activity receives the server settings as a JSON string in the data extra.
        Intent i = new Intent(app, CallSettingsActivity.class).putExtra("data", got[0].toString());
        return Robolectric.buildActivity(CallSettingsActivity.class, i).setup().get();
    }

    private Store.MediaFile serverMedia(String type) {
        // The user's media map links a type such as u_r or u_g to a file hash, and is null when
        // nothing of that type is stored.
        String hash = pbx.store().user(LOGIN, DOMAIN).media.get(type);
        return hash == null ? null : pbx.store().mediaFile(hash);
    }

    /** Presses a "pick" button and answers the picker as the system does. */
    private static void pickSong(Activity a, int button, Uri song) {
        a.findViewById(button).performClick();
        // The request must be a content pick limited to audio before a result carrying the chosen
        // URI is fed back.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("audio/*", request.intent.getType());
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(song));
    }

    @Test
    public void voicemailSwitchIsSavedOnServer() throws Exception {
        startPbx();
        storeAccount(LOGIN, PASSWORD);
        CallSettingsActivity a = openCallSettings();
        // switch2 starts checked from the server's settings; one click must turn voicemail off on
        // the PBX, which is polled for.
        Switch voicemail = a.findViewById(R.id.switch2);
        assertTrue(voicemail.isChecked());
        voicemail.performClick();
        waitFor("voicemail off on the server", 30000, () -> pbx.store().user(LOGIN, DOMAIN).voicemailEnabled == 0);
    }

    @Test
    public void pickedFileIsUploadedShownAgainAndPlayed() throws Exception {
        startPbx();
        storeAccount(LOGIN, PASSWORD);
        CallSettingsActivity a = openCallSettings();
        byte[] bytes = Files.readAllBytes(song.toPath());
        for (int n = 0; n < 2; n++) {   // the same file twice: the copy is replaced, not appended to
            // The first pass uses the document URI and the second the plain media-store URI; both
            // must end as the local copy h_song.mp3.
            pickSong(a, R.id.button20, n == 0 ? SONG : MEDIA_SONG);
            waitFor("upload", 30000, () -> "Файл загружен".equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
            assertEquals("h_song.mp3", text(a, R.id.textView18));
            // The local copy must match the source byte for byte, on the second pass too.
            assertArrayEquals(bytes, Files.readAllBytes(new File(app.getFilesDir(), "h_song.mp3").toPath()));
        }
        WebApiMedia media = new WebApiMedia();   // one sender uploading the file twice opens it each time
        for (int n = 0; n < 2; n++) {
            media.uploadFile(3, a);
            waitFor("upload by one sender", 30000, () -> "Файл загружен".equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
        }
        // After both rounds the server holds the file under type u_r, and settings keep the same
        // hash.
        Store.MediaFile held = serverMedia("u_r");
        assertEquals("h_song.mp3", held.name);
        assertEquals(held.hash, settings.gethornMelodyHash());

        webLoginWhoseSessionExpired();
        // Reopened from fresh server settings, the screen must rebuild the file name and controls
        // from the server's data.
        a = openCallSettings();
        assertEquals("h_song.mp3", text(a, R.id.textView18));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageButton6).getVisibility());
        a.findViewById(R.id.imageButton5).performClick();
        ShadowMediaPlayer played = players.get(players.size() - 1);
        // The player is given the server's base64 data as a data: URI rather than the local file.
        assertEquals(DataSource.toDataSource("data:audio/mp3;base64," + held.data), played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        // A second press on the same button stops playback.
        a.findViewById(R.id.imageButton5).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, played.getState());
    }

    @Test
    public void recordedGreetingIsUploadedAsWavAndDeleteRemovesIt() throws Exception {
        startPbx();
        storeAccount(LOGIN, PASSWORD);
        CallSettingsActivity a = openCallSettings();
        // Two presses of button17, 300 ms apart, start and then stop a recording; the upload is
        // awaited through the stored greeting hash.
        a.findViewById(R.id.button17).performClick();
        Thread.sleep(300);
        a.findViewById(R.id.button17).performClick();
        waitFor("upload", 30000, () -> !settings.getVoiceGeetingHash().isEmpty());
        Store.MediaFile held = serverMedia("u_g");
        assertEquals("voiceGeeting.wav", held.name);
        // A WAV file begins with RIFF, a 4-byte size and WAVE, so checking both ends of these 12
        // bytes tests the header without depending on the size.
        String head = new String(Base64.getDecoder().decode(held.data), 0, 12, java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(head, head.startsWith("RIFF") && head.endsWith("WAVE"));
        File local = new File(app.getFilesDir(), "voiceGeeting.wav");
        assertTrue(local.exists());
        assertEquals("voiceGeeting.wav", text(a, R.id.textView15));

        // imageButton2 deletes the greeting: the local file, the server entry and, once reopened,
        // the stored name.
        a.findViewById(R.id.imageButton2).performClick();
        waitFor("deleted", 30000, () -> !local.exists());
        assertNull(serverMedia("u_g"));
        a = openCallSettings();
        assertEquals("", settings.getVoiceGeeting());
        // The delete button is gone when no greeting exists.
        assertEquals(View.GONE, a.findViewById(R.id.imageButton2).getVisibility());
    }

    // ------------------------------------------------------------------ codecs

    private static List<String> rows(RecyclerView rv) {
        // Names are read by adapter position, so they follow the adapter's order; a position with
        // no laid-out holder would throw, which suits lists short enough to fit on screen.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            names.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textId)).getText().toString());
        return names;
    }

    /**
     * Searches the attached rows by name and fails with that name if none matches.
     */
    private static Switch rowSwitch(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textId)).getText().toString().equals(name)) return row.findViewById(R.id.switch1);
        }
        throw new AssertionError(name);
    }

    private static void frames(long ms) {
        // Advances the main looper by the given time, so the animations and delayed messages of a
        // drag can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(RecyclerView rv, long down, int action, float x, float y) {
        // Every event carries the gesture's down time and the current uptime as its event time.
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * A finger on the third row's handle, moved up past the second row, then past the first and
     * lifted there (at once: a finger held at the edge makes the list scroll on every frame).
     */
    private static void dragThirdToTop(RecyclerView rv) {
        View row = rv.getChildAt(2), handle = row.findViewById(R.id.handleID);
        // x is the handle's centre in RecyclerView coordinates, y is the third row's centre, and h
        // is one row's height.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        int h = row.getHeight();
        long t = SystemClock.uptimeMillis();
        touch(rv, t, MotionEvent.ACTION_DOWN, x, y);
        touch(rv, t, MotionEvent.ACTION_MOVE, x, y - 1);   // the list takes the gesture over
        frames(20);
        // The move is split in two with frames in between so each step is processed; the final
        // point lies two rows plus 2 px above the start.
        touch(rv, t, MotionEvent.ACTION_MOVE, x, y - 1.5f * h);
        frames(100);
        touch(rv, t, MotionEvent.ACTION_MOVE, x, y - 2 * h - 2);
        touch(rv, t, MotionEvent.ACTION_UP, x, y - 2 * h - 2);
        // A full second lets the drop settle before the rows are read.
        frames(1000);
    }

    @Test
    public void codecOrderAndSwitchesReachTheSipAccount() throws Exception {
        startPbx();
        storeAccount(LOGIN, PASSWORD);
        // Priorities 254, 253 and 252 put PCMA, PCMU and OPUS in that order, highest first, as the
        // first row check confirms.
        settings.setPcmaPriority(254);
        settings.setPcmuPriority(253);
        settings.setOpusPriority(252);
        ActivityController<CodecsActivity> c = Robolectric.buildActivity(CodecsActivity.class).setup();
        c.pause().stop().destroy();   // no engine running (SIP was never started): leaving is fine

        settings.setIsEnableSip(true);
        // With SIP on, starting the engine creates account AccSipID, whose codec list is read
        // straight from SipCore.
        Application.startEngineService();
        runServices();
        waitFor("account", 30000, () -> SipCore.activeCodecs("AccSipID") != null);
        // The account's first codec list must hold these three entries in this order.
        assertEquals(Arrays.asList(65543L, 65542L, 86076L), SipCore.activeCodecs("AccSipID"));

        c = Robolectric.buildActivity(CodecsActivity.class).setup();
        RecyclerView rv = c.get().findViewById(R.id.codecsRecyclerView);
        assertEquals(Arrays.asList("PCMA", "PCMU", "OPUS"), rows(rv));
        // PCMU is switched off first, then dragging the third row to the top gives OPUS, PCMA,
        // PCMU.
        rowSwitch(rv, "PCMU").performClick();
        dragThirdToTop(rv);
        assertEquals(Arrays.asList("OPUS", "PCMA", "PCMU"), rows(rv));
        // With PCMA off, trying to switch OPUS off leaves it on, because at least one codec must
        // stay enabled; PCMA is then turned back on.
        rowSwitch(rv, "PCMA").performClick();
        rowSwitch(rv, "OPUS").performClick();
        assertTrue("one codec stays on", rowSwitch(rv, "OPUS").isChecked());
        rowSwitch(rv, "PCMA").performClick();
        // The top row gets 255 and the next 254, while the switched-off codec gets 0.
        assertEquals(255, settings.getOpusPriority());
        assertEquals(254, settings.getPcmaPriority());
        assertEquals(0, settings.getPcmuPriority());
        // Pausing the screen applies the order to the SIP account, which now lists only two
        // codecs.
        c.pause();
        assertEquals(Arrays.asList(86076L, 65543L), SipCore.activeCodecs("AccSipID"));
        c.stop().destroy();

        // A fresh screen rebuilds the order from the stored priorities, with PCMU still off.
        rv = Robolectric.buildActivity(CodecsActivity.class).setup().get().findViewById(R.id.codecsRecyclerView);
        assertEquals(Arrays.asList("OPUS", "PCMA", "PCMU"), rows(rv));
        assertFalse(rowSwitch(rv, "PCMU").isChecked());
        // the list reuses OPUS's row for PCMU (switched off): neither codec changes
        rv.getAdapter().bindViewHolder(rv.findViewHolderForAdapterPosition(0), 2);
        // The forced rebind must leave both stored priorities as they were.
        assertEquals(255, settings.getOpusPriority());
        assertEquals(0, settings.getPcmuPriority());
    }

    // ------------------------------------------------------------------ notifications

    @Test
    public void notificationSwitchesAndRingtoneAreStoredAndPreviewed() throws Exception {
        ActivityController<NotificationSettingsActivity> c = Robolectric.buildActivity(NotificationSettingsActivity.class).setup();
        NotificationSettingsActivity a = c.get();
        // All three switches start on, and one click each must turn them off in settings.
        for (int id : new int[]{R.id.backgroundCallsSwitch, R.id.musicSwitch, R.id.vibroSwitch}) {
            assertTrue(((Switch) a.findViewById(id)).isChecked());
            a.findViewById(id).performClick();
        }
        assertFalse(settings.getIsBackgroundCalls());
        assertFalse(settings.getIsMusicOn());
        assertFalse(settings.getIsVibroOn());

        Spinner spinner = a.findViewById(R.id.ringtoneSpinner);
        // Opening the spinner shows a popup list with one row per ringtone entry; the frames let
        // it lay out.
        spinner.performClick();
        frames(100);
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        String[] names = a.getResources().getStringArray(R.array.call_rington_entries);
        assertEquals(names.length, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals(names[1], ((TextView) second.findViewById(R.id.ringtoneNameText)).getText().toString());
        // Tapping the second row's layout selects ringtone type 1.
        second.findViewById(R.id.ringtoneLayout).performClick();
        frames(100);
        assertEquals(1, settings.getRingtoneType());

        View third = list.getChildAt(2);
        third.findViewById(R.id.playStatusBtn).performClick();
        ShadowMediaPlayer preview = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        // The row is fetched again before the second press, in case the list rebound it.
        third = list.getChildAt(2);
        third.findViewById(R.id.playStatusBtn).performClick();
        // The second press releases the player, leaving it in END rather than STOPPED.
        assertEquals(ShadowMediaPlayer.State.END, preview.getState());
        c.pause().stop().destroy();

        // A new activity must bring back all three switches off and ringtone position 1.
        a = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        assertFalse(((Switch) a.findViewById(R.id.musicSwitch)).isChecked());
        assertFalse(((Switch) a.findViewById(R.id.vibroSwitch)).isChecked());
        assertFalse(((Switch) a.findViewById(R.id.backgroundCallsSwitch)).isChecked());
        assertEquals(1, ((Spinner) a.findViewById(R.id.ringtoneSpinner)).getSelectedItemPosition());
    }

    // ------------------------------------------------------------------ advanced

    @Test
    public void advancedSettingsAreStoredAndShownAgain() {
        AdvanceSettingsActivity a = Robolectric.buildActivity(AdvanceSettingsActivity.class).setup().get();
        EditText days = a.findViewById(R.id.historyTime);
        // History time defaults to 30 days.
        assertEquals("30", days.getText().toString());
        days.setText("7");
        a.findViewById(R.id.proximitySensorSwitch).performClick();
        a.findViewById(R.id.echoCancellationSwitch).performClick();
        a.findViewById(R.id.sipSwitchFonID).performClick();
        // The typed 7 is in settings already, with no save step.
        assertEquals(7, settings.getHistoryTime());

        a = Robolectric.buildActivity(AdvanceSettingsActivity.class).setup().get();
        assertEquals("7", ((EditText) a.findViewById(R.id.historyTime)).getText().toString());
        // Each switch was clicked once, so the reopened screen shows proximity and echo
        // cancellation off and sipSwitchFonID on.
        assertFalse(((Switch) a.findViewById(R.id.proximitySensorSwitch)).isChecked());
        assertFalse(((Switch) a.findViewById(R.id.echoCancellationSwitch)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.sipSwitchFonID)).isChecked());
        // sipSwitchFonID being on is stored as sleep mode.
        assertTrue(settings.getIsSleepMode());
    }

    @Test
    public void sipSwitchAsksFirstAndCancelLeavesTheScreen() {
        AdvanceSettingsActivity a = Robolectric.buildActivity(AdvanceSettingsActivity.class).setup().get();
        Switch sip = a.findViewById(R.id.sipSwitch);
        assertFalse(sip.isChecked());
        sip.performClick();
        // Turning SIP on asks for confirmation in a dialog first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.negativeBtn).performClick();
        // Cancel puts the switch back, leaves the setting off, starts no activity and keeps the
        // screen open.
        assertFalse(sip.isChecked());
        assertFalse(settings.getIsEnableSip());
        assertFalse("Cancel keeps the screen", a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        sip.performClick();
        // Confirming stores SIP as enabled, starts LauncherActivity and finishes this screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        assertTrue(settings.getIsEnableSip());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
