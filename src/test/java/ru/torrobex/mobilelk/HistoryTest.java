/*
 * Robolectric tests of the call-history screens, run against the PBX server that startPbx brings
 * up and the local Realm store of CallHistoryRecord rows. Each test seeds the server's journal,
 * the Realm store or both, then opens MainActivity's history tab or CallHistoryDetaly and polls
 * with waitFor, because syncing, loading and downloading finish on other threads. The helpers find
 * a HistoryFragment child page by its class, count or bind its RecyclerView rows, and read Realm
 * rows as detached copies. The server and the stored account must be ready before any activity is
 * built, since opening the main screen starts the sync.
 */
package ru.torrobex.mobilelk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import io.realm.Realm;
import pbx.Store;
import ru.torrobex.mobilelk.Activity.AdvanceSettingsActivity;
import ru.torrobex.mobilelk.Activity.CallHistoryDetaly;
import ru.torrobex.mobilelk.Activity.ContactDetalyActivity;
import ru.torrobex.mobilelk.Activity.MainActivity;
import ru.torrobex.mobilelk.Fragments.HistoryFragments.AllHistoryFragment;
import ru.torrobex.mobilelk.Fragments.HistoryFragments.HistoryFragment;
import ru.torrobex.mobilelk.Fragments.HistoryFragments.InHistoryFragment;
import ru.torrobex.mobilelk.Fragments.HistoryFragments.MissHistoryFragment;
import ru.torrobex.mobilelk.Fragments.HistoryFragments.OutHistoryFragment;
import ru.torrobex.mobilelk.data.Contacts.PhoneRecord;
import ru.torrobex.mobilelk.data.history.CallHistoryManager;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;

/**
 * Call history: the tabs, the sync with the server's journal, a call's record and deleting history.
 * The seed user ivanov has four calls on the server this month: in from 102 with a record (newest),
 * out to 102, missed from and failed out to +79161234567 (a personal contact, Сергей Смирнов).
 */
public class HistoryTest extends AppTest {

    /** Generous: the app's AsyncTasks and the stand-in's HTTPS run on real threads. */
    private static final long T = 60000;

    /**
     * The controller of the main screen that openHistory built last; tests use it to move that
     * screen through its lifecycle (pause, stop, destroy, restart, resume).
     */
    private ActivityController<MainActivity> main;

    /** The seed calls put at the start of today, a minute apart in their order, so all are in this month's page. */
    private void startPbxWithTodaysCalls() throws Exception {
        startPbx();
        Calendar day = Calendar.getInstance();
        // Zeroing hour, minute, second and millisecond gives local midnight today, so every seeded
        // call falls inside the current month's page that the app requests.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        List<Store.Call> calls = pbx.store().user(LOGIN, DOMAIN).history;
        // Call i starts (size - i) minutes after midnight, so with four calls index 0 is at 00:04
        // and index 3 at 00:01; index 0 stays the newest, the same order the lists show.
        for (int i = 0; i < calls.size(); i++) calls.get(i).startMs = day.getTimeInMillis() + (calls.size() - i) * 60000L;
        // The account is stored only after the times are fixed, so the first sync already sees
        // today's calls.
        storeAccount(LOGIN, PASSWORD);
    }

