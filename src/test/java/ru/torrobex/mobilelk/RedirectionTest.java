/*
 * Exercises the call-forwarding screens against the rules held in the test PBX's store. The list
 * activity loads and renders the rules, and tapping a row or the add button opens the detail
 * activity with or without the rule's JSON. Saving or deleting in the detail screen changes the
 * store, and the list shows the change once it is resumed. Helpers read the store under its own
 * lock and copy each rule, while rows are found by their number text. The list controller is kept
 * in a field, so openRule can reuse an open list and tests can resume it after a detail screen
 * closes.
 */
package ru.torrobex.mobilelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.torrobex.mobilelk.Activity.RedirectionActivity;
import ru.torrobex.mobilelk.Activity.RedirectionDetalyActivity;

/** Call forwarding rules: the list, a new rule, editing and deleting one, against the PBX stand-in. */
public class RedirectionTest extends AppTest {
    /**
     * The schedule name the app is expected to give both a new scheduled rule and an edited one;
     * it is compared with the stored rule and with the list row.
     */
    private static final String SCHEDULE_NAME = "ср-пт: 10:00-19:00";
    /**
     * Holds the list activity between steps; it stays null until openList runs, which openRule
     * checks before opening a list.
     */
    private ActivityController<RedirectionActivity> list;

    @Before
    public void account() throws Exception {
        signedIn(false);
    }

    // ---------------------------------------------------------------- helpers

