/*
 * Runs calls end to end through the engine service, the call screen and its fragments, against a
 * scripted far party (peer) registered at a PBX the test base starts. A @Before hook makes every
 * media source decodable and records each MediaPlayer created, so that played sounds can be
 * matched to raw resources. It also turns on telephony. Most tests follow the same path. They
 * register both sides, then start or receive a call. They take the CallActivity intent the engine
 * started and build it as the system would. Finally they drive it with clicks, waiting on the
 * peer's SIP state, on screen text and on the history database.
 */
package ru.torrobex.mobilelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.torrobex.mobilelk.Activity.CallActivity;
import ru.torrobex.mobilelk.Activity.InCallActionViewActivity;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;
import sipcore.SipCore;

/** Calls through EngineService, CallActivity and the call fragments, with a far party (petrova, 102) at the PBX stand-in. */
public class CallsTest extends AppTest {
    /** Generous: SIP over loopback and the app's own threads, on a slow CI machine too. */
    private static final long T = 30000;
    /**
     * Synchronized because players may be created off the test thread. playersOf copies the list
     * before iterating, since iterating a synchronized list is not itself synchronized.
     */
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    /** The phone's side: it decodes the app's raw sounds (a player's source names the resource's place) and has telephony. */
    @Before
    public void phone() {
        // Every source reports a 10000 ms duration and no preparation delay, so players can start
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Descriptor sources are keyed only by offset, so two raw resources packed in one file
        // still differ. playersOf builds the same key from a resource's descriptor to match
        // players.
        DataSource.setFileDescriptorTransform((fd, offset) -> "resources@" + offset);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /** The app's account (ivanov, 101) registered by its engine, and the far party registered at the PBX. */
    private void registerBoth() throws Exception {
        // Order matters: sign in, start and run the engine, and wait for its registration before
        // the peer registers. The peer's display name is what the incoming-call screen is expected
        // to show.
        signedIn(true);
        Application.startEngineService();
        runServices();
        waitForRegistration();
        registerPeer().displayName("Петрова");
    }

    /** The call screen the engine asked for, run as the system runs it. */
    private ActivityController<CallActivity> callScreen() throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so polling keeps the first one found in a
        // one-element array, since the lambda cannot assign a local.
        waitFor("call screen", T, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(CallActivity.class.getName(), started[0].getComponent().getClassName());
        // Returned not yet set up, so each caller chooses when the lifecycle runs.
        return Robolectric.buildActivity(CallActivity.class, started[0]);
    }

    /** An outgoing call to 102, answered by the far party; returns the far party's call id. */
    private String connectedCall(ActivityController<CallActivity>[] screen) throws Exception {
        EngineService.getInstance().makeCall(PEER_EXT, false, "", "", 0);
        String id = peer.awaitIncomingCall(T);
        assertNotNull("far party rings", id);
        // The screen is set up before the peer answers, so it goes from calling to connected while
        // on screen.
        screen[0] = callScreen().setup();
        peer.answer(id);
        CallActivity call = screen[0].get();
        waitFor("connected", T, () -> text(call, R.id.callState).equals(app.getString(R.string.connected)));
        return id;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the main-thread work the click posted, so assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<CallHistoryRecord> history(int count) throws InterruptedException {
        // Polls until the table holds exactly count records, then reads it again for the caller.
        waitFor(count + " history records", T, () -> new DbController().getHistoryListAll().size() == count);
        return new DbController().getHistoryListAll();
    }

    /** The players made for a raw sound (the app plays them from the resource's descriptor). */
    private List<MediaPlayer> playersOf(int raw) {
        android.content.res.AssetFileDescriptor fd = app.getResources().openRawResourceFd(raw);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        List<MediaPlayer> found = new ArrayList<>();
        // Iterates over a copy, so players added concurrently cannot break the loop.
        for (MediaPlayer p : new ArrayList<>(players)) if (source.equals(shadowOf(p).getDataSource())) found.add(p);
        return found;
    }

    @Test
    public void outgoingCallRingsConnectsCountsAndHangsUp() throws Exception {
        registerBoth();
        EngineService.getInstance().makeCall(PEER_EXT, false, "", "", 0);
        String id = peer.awaitIncomingCall(T);
        assertNotNull("far party rings", id);
        CallActivity call = callScreen().setup().get();
        waitFor("calling", T, () -> text(call, R.id.callState).equals(app.getString(R.string.calling)));
        assertEquals(PEER_EXT, text(call, R.id.phone));
        assertNotEquals("video is off: no label", View.VISIBLE, call.findViewById(R.id.videoCallLabel).getVisibility());

        // A second call while the first is active is refused with a toast instead of being placed.
        EngineService.getInstance().makeCall(PEER_EXT, false, "", "", 0);
        assertEquals(app.getString(R.string.exceeded_allowed_number_of_active_calls), ShadowToast.getTextOfLatestToast());

        peer.answer(id);
        waitFor("connected", T, () -> text(call, R.id.callState).equals(app.getString(R.string.connected)));
        Chronometer duration = call.findViewById(R.id.call_chronometer);
        assertEquals(View.VISIBLE, duration.getVisibility());
        // the system shows the call screen's window (Robolectric leaves windows "gone")
        call.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // Advances the main looper's clock by 3.5 s, and the chronometer shows whole seconds:
        // 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", duration.getText().toString());

        click(call, R.id.hangupID);
        assertTrue("BYE reached the far party", peer.awaitState(id, "OVER 200", T));
        assertTrue(call.isFinishing());
    }

    @Test
    public void callGuardsWithoutRegistration() throws Exception {
        startPbx();
        // A wrong password makes registration fail with an auth error. The three guards below are
        // then checked in turn, and none of them creates a call on the user agent.
        storeAccount(LOGIN, "wrong");
        settings.setIsEnableSip(true);
        Application.startEngineService();
        runServices();
        assertNotNull("registration refused", SipCore.ua("AccSipID").awaitEvent("REG ERROR_AUTH", T));
        shadowOf(Looper.getMainLooper()).idle();
        EngineService engine = EngineService.getInstance();

        engine.makeCall("", false, "", "", 0);
        assertEquals(app.getString(R.string.number_field_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        engine.makeCall(LOGIN, false, "", "", 0);
        assertEquals(app.getString(R.string.you_call_yourself), ShadowToast.getTextOfLatestToast());
        // Only this case gets past the empty-number and own-number checks, and it is refused
        // because the account is offline.
        engine.makeCall(PEER_EXT, false, "", "", 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.account_offline)));
        assertTrue(SipCore.ua("AccSipID").calls().isEmpty());
    }

    @Test
    public void incomingCallRingsNotifiesAndIsAnswered() throws Exception {
        registerBoth();
        settings.setIsMusicOn(true);
        settings.setIsVibroOn(true);
        // With ringtone type 1 the test expects players made from R.raw.ringtone2.
        settings.setRingtoneType(1);
        String id = peer.call("101");

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Polls for notification id 93 posted for the incoming call, whose text is the caller's
        // number.
        waitFor("call notification", T, () -> shadowOf(nm).getNotification(93) != null);
        assertEquals(PEER, shadowOf(nm).getNotification(93).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MediaPlayer ringtone = null;
        // Several players may exist for the ringtone resource, and the one found playing is the
        // ringtone.
        for (MediaPlayer p : playersOf(R.raw.ringtone2)) if (p.isPlaying()) ringtone = p;
        assertTrue("ringtone of the settings plays, looping", ringtone != null && ringtone.isLooping());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());

        CallActivity call = callScreen().setup().get();
        waitFor("caller shown", T, () -> text(call, R.id.phone).equals(PEER));
        assertEquals("Петрова", text(call, R.id.name));
        assertEquals(app.getString(R.string.ringing), text(call, R.id.callState));
        assertNotEquals("video is off: no label", View.VISIBLE, call.findViewById(R.id.videoCallLabel).getVisibility());

        click(call, R.id.audioCallBtn);
        assertTrue("answered", peer.awaitState(id, "CURRENT", T));
        waitFor("connected", T, () -> call.findViewById(R.id.call_chronometer) != null
                && text(call, R.id.callState).equals(app.getString(R.string.connected)));
        // Answering releases every ringtone player (END state) and stops vibration.
        for (MediaPlayer p : playersOf(R.raw.ringtone2)) assertEquals("every ringtone player released", ShadowMediaPlayer.State.END, shadowOf(p).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /** "Accept" in the call notification opens the call screen answered, once: a later resume keeps the keypad. */
    @Test
    public void notificationAcceptAnswersOnce() throws Exception {
        registerBoth();
        String id = peer.call("101");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor("call notification", T, () -> shadowOf(nm).getNotification(93) != null);
        // The test takes the second action as Accept, and rebuilds the screen from the intent its
        // PendingIntent wraps.
        Notification.Action accept = shadowOf(nm).getNotification(93).actions[1];
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                shadowOf(accept.actionIntent).getSavedIntent()).setup();
        CallActivity call = screen.get();
        assertTrue("answered", peer.awaitState(id, "CURRENT", T));
        waitFor("connected", T, () -> text(call, R.id.callState).equals(app.getString(R.string.connected)));
        click(call, R.id.dtmfBtn);
        // A pause and resume after opening the keypad must not answer again or reset the screen to
        // the call view.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("keypad kept", call.findViewById(R.id.dtmfCommandText));
    }

    @Test
    public void refusingIncomingCallTellsFarParty() throws Exception {
        registerBoth();
        String id = peer.call("101");
        CallActivity call = callScreen().setup().get();
        waitFor("caller shown", T, () -> text(call, R.id.phone).equals(PEER));
        click(call, R.id.hangupBtnID);
        // 603 is the SIP Decline status, sent when the ringing call is refused.
        assertTrue("refusal reached the far party", peer.awaitState(id, "OVER 603", T));
        assertTrue(call.isFinishing());
    }

    @Test
    public void inCallMuteSpeakerProximityContactsAndDtmf() throws Exception {
        registerBoth();
        // Proximity handling is enabled before the call, and the sensor itself is added later.
        settings.setIsProximitySensorOn(true);
        @SuppressWarnings("unchecked") ActivityController<CallActivity>[] screen = new ActivityController[1];
        String id = connectedCall(screen);
        CallActivity call = screen[0].get();
        AudioManager audio = app.getSystemService(AudioManager.class);

        click(call, R.id.microphoneBtn);
        assertTrue(audio.isMicrophoneMute());
        click(call, R.id.microphoneBtn);
        assertFalse(audio.isMicrophoneMute());
        click(call, R.id.speakerphoneBtn);
        assertTrue(audio.isSpeakerphoneOn());

        // the phone's proximity sensor (5 cm range); the call screen looks for it when it resumes
        SensorManager sensors = call.getSystemService(SensorManager.class);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        screen[0].pause().resume();
        // A reading of 0 cm, below the 5 cm range, counts as near: the screen dims to 0.01
        // brightness and the content is hidden.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertEquals(0.01f, call.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(View.INVISIBLE, call.findViewById(R.id.contentLayout).getVisibility());
        // A reading equal to the maximum range counts as far, and the content shows again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertEquals(View.VISIBLE, call.findViewById(R.id.contentLayout).getVisibility());

        click(call, R.id.contactsBtn);
        Intent contacts = shadowOf(call).getNextStartedActivity();
        assertEquals(InCallActionViewActivity.class.getName(), contacts.getComponent().getClassName());
        InCallActionViewActivity list = Robolectric.buildActivity(InCallActionViewActivity.class, contacts).setup().get();
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        list.onBackPressed();
        assertFalse("Back only closes the search", list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());

        click(call, R.id.dtmfBtn);
        click(call, R.id.button1);
        click(call, R.id.button2);
        click(call, R.id.buttonGrid);
        assertEquals("12#", text(call, R.id.dtmfCommandText));
        assertTrue("digits reached the far party", peer.awaitDtmf(id, "12#", T));
        // Exactly one player per key tone, including the # tone (dtmfh). The tones of keys 1 and 2
        // are released once the next key is pressed, while the last tone is not checked.
        for (int raw : new int[]{R.raw.dtmf1, R.raw.dtmf2, R.raw.dtmfh}) assertEquals(1, playersOf(raw).size());
        for (int raw : new int[]{R.raw.dtmf1, R.raw.dtmf2}) assertEquals("a key's tone released at the next key", ShadowMediaPlayer.State.END, shadowOf(playersOf(raw).get(0)).getState());

        // the far party hangs up while the keypad is in the background; coming back to it shows it as it was
        screen[0].pause();
        peer.hangUp(id);
        // No current call info means the engine has finished the call.
        waitFor("the call's end", T, () -> EngineService.getInstance().getInfoSdlCall() == null);
        screen[0].resume();
        assertEquals("12#", text(call, R.id.dtmfCommandText));
    }

    @Test
    public void videoPreviewGrowsOnATapAndItsCloseButtonRemovesIt() throws Exception {
        signedIn(true);
        Application.startEngineService();
        runServices();
        // The overlay permission is granted so showVideoPreview can add its window.
        ShadowSettings.setCanDrawOverlays(true);
        EngineService.getInstance().showVideoPreview();
        ShadowWindowManagerImpl windows = Shadow.extract(EngineService.getInstance().getSystemService(WindowManager.class));
        // The preview is taken to be the most recently added window view.
        View preview = windows.getViews().get(windows.getViews().size() - 1);
        // A down and an up at the same point and time make a tap.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("the tap enlarges the preview", (int) app.getResources().getDimension(R.dimen.largeMirrorWidth), preview.getLayoutParams().width);
        preview.findViewById(R.id.closePreviewBtn).performClick();
        assertFalse(windows.getViews().contains(preview));
    }

    @Test
    public void historyAtCallEndKeepsTypeStartAndDuration() throws Exception {
        registerBoth();
        // answered outgoing call, ended by the far party after 5 s: the call screen closes
        @SuppressWarnings("unchecked") ActivityController<CallActivity>[] screen = new ActivityController[1];
        String id = connectedCall(screen);
        // Lets 5 s pass on the main looper before the far party hangs up. The record's duration
        // must then fall in [5000, 6000) ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        peer.hangUp(id);
        waitFor("call screen closed", T, () -> screen[0].get().isFinishing());
        CallHistoryRecord out = history(1).get(0);
        assertEquals(PEER_EXT, out.getPhone());
        assertEquals(0, out.getCallType());
        assertTrue("duration " + out.getDuration(), out.getDuration() >= 5000 && out.getDuration() < 6000);
        // The start time must equal now minus the duration, to within a minute.
        assertTrue("start " + out.getStartTime(), Math.abs(System.currentTimeMillis() - out.getDuration() - out.getStartTime()) < 60000);

        // outgoing call the far party refuses: failed
        peer.clearEvents();
        EngineService.getInstance().makeCall(PEER_EXT, false, "", "", 0);
        peer.refuse(peer.awaitIncomingCall(T));
        // Waits for the refused call's record before the next call begins, so record order follows
        // call order.
        history(2);
        // incoming call the far party gives up: missed
        String cancelled = peer.call("101");
        // Hang up only once the app rings with this very call, so that it is recorded as missed.
        waitFor("app rings", T, () -> EngineService.getInstance().getInfoSdlCall() != null
                && cancelled.equals(EngineService.getInstance().getInfoSdlCall().getCallID()));
        peer.hangUp(cancelled);
        List<CallHistoryRecord> all = history(3);
        // Types as asserted: 0 for the answered outgoing call, 3 for the refused outgoing call,
        // and 2 for the missed incoming call, which has the caller's number and zero duration.
        assertEquals(3, all.get(1).getCallType());
        assertEquals(2, all.get(2).getCallType());
        assertEquals(PEER, all.get(2).getPhone());
        assertEquals(0, all.get(2).getDuration());
    }
}