    /** Opens the main screen, lets it load the PBX contacts, and opens its history tab as a user does. */
    private HistoryFragment openHistory() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The rows are only checked once the PBX contacts are in Realm, because a history row
        // takes its name from the contact that owns its number.
        waitFor("PBX contacts stored", T, () -> {
            Realm realm = Realm.getDefaultInstance();
            try {
                return realm.where(PhoneRecord.class).equalTo("phoneNumber", "+79161234567").findFirst() != null;
            } finally {
                // Each poll opens its own Realm instance and closes it in finally, whether or not
                // the query found the number.
                realm.close();
            }
        });
        main.get().findViewById(R.id.historyBtnLayout).performClick();
        // Running the main looper commits the tab's fragment transaction; without it
        // findFragmentByTag could return null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (HistoryFragment) main.get().getSupportFragmentManager().findFragmentByTag("HistoryFragment");
    }

    private static RecyclerView list(HistoryFragment history, Class<? extends Fragment> page) {
        for (Fragment f : history.getChildFragmentManager().getFragments())
            if (page.isInstance(f)) return f.getView().findViewById(R.id.recyclerView);
        // Reached when no child fragment of the history screen is an instance of page, so the test
        // fails with the page's name.
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** Presses a tab's button and waits for its list to hold `count` rows. */
    private static void showTab(HistoryFragment history, int button, Class<? extends Fragment> page, int count) throws InterruptedException {
        history.getView().findViewById(button).performClick();
        // Passes only once the count equals count exactly, so a list that is still filling or
        // holds extra rows keeps the wait going.
        waitFor(page.getSimpleName() + " rows", T, () -> rows(history, page) == count);
    }

    private static int rows(HistoryFragment history, Class<? extends Fragment> page) {
        RecyclerView.Adapter<?> adapter = list(history, page).getAdapter();
        // -1 before the page has an adapter, so a wait for 0 rows cannot pass before the list has
        // loaded at all.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    /** Row `position` as the list binds it. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A fresh holder is created and bound at position, so the row's views come from the
        // adapter's binding whether or not the RecyclerView has laid that child out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<CallHistoryRecord> stored() {
        Realm realm = Realm.getDefaultInstance();
        try {
            // copyFromRealm detaches the objects so their fields can still be read after
            // realm.close() in finally.
            return new ArrayList<>(realm.copyFromRealm(realm.where(CallHistoryRecord.class).findAll()));
        } finally {
            realm.close();
        }
    }

    private static boolean anyLocal() {
        // A serverCallID of "0" marks a call the phone saved itself; true while at least one such
        // record is still stored.
        for (CallHistoryRecord r : stored()) if (r.getServerCallID().equals("0")) return true;
        return false;
    }

    @Test
    public void openingHistorySyncsTheServersCallsOnceAndDropsLocalOnes() throws Exception {
        startPbxWithTodaysCalls();
        webLoginWhoseSessionExpired();
        // The server writes a number the way a person dials it: stored normalised, it must still
        // be known as the same call on the next sync.
        Store.Call dialled = pbx.store().user(LOGIN, DOMAIN).history.get(3);
        dialled.callerNumber = "8 916 123-45-67";
        // A call the phone saved itself at its end (EngineService: serverCallID "0").
        new CallHistoryManager().saveCallHistory(" ", "0", "sip:102@" + DOMAIN, 1, System.currentTimeMillis(), 5000, settings.getSipUri());

        HistoryFragment history = openHistory();
        // The wait needs both conditions: the local record gone and exactly the server's four rows
        // shown.
        waitFor("server calls shown on the All tab", T, () -> !anyLocal() && rows(history, AllHistoryFragment.class) == 4);
        // 0 is Android's default thread priority; the UI thread must still have it once the sync
        // has run.
        assertEquals("the UI thread keeps its priority", 0, android.os.Process.getThreadPriority(android.os.Process.myTid()));
        CallHistoryRecord failed = null;
        // Matches by server id; if no record matches, failed stays null and the next assertion
        // throws.
        for (CallHistoryRecord r : stored()) if (r.getServerCallID().equals(dialled.id)) failed = r;
        // "8 916 123-45-67" must come back as "+79161234567": the leading 8 becomes +7 and the
        // spaces and dashes are dropped.
        assertEquals("stored as the contacts store it", "+79161234567", failed.getPhone());
        assertEquals("linked to the contact owning the number", "Сергей Смирнов", failed.getUserName());

        // Next opening (a new main screen): the same page again, nothing saved twice.
        new CallHistoryManager().saveCallHistory(" ", "0", "sip:102@" + DOMAIN, 1, System.currentTimeMillis(), 5000, settings.getSipUri());
        // Destroying the first main screen lets openHistory build a new one, whose sync reads the
        // same server page again.
        main.pause().stop().destroy();
        HistoryFragment again = openHistory();
        waitFor("second sync", T, () -> !anyLocal() && rows(again, AllHistoryFragment.class) == 4);
        // Four records after the second sync: the server's calls are not stored twice and the
        // second local call was dropped as well.
        assertEquals(4, stored().size());
    }

    @Test
    public void tabsSplitCallsByTypeNewestFirstWithSearchAndActions() throws Exception {
        startPbxWithTodaysCalls();
        settings.setIsEnableSip(true);
        Application.startEngineService();
        runServices();
        // A missed-call notification and a count of 1 are set up first, so opening the history tab
        // must clear both.
        app.showMissCallNotification("102");
        settings.setMissCallsCount(1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count is taken now so the later check proves exactly one notification was removed.
        int shown = shadowOf(notifications).getAllNotifications().size();

        HistoryFragment history = openHistory();
        waitFor("All tab", T, () -> rows(history, AllHistoryFragment.class) == 4);
        assertEquals("missed count cleared", 0, settings.getMissCallsCount());
        assertEquals(View.GONE, main.get().findViewById(R.id.missCallsCount).getVisibility());
        assertEquals("missed-call notification removed", shown - 1, shadowOf(notifications).getAllNotifications().size());

        RecyclerView all = list(history, AllHistoryFragment.class);
        View newest = row(all, 0);
        assertEquals("Мария Петрова", text(newest, R.id.nameID));
        assertEquals("102", text(newest, R.id.number_ID));
        assertTrue(text(newest, R.id.date_id).length() > 0);
        // The expected text is " 1" plus the minute unit, then " 15 " plus the second unit, which
        // is 75 seconds with a leading space.
        assertEquals(" 1" + app.getString(R.string.duration_minute) + " 15 " + app.getString(R.string.duration_second), text(newest, R.id.time_id));
        assertEquals("record badge", View.VISIBLE, newest.findViewById(R.id.record_label_id).getVisibility());
        // Row 3 is the oldest call, the failed one to the personal number; it has no record, so
        // its badge is hidden.
        View oldest = row(all, 3);
        assertEquals("+79161234567", text(oldest, R.id.number_ID));
        assertEquals(View.GONE, oldest.findViewById(R.id.record_label_id).getVisibility());

        // In holds 1 call, Out holds 2 (the call to 102 and the failed call) and Missed holds 1,
        // which together are the four on the All tab.
        showTab(history, R.id.inHistoryBtn, InHistoryFragment.class, 1);
        showTab(history, R.id.outHistoryBtn, OutHistoryFragment.class, 2);
        showTab(history, R.id.missHistoryBtn, MissHistoryFragment.class, 1);
        // Out lists newest first, so row 1 is the older out call, the failed one.
        assertEquals("Out tab holds the failed call too", "+79161234567", text(row(list(history, OutHistoryFragment.class), 1), R.id.number_ID));

        showTab(history, R.id.allHistoryBtn, AllHistoryFragment.class, 4);
        // The query is lower case while the contact name on the 102 rows starts with a capital, so
        // the search must ignore case; only the two calls with 102 match.
        history.onQueryTextChange("петр");
        waitFor("search by name", T, () -> rows(history, AllHistoryFragment.class) == 2);

        View first = row(all, 0);
        first.findViewById(R.id.item_id).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call returns the
        // contact screen's intent.
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(CallHistoryDetaly.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the local HISTORY_UID; it is mapped back through Realm and must
        // point to the newest server call.
        assertEquals(pbx.store().user(LOGIN, DOMAIN).history.get(0).id, uidToServerId(detail.getStringExtra("HISTORY_UID")));
        first.findViewById(R.id.user_label_id).performClick();
        Intent contact = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactDetalyActivity.class.getName(), contact.getComponent().getClassName());
        // The contact screen is opened with the PBX user id of the peer who owns 102.
        assertEquals(pbx.store().user(PEER, DOMAIN).id, contact.getStringExtra("id"));
    }

    private static String uidToServerId(String historyUid) {
        // Returns null when no stored record has that uid.
        for (CallHistoryRecord r : stored()) if (r.getHistoryUid().equals(historyUid)) return r.getServerCallID();
        return null;
    }

    @Test
    public void rowTimeCountsDaysInTheLocalZone() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to Moscow for this check only and restored in finally, so later
        // tests keep the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 30);
            CallHistoryRecord justAfterMidnight = new CallHistoryRecord();
            justAfterMidnight.setStartTime(c.getTimeInMillis());
            // 00:30 in Moscow (UTC+3) is 21:30 UTC on the previous day, so the label reads as
            // today only if days are counted in the local zone.
            assertEquals(app.getString(R.string.today) + ", 00:30", justAfterMidnight.getParseTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void detailScreenPlaysTheCallsRecord() throws Exception {
        startPbxWithTodaysCalls();
        webLoginWhoseSessionExpired();
        Store.Call recorded = pbx.store().user(LOGIN, DOMAIN).history.get(0);
        // The local record carries the server call's id, which the detail screen uses to fetch
        // that call's record.
        new CallHistoryManager().saveCallHistory("record", recorded.id, recorded.callerNumber, 1, recorded.startMs, 75000, settings.getSipUri());
        Intent open = new Intent(app, CallHistoryDetaly.class).putExtra("HISTORY_UID", stored().get(0).getHistoryUid());
        CallHistoryDetaly detail = Robolectric.buildActivity(CallHistoryDetaly.class, open).setup().get();

        List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        // The listener is set before the click, so it catches the MediaPlayer created for
        // playback; the list is synchronized because it is filled on one thread and polled on
        // another.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));

        View play = detail.findViewById(R.id.playRecordBtn);
        waitFor("record button", T, () -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        waitFor("record playing", T, () -> !players.isEmpty() && players.get(0).isPlaying());
        // The record is expected to be saved in the cache directory as "call_record_" plus the
        // server call's id.
        File downloaded = new File(detail.getCacheDir(), "call_record_" + recorded.id);
        assertEquals(DataSource.toDataSource(downloaded.getAbsolutePath()), shadowOf(players.get(0)).getDataSource());
        // The server keeps the audio as Base64 in recorded.record; the downloaded file must hold
        // exactly the decoded bytes.
        assertArrayEquals("the server's audio", Base64.decode(recorded.record, Base64.DEFAULT), Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void detailScreenDeletesOneCall() throws Exception {
        startPbx();
        storeAccount(LOGIN, PASSWORD);
        CallHistoryManager manager = new CallHistoryManager();
        // Two local calls a minute apart, so one must survive deleting the other.
        manager.saveCallHistory(" ", "0", "sip:102@" + DOMAIN, 0, System.currentTimeMillis() - 60000, 5000, settings.getSipUri());
        manager.saveCallHistory(" ", "0", "sip:102@" + DOMAIN, 1, System.currentTimeMillis(), 5000, settings.getSipUri());
        String uid = stored().get(1).getHistoryUid();
        CallHistoryDetaly detail = Robolectric.buildActivity(CallHistoryDetaly.class,
                new Intent(app, CallHistoryDetaly.class).putExtra("HISTORY_UID", uid)).setup().get();
        // The number is shown as "102", the user part of "sip:102@" plus the domain.
        waitFor("call shown", T, () -> ((TextView) detail.findViewById(R.id.historyPhone)).getText().toString().equals("102"));

        // a double tap: the second press comes once the call is deleted, before the screen closes
        detail.findViewById(R.id.deleteHistoryBtn).performClick();
        // A bounded poll that does not fail by itself; if the deletion never happens, the final
        // assertions catch it.
        for (long end = System.currentTimeMillis() + T; stored().size() != 1 && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        // The second press comes after the deletion; the store must still hold one record, and it
        // must not be the deleted one.
        detail.findViewById(R.id.deleteHistoryBtn).performClick();
        waitFor("screen closed", T, detail::isFinishing);
        assertEquals(1, stored().size());
        assertTrue(!stored().get(0).getHistoryUid().equals(uid));
    }

    @Test
    public void clearJournalEmptiesEveryTab() throws Exception {
        startPbxWithTodaysCalls();
        HistoryFragment history = openHistory();
        waitFor("All tab", T, () -> rows(history, AllHistoryFragment.class) == 4);
        // Visiting the Missed tab and coming back makes sure more than one page has already built
        // its list before the journal is cleared.
        showTab(history, R.id.missHistoryBtn, MissHistoryFragment.class, 1);
        showTab(history, R.id.allHistoryBtn, AllHistoryFragment.class, 4);

        // The main screen is paused and stopped while the advanced settings are in front, as when
        // a user opens them.
        main.pause().stop();
        ActivityController<AdvanceSettingsActivity> advanced = Robolectric.buildActivity(AdvanceSettingsActivity.class).setup();
        advanced.get().findViewById(R.id.clearJournal).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        waitFor("journal cleared", T, () -> stored().isEmpty());
        advanced.pause().stop().destroy();
        // Back on the main screen, every page must reload from the emptied store; a count of 0
        // (not -1) means a page has an adapter with no rows.
        main.restart().resume();

        waitFor("All tab emptied", T, () -> rows(history, AllHistoryFragment.class) == 0);
        showTab(history, R.id.inHistoryBtn, InHistoryFragment.class, 0);
        showTab(history, R.id.outHistoryBtn, OutHistoryFragment.class, 0);
        showTab(history, R.id.missHistoryBtn, MissHistoryFragment.class, 0);
    }
}