    private List<JsonObject> rules() {
        // Reading under the store's monitor keeps server threads from changing the array mid-loop,
        // and the deep copies stay valid after the lock is released.
        synchronized (pbx.store()) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : pbx.store().user(LOGIN, DOMAIN).redirection) out.add(o.deepCopy());
            return out;
        }
    }

    private JsonObject rule(String number) {
        // Returns the first rule with this number, or null when none exists, which is how the
        // delete test checks removal.
        for (JsonObject o : rules()) if (o.get("number").getAsString().equals(number)) return o;
        return null;
    }

    /** "day startTime-endTime" of each stored period, in stored order. */
    private static List<String> hours(JsonObject rule) {
        List<String> out = new ArrayList<>();
        // Periods come back in stored order, so callers that ignore order sort them first. For
        // example, day 1 from 09:00:00 to 13:29:59 becomes "1 09:00:00-13:29:59".
        for (JsonElement e : rule.getAsJsonObject("schedule").getAsJsonArray("workHours")) {
            JsonObject h = e.getAsJsonObject();
            out.add(h.get("day").getAsInt() + " " + h.get("startTime").getAsString() + "-" + h.get("endTime").getAsString());
        }
        return out;
    }

    private RecyclerView openList() {
        // setup drives the activity through create, start and resume, which is when it begins
        // loading rules from the server.
        list = Robolectric.buildActivity(RedirectionActivity.class).setup();
        return list.get().findViewById(R.id.recyclerViewID);
    }

    private static View find(RecyclerView rv, String number) {
        // Only rows attached to the RecyclerView are searched, so a row scrolled out of view is
        // not found and null is returned.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (text(rv.getChildAt(i), R.id.numberID).equals(number)) return rv.getChildAt(i);
        return null;
    }

    /** The list row showing `number`, once the list (re)loaded from the server shows it. */
    private static View row(RecyclerView rv, String number) throws InterruptedException {
        // The list fills in from a server response, so this polls and fails after 30 s if the
        // number never appears.
        waitFor("row " + number, 30000, () -> find(rv, number) != null);
        return find(rv, number);
    }

    /** Taps the list row of `number` and opens the detail screen it starts, as the user does. */
    private RedirectionDetalyActivity openRule(String number) throws Exception {
        // The list is opened only on first use, so later calls after list.resume() tap rows in the
        // same activity.
        if (list == null) openList();
        row(list.get().findViewById(R.id.recyclerViewID), number).performClick();
        Intent next = nextActivity(list.get(), 10000);
        assertEquals(RedirectionDetalyActivity.class.getName(), next.getComponent().getClassName());
        // Pausing the list mirrors it going behind the detail screen; tests call list.resume()
        // afterwards to make it reload.
        list.pause();
        return show(next);
    }

    private RedirectionDetalyActivity show(Intent intent) throws InterruptedException {
        RedirectionDetalyActivity d = Robolectric.buildActivity(RedirectionDetalyActivity.class, intent).setup().get();
        // The screen counts as ready once the period list has a row; a new rule also starts with
        // one, as the save-check test shows by using period 0 at once.
        waitFor("layout", 30000, () -> ((RecyclerView) d.findViewById(R.id.timeTableRecyclerID)).getChildCount() > 0);
        return d;
    }

    private static View period(RedirectionDetalyActivity d, int i) {
        return ((RecyclerView) d.findViewById(R.id.timeTableRecyclerID)).getChildAt(i);
    }

    /**
     * Toggle buttons for days 1 to 7 in order; index i stands for day i + 1.
     */
    private static final int[] DAYS = {R.id.toggleButton, R.id.toggleButton2, R.id.toggleButton3, R.id.toggleButton4,
            R.id.toggleButton5, R.id.toggleButton6, R.id.toggleButton7};

    /** Days 1..7 checked in a period row, e.g. "12345". */
    private static String checkedDays(View period) {
        StringBuilder s = new StringBuilder();
        // For example, with the first and sixth toggles checked this returns "16".
        for (int i = 0; i < 7; i++) if (((CompoundButton) period.findViewById(DAYS[i])).isChecked()) s.append(i + 1);
        return s.toString();
    }

    private static void choose(Spinner s, String item) throws InterruptedException {
        // Selects by item text, and if the text occurs twice the last match wins. It then polls
        // until the spinner reports that item, so an item that isn't there fails after 30 s.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).equals(item)) s.setSelection(i);
        waitFor("selection settles", 30000, () -> s.getSelectedItem().equals(item));
    }

    private static void type(RedirectionDetalyActivity d, int id, String value) {
        ((TextView) d.findViewById(id)).setText(value);
    }

    private static void save(RedirectionDetalyActivity d) throws InterruptedException {
        // button13 saves. A successful save finishes the activity, so isFinishing marks
        // completion, while a rejected save leaves the screen open, as assertMessage checks.
        d.findViewById(R.id.button13).performClick();
        waitFor("saved and closed", 30000, d::isFinishing);
    }

    // ---------------------------------------------------------------- job 1: list

    @Test
    public void listShowsRulesAndOpensDetailOrNewRule() throws Exception {
        // Adds a third rule that is inactive (active:0) and has no schedule, next to the two rules
        // the store holds for this user.
        synchronized (pbx.store()) {
            pbx.store().user(LOGIN, DOMAIN).redirection.add(new JsonParser().parse("{id:90,number:'+74950000000',priority:3,"
                    + "duration:15,active:0,contactType:'other',isDefault:false,fmcState:1,schedule:null}").getAsJsonObject());
        }
        RecyclerView rv = openList();
        // All three rows must appear before the count is checked; otherwise the count could be
        // read while the list is still loading.
        View def = row(rv, "101"), mobile = row(rv, "+79990000101"), off = row(rv, "+74950000000");
        assertEquals(3, rv.getChildCount());

        // Priority text is blue for an active rule and light grey for the inactive one.
        int blue = app.getColor(R.color.blue_main), grey = app.getColor(R.color.light_grey);
        assertEquals("1", text(def, R.id.prioretetiD));
        assertEquals(blue, ((TextView) def.findViewById(R.id.prioretetiD)).getCurrentTextColor());
        // The leading space is part of the expected duration text.
        assertEquals(" Дозвон 30 сек", text(def, R.id.durantionID));
        assertEquals("Круглосуточно", text(def, R.id.timetableID));
        // fmc_id is hidden on the default rule and visible on the added one.
        assertEquals(View.INVISIBLE, def.findViewById(R.id.fmc_id).getVisibility());
        assertEquals("пн-пт: 10:00-19:00", text(mobile, R.id.timetableID));
        assertEquals(grey, ((TextView) off.findViewById(R.id.prioretetiD)).getCurrentTextColor());
        assertEquals(View.VISIBLE, off.findViewById(R.id.fmc_id).getVisibility());

        mobile.performClick();
        Intent detail = nextActivity(list.get(), 10000);
        assertEquals(RedirectionDetalyActivity.class.getName(), detail.getComponent().getClassName());
        // An existing rule is passed as isData=true plus its JSON in data; id 11 is the
        // mobile-number rule.
        assertTrue(detail.getBooleanExtra("isData", false));
        assertEquals(11, new JsonParser().parse(detail.getStringExtra("data")).getAsJsonObject().get("id").getAsInt());

        list.get().findViewById(R.id.fab).performClick();
        Intent add = nextActivity(list.get(), 10000);
        assertEquals(RedirectionDetalyActivity.class.getName(), add.getComponent().getClassName());
        // The add button sends isData=false and no data; the default of true makes a missing extra
        // fail.
        assertFalse(add.getBooleanExtra("isData", true));
        assertNull(add.getStringExtra("data"));
    }

    // ---------------------------------------------------------------- job 2: create

    /** Also the UTF-8 body: the Cyrillic schedule name reaches the server as written (it was sent one byte a char). */
    @Test
    public void newMobileRuleWithScheduleIsPostedAndListed() throws Exception {
        webLoginWhoseSessionExpired();
        openList();
        list.get().findViewById(R.id.fab).performClick();
        Intent add = nextActivity(list.get(), 10000);
        // The list is paused before the detail screen is built and resumed after the save, which
        // makes it reload.
        list.pause();
        RedirectionDetalyActivity d = show(add);
        // buttonLayoutID is the delete control, which stays hidden for a rule that has not been
        // saved yet.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.buttonLayoutID).getVisibility());

        choose(d.findViewById(R.id.spinner), "Мобильный");
        // Choosing the mobile type pre-fills the number field with +7.
        assertEquals("+7", text(d.getWindow().getDecorView(), R.id.textNumberID));
        type(d, R.id.textNumberID, "+79001234567");
        type(d, R.id.textPriorityID, "3");
        type(d, R.id.textDurationID, "25");
        // favoriteSwitch4 turns the schedule on, which makes the period list visible.
        d.findViewById(R.id.favoriteSwitch4).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.timeTableRecyclerID).getVisibility());
        View p = period(d, 0);
        // Days 1 and 6 are switched on in the first period.
        p.findViewById(R.id.toggleButton).performClick();
        p.findViewById(R.id.toggleButton6).performClick();
        choose(p.findViewById(R.id.spinner2), "09:00");
        // An end of 13:30 is stored as 13:29:59, one second before the chosen end, as the hours
        // assertion below expects.
        choose(p.findViewById(R.id.spinner3), "13:30");
        save(d);

        JsonObject r = rule("+79001234567");
        assertNotNull("rule posted", r);
        assertEquals("mobile", r.get("contactType").getAsString());
        assertEquals(3, r.get("priority").getAsInt());
        assertEquals(25, r.get("duration").getAsInt());
        // A newly created rule is stored as active (1).
        assertEquals(1, r.get("active").getAsInt());
        assertEquals(SCHEDULE_NAME, r.getAsJsonObject("schedule").get("name").getAsString());
        assertEquals(Arrays.asList("1 09:00:00-13:29:59", "6 09:00:00-13:29:59"), hours(r));

        // Resuming reloads the list, and the new row must show the schedule name rather than a day
        // range.
        list.resume();
        View listed = row(list.get().findViewById(R.id.recyclerViewID), "+79001234567");
        assertEquals(SCHEDULE_NAME, text(listed, R.id.timetableID));
    }

    @Test
    public void saveChecksStopWithTheirMessages() throws Exception {
        // Built straight from an intent without the list, so no rule is loaded and the store's two
        // rules must stay untouched.
        RedirectionDetalyActivity d = show(new Intent(app, RedirectionDetalyActivity.class).putExtra("isData", false));
        // start not before end (the new rule's period, with a day chosen)
        d.findViewById(R.id.favoriteSwitch4).performClick();
        View p = period(d, 0);
        p.findViewById(R.id.toggleButton3).performClick();
        choose(p.findViewById(R.id.spinner2), "19:00");
        choose(p.findViewById(R.id.spinner3), "10:00");
        // The period-order message comes before any field check, since the number is still empty
        // at this point.
        assertMessage(d, R.string.time_of_a_period_precedes);
        // Turning the schedule off again drops the period check, so the field checks can be
        // reached.
        d.findViewById(R.id.favoriteSwitch4).performClick();

        // Each press reveals one failing check and the next line fixes it, which pins the order:
        // number, then duration, then priority.
        assertMessage(d, R.string.number_field_cannot_be_empty);
        type(d, R.id.textNumberID, "500");
        assertMessage(d, R.string.field_cannot_be_empty);   // duration
        type(d, R.id.textDurationID, "20");
        assertMessage(d, R.string.field_cannot_be_empty);   // priority
        type(d, R.id.textPriorityID, "2");

        choose(d.findViewById(R.id.spinner), "Мобильный");
        type(d, R.id.textNumberID, "+7900123456789012");
        // With the mobile type, a 17-character number gets number_must_contain_15_2, while 11
        // digits without a plus get number_must_contain_15.
        assertMessage(d, R.string.number_must_contain_15_2);
        type(d, R.id.textNumberID, "79001234567");
        assertMessage(d, R.string.number_must_contain_15);
        choose(d.findViewById(R.id.spinner), "Другой");
        // A number written with parentheses is rejected under the other type too.
        type(d, R.id.textNumberID, "+7(495)1234567");
        assertMessage(d, R.string.number_must_contain_15);

        assertFalse(d.isFinishing());
        // The store still holds only the two rules it started with.
        assertEquals("nothing sent", 2, rules().size());
    }

    private void assertMessage(RedirectionDetalyActivity d, int message) throws InterruptedException {
        // Clearing the toast record lets the wait see only the toast from this press.
        ShadowToast.reset();
        d.findViewById(R.id.button13).performClick();
        waitFor("message", 30000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        // The save button has to be enabled again after a rejection, or the user could not retry.
        assertTrue("save enabled again", d.findViewById(R.id.button13).isEnabled());
    }

    // ---------------------------------------------------------------- job 3: edit

    @Test
    public void ruleOpensWithItsValuesAndEditsArePut() throws Exception {
        webLoginWhoseSessionExpired();
        // Opening through the list passes rule 11's stored JSON, so the fields below show its
        // stored values.
        RedirectionDetalyActivity d = openRule("+79990000101");
        assertEquals("+79990000101", text(d.getWindow().getDecorView(), R.id.textNumberID));
        assertEquals("2", text(d.getWindow().getDecorView(), R.id.textPriorityID));
        assertEquals("20", text(d.getWindow().getDecorView(), R.id.textDurationID));
        assertEquals("Мобильный", ((Spinner) d.findViewById(R.id.spinner)).getSelectedItem());
        assertTrue(((CompoundButton) d.findViewById(R.id.favoriteSwitch3)).isChecked());
        assertTrue(((CompoundButton) d.findViewById(R.id.favoriteSwitch4)).isChecked());
        // Days 1 to 5 sharing 10:00 to 19:00 show as a single period row.
        assertEquals(1, ((RecyclerView) d.findViewById(R.id.timeTableRecyclerID)).getChildCount());
        View p = period(d, 0);
        assertEquals("12345", checkedDays(p));
        assertEquals("10:00", ((Spinner) p.findViewById(R.id.spinner2)).getSelectedItem());
        assertEquals("19:00", ((Spinner) p.findViewById(R.id.spinner3)).getSelectedItem());

        type(d, R.id.textPriorityID, "4");
        // Adds day 6 and moves the end to 20:00, so six periods ending at 19:59:59 are expected.
        p.findViewById(R.id.toggleButton6).performClick();
        choose(p.findViewById(R.id.spinner3), "20:00");
        save(d);

        JsonObject r = rule("+79990000101");
        // Rule id 11 and schedule id 12 are kept, so the save updates the existing rule and
        // schedule instead of creating new ones.
        assertEquals(11, r.get("id").getAsInt());
        assertEquals(4, r.get("priority").getAsInt());
        assertEquals(12, r.getAsJsonObject("schedule").get("id").getAsInt());
        assertEquals(SCHEDULE_NAME, r.getAsJsonObject("schedule").get("name").getAsString());
        List<String> h = hours(r);
        // Sorted, because the stored order of periods is not part of the check.
        h.sort(null);
        assertEquals(Arrays.asList("1 10:00:00-19:59:59", "2 10:00:00-19:59:59", "3 10:00:00-19:59:59",
                "4 10:00:00-19:59:59", "5 10:00:00-19:59:59", "6 10:00:00-19:59:59"), h);

        list.resume();
        RecyclerView rv = list.get().findViewById(R.id.recyclerViewID);
        // Both conditions sit in one poll, because the row can be present before the reloaded
        // priority is shown.
        waitFor("list shows the new priority", 30000, () -> find(rv, "+79990000101") != null
                && text(find(rv, "+79990000101"), R.id.prioretetiD).equals("4"));
    }

    /** Known break: a range that came again later in the week replaced the earlier group, losing its days. */
    @Test
    public void rangeThatComesAgainLaterKeepsAllItsDays() throws Exception {
        // Rewrites rule 11's hours so days 1, 2 and 7 share 10:00 to 18:59:59 while day 6 has
        // 10:00 to 14:59:59; the shared range comes back after day 6.
        synchronized (pbx.store()) {
            for (JsonObject o : pbx.store().user(LOGIN, DOMAIN).redirection) {
                if (o.get("id").getAsInt() != 11) continue;
                JsonArray w = new JsonArray();
                for (String s : new String[]{"1 18:59:59", "2 18:59:59", "6 14:59:59", "7 18:59:59"}) {
                    JsonObject h = new JsonObject();
                    h.addProperty("day", Integer.parseInt(s.substring(0, 1)));
                    h.addProperty("startTime", "10:00:00");
                    h.addProperty("endTime", s.substring(2));
                    w.add(h);
                }
                o.getAsJsonObject("schedule").add("workHours", w);
            }
        }
        RedirectionDetalyActivity d = openRule("+79990000101");
        // Two period rows are expected, one for days 1, 2 and 7 and one for day 6, in either
        // order.
        assertEquals(2, ((RecyclerView) d.findViewById(R.id.timeTableRecyclerID)).getChildCount());
        List<String> shown = Arrays.asList(checkedDays(period(d, 0)), checkedDays(period(d, 1)));
        assertTrue(shown.toString(), shown.contains("127") && shown.contains("6"));
        // the list reuses the first period's row for the second and back: each shows its own days, and no data changes
        RecyclerView periods = d.findViewById(R.id.timeTableRecyclerID);
        View first = period(d, 0);
        // bindViewHolder is called directly, so the holder is rebound without scrolling.
        periods.getAdapter().bindViewHolder(periods.getChildViewHolder(first), 1);
        assertEquals(shown.get(1), checkedDays(first));
        periods.getAdapter().bindViewHolder(periods.getChildViewHolder(first), 0);
        assertEquals(shown.get(0), checkedDays(first));
        // Saving without edits must write back the same four periods.
        save(d);

        List<String> h = hours(rule("+79990000101"));
        h.sort(null);
        assertEquals(Arrays.asList("1 10:00:00-18:59:59", "2 10:00:00-18:59:59", "6 10:00:00-14:59:59", "7 10:00:00-18:59:59"), h);
    }

    // ---------------------------------------------------------------- job 4: delete

    @Test
    public void ruleIsDeletedButTheDefaultOneCannotBe() throws Exception {
        webLoginWhoseSessionExpired();
        // The default rule, number 101, opens with delete hidden and its number field disabled.
        RedirectionDetalyActivity def = openRule("101");
        assertEquals(View.INVISIBLE, def.findViewById(R.id.buttonLayoutID).getVisibility());
        assertFalse(def.findViewById(R.id.textNumberID).isEnabled());
        // The list is resumed before the next openRule, since that taps a row in it.
        list.resume();

        RedirectionDetalyActivity d = openRule("+79990000101");
        assertEquals(View.VISIBLE, d.findViewById(R.id.buttonLayoutID).getVisibility());
        d.findViewById(R.id.buttonLayoutID).performClick();
        // The store is checked for the rule only after the screen has finished.
        waitFor("deleted and closed", 30000, d::isFinishing);
        assertNull(rule("+79990000101"));

        list.resume();
        RecyclerView rv = list.get().findViewById(R.id.recyclerViewID);
        // After the reload, only the default rule remains.
        waitFor("list without the rule", 30000, () -> rv.getChildCount() == 1);
        assertEquals("101", text(rv.getChildAt(0), R.id.numberID));
    }
}
