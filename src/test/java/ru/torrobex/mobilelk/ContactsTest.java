/*
 * Robolectric tests that drive the contacts screens of the main activity through their real views
 * and adapters: the PBX tab's group list and search, the phone-book tab, favourites, presence on
 * the online tab and the contact details screen. Each test signs in through mainScreen, waits for
 * the asynchronously loaded lists with waitFor or expect, and turns what the adapters render into
 * strings compared with assertEquals. Phone-book data comes from DeviceContacts, which must be
 * registered under ContactsContract.AUTHORITY before the main screen is built so the app's queries
 * reach it. Calls placed from these screens are checked by having the registered peer ring and
 * refuse.
 */
package ru.torrobex.mobilelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.applidium.headerlistview.HeaderListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pbx.Store;
import ru.torrobex.mobilelk.Activity.ContactDetalyActivity;
import ru.torrobex.mobilelk.Activity.MainActivity;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.Fragments.ContactsFragments.AtsContactsFragment;
import ru.torrobex.mobilelk.Fragments.ContactsFragments.FavoriteContactsFragment;
import ru.torrobex.mobilelk.Fragments.ContactsFragments.MobileContactsFragment;
import ru.torrobex.mobilelk.Fragments.ContactsFragments.OnlineContactsFragments;
import ru.torrobex.mobilelk.Views.SearchView;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.GroupCard;
import ru.torrobex.mobilelk.data.Contacts.MobileContacts;
import ru.torrobex.mobilelk.data.history.CallHistoryManager;

/** Contacts: the PBX tab, the phone book, favourites, presence tracking and the details screen. */
public class ContactsTest extends AppTest {

    /** The page fragment of the contacts tab of the main screen. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        // The pages are children of the fragment tagged "ContactsFragment", so the main screen
        // must already be set up when this is called.
        Fragment contacts = main.getSupportFragmentManager().findFragmentByTag("ContactsFragment");
        // The first child of the requested type wins, in the order the child fragment manager
        // lists them.
        for (Fragment f : contacts.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        // Reached when no page of that type has been added yet, for example before its tab has
        // created it.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** A signed-in user on the main screen (more permissions granted); with telephony on, registered at the stand-in first. */
    private MainActivity mainScreen(boolean sip, String... granted) throws Exception {
        // Permissions are granted after sign-in and before the activity is built, so the screen
        // sees them when it starts.
        signedIn(sip);
        shadowOf(app).grantPermissions(granted);
        // With SIP on, the engine is started and registration awaited before the screen exists, so
        // the screen finds a registered engine.
        if (sip) {
            Application.startEngineService();
            runServices();
            waitForRegistration();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the services the activity's setup started, so the returned screen has them running.
        runServices();
        return main;
    }

    /** Petrova's phone rings; she refuses, and the app's call ends. */
    private void peerRingsAndRefuses(String what) throws InterruptedException {
        // Waits up to 15 s for the call to reach the peer; a null result means nothing rang, and
        // the assertion fails with `what` as its message.
        String call = peer.awaitIncomingCall(15000);
        assertNotNull(what, call);
        peer.refuse(call);
        // The refusal must bring the engine to zero active calls within 10 s, so a later call
        // check does not see this call still open.
        waitFor("the call's end", 10000, () -> EngineService.getInstance().getActiveCallCount() == 0);
    }

    /** "Group: member, member" per group of the PBX tab's list. */
    private static List<String> groups(ExpandableListAdapter a) {
        // Builds one string per group; a group G with members A and B gives "G: A B", and a group
        // without members gives "G:".
        List<String> out = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            // The casts expect GroupCard groups and ContactRecord children; any other item type
            // throws ClassCastException.
            StringBuilder s = new StringBuilder(((GroupCard) a.getGroup(g)).getName()).append(":");
            for (int c = 0; c < a.getChildrenCount(g); c++)
                s.append(" ").append(((ContactRecord) a.getChild(g, c)).getName());
            out.add(s.toString());
        }
        return out;
    }

    @Test
    public void pbxTabShowsEachGroupOnceCallsItsPinAndSearches() throws Exception {
        // SIP is on so that the pin tap can place a real call to the peer.
        MainActivity main = mainScreen(true);
        AtsContactsFragment ats = page(main, AtsContactsFragment.class);
        ExpandableListView list = ats.getView().findViewById(R.id.expandableListView1);
        ExpandableListAdapter a = pbxContacts(main);
        // sorted by name; the user's own entry is left out of his group; each list's groups once
        assertEquals("[Личные: Сергей Смирнов, Отдел продаж: Мария Петрова, Партнёры: Служба доставки]",
                groups(a).toString());

        // The peer is registered only now, before the first call from the tab, so it can receive
        // the call.
        registerPeer();
        // A null convertView makes the adapter inflate a fresh row for group index 1, whose pin
        // text is expected to be "500".
        View sales = a.getGroupView(1, false, null, list);
        View pin = sales.findViewById(R.id.pin_text_view);
        assertEquals("500", ((TextView) pin).getText().toString());
        pin.performClick();
        peerRingsAndRefuses("the group's pin is called");
        // the same row reused for a group without a pin: a tap on it calls nothing
        a.getGroupView(2, false, sales, list);
        assertEquals("", ((TextView) pin).getText().toString());
        // performClick returns false when no click listener is attached, so this asserts the
        // previous listener was removed.
        assertFalse("no call to the previous group's pin", pin.performClick());

        // The group must be expanded before its child has a flat list position to click.
        list.expandGroup(1);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        // getNextStartedActivity only returns the recorded intent; the details activity is not
        // actually started.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactDetalyActivity.class.getName(), details.getComponent().getClassName());
        // Child 0 of group 1 is expected to open the details of the contact whose id is "2".
        assertEquals("2", details.getStringExtra("id"));

        // search: a group whose name matches comes whole, other groups with their matching members
        assertEquals("[# Отдел продаж, Мария Петрова]", search(main, ats, "петр").toString());
        assertEquals("[# Партнёры, Служба доставки]", search(main, ats, "партн").toString());
    }

    /** Types into the toolbar's search. */
    private static void search(MainActivity main, String text) {
        // Expanding the action view first makes the toolbar's SearchView exist before the query is
        // set.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        // Idling the main looper runs the query handling the search posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Searches the PBX tab; its section list: "# group", then its members. */
    private static List<String> search(MainActivity main, AtsContactsFragment ats, String text) {
        search(main, text);
        HeaderListView sections = ats.getView().findViewById(R.id.listView2);
        // The section list must be visible while a search is active; it is checked before its rows
        // are read.
        assertEquals(View.VISIBLE, sections.getVisibility());
        // The HeaderListView's first child is read as the ListView that holds the rows.
        ListView lv = (ListView) sections.getChildAt(0);
        ListAdapter a = lv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            TextView name = a.getView(i, null, lv).findViewById(R.id.name);
            // Rows whose item is null are section headers and get the "# " prefix.
            out.add((a.getItem(i) == null ? "# " : "") + name.getText());
        }
        return out;
    }

    /** The names a contacts list shows. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String names(RecyclerView list) {
        // A fresh holder is created and bound for each position instead of reading on-screen
        // views, so items outside Robolectric's layout are counted too.
        RecyclerView.Adapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.name)).getText().toString());
        }
        return out.toString();
    }

    /** Answers the permission requests made so far as a user who denies them. */
    private static void deny(Activity activity) {
        // Idling first lets the permission requests posted during startup be recorded as started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
        // Each permission request is an intent recorded by the activity's shadow; the loop answers
        // them until none remain.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            String[] names = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(activity).receiveResult(next, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        }
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper so posted list updates run, until
     * the rendered names match.
     */
    private static void expect(String names, RecyclerView list) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !names.equals(names(list)); ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserts once more after the loop so a timeout fails with the last rendered list in the
        // message.
        assertEquals(names, names(list));
    }

    @Test
    public void phoneBookListsDeviceContactsOnceAllowedAndSearchesByNameAndNumber() throws Exception {
        // The provider is registered before the main screen is built so the phone-book tab queries
        // it.
        DeviceContacts device = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        device.add("Борис Орлов", Phone.TYPE_WORK, "8 495 123-45-67");
        device.add("Анна Кузнецова", Phone.TYPE_MOBILE, "+7 900 111-22-33", "+7 900 111-22-44");
        // This contact has no phone rows, so DeviceContacts reports HAS_PHONE_NUMBER "0" and it is
        // absent from the expected list.
        device.add("Без номера", Phone.TYPE_MOBILE);
        MainActivity main = mainScreen(false);
        deny(main);  // the start asks for every permission: the user says no

        tab(main, R.id.mobileContactsBtn);
        nextActivity(main, 2000);  // the tab asks to read the contacts: allowed
        RecyclerView list = page(main, MobileContactsFragment.class).getView().findViewById(R.id.mobileContacts);
        expect("[Анна Кузнецова, Борис Орлов]", list);

        search(main, "анн");
        expect("[Анна Кузнецова]", list);
        // "495" matches only the first contact's number, so this checks search by digits as well
        // as by name.
        search(main, "495");
        expect("[Борис Орлов]", list);
        // An empty query restores the full list.
        search(main, "");
        expect("[Анна Кузнецова, Борис Орлов]", list);
    }

    /** The contact's details screen, opened as the lists open it, once it shows the contact. */
    private ContactDetalyActivity details(String id) throws InterruptedException {
        // Opened with the "id" extra, the same way the lists open the details screen.
        ContactDetalyActivity d = Robolectric.buildActivity(ContactDetalyActivity.class,
                new Intent(app, ContactDetalyActivity.class).putExtra("id", id)).setup().get();
        runServices();
        TextView name = d.findViewById(R.id.name);
        // The details load asynchronously; a non-empty name view marks that the contact has been
        // shown.
        waitFor("details of " + id, 10000, () -> name.getText().length() > 0);
        return d;
    }

    /** "name: status drawable" per row of the online tab. */
    private String online(ListView list) {
        // Each row yields its name and the resource entry name of the drawable its status icon was
        // created from, for example "N: user_status_green".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView icon = row.findViewById(R.id.statusIcon);
            out.add(((TextView) row.findViewById(R.id.name)).getText() + ": "
                    + app.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
        }
        return out.toString();
    }

    @Test
    public void trackedContactShowsOnlineWhileRegistered() throws Exception {
        // SIP is on so that presence of the peer can be tracked through the engine.
        MainActivity main = mainScreen(true);
        pbxContacts(main);
        registerPeer();

        ContactDetalyActivity d = details("2");
        // Turning tracking on must make the status text visible and switch it to the online string
        // within 20 s.
        d.findViewById(R.id.toggleStatusButton).performClick();
        TextView status = d.findViewById(R.id.trackStatusText);
        waitFor("online on the details screen", 20000, () -> status.getVisibility() == View.VISIBLE
                && app.getString(R.string.status_online).contentEquals(status.getText()));

        tab(main, R.id.onlineContactsBtn);
        ListView list = page(main, OnlineContactsFragments.class).getView().findViewById(R.id.onlineContacts);
        waitFor("green", 10000, () -> online(list).equals("[Мария Петрова: user_status_green]"));
        // Unregistering the peer must turn the same row's icon grey within 15 s.
        peer.register(false);
        waitFor("grey", 15000, () -> online(list).equals("[Мария Петрова: user_status_grey]"));
    }

    /** Opens a tab of the contacts screen by its button. */
    private static void tab(MainActivity main, int button) {
        // Idling after the click runs the page switch the button posts.
        main.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ExpandableListAdapter pbxContacts(MainActivity main) throws InterruptedException {
        // The adapter is fetched once and then polled, so the list must keep this adapter instance
        // while it loads.
        ExpandableListAdapter a = ((ExpandableListView) page(main, AtsContactsFragment.class).getView()
                .findViewById(R.id.expandableListView1)).getExpandableListAdapter();
        // Up to 20 s for the PBX contacts to arrive, shown as at least one group.
        waitFor("PBX contacts", 20000, () -> a.getGroupCount() > 0);
        return a;
    }

    @Test
    public void favouritesListTheContactsMarkedOnTheirDetailsAlsoAfterAPhoneBookChange() throws Exception {
        DeviceContacts device = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        device.add("Борис Орлов", Phone.TYPE_WORK, "8 495 123-45-67");
        // The returned raw contact id is also the contact id DeviceContacts reports, so it doubles
        // as the details screen's id.
        long anna = device.add("Анна Кузнецова", Phone.TYPE_MOBILE, "+7 900 111-22-33");
        // READ_CONTACTS is granted up front, so the phone-book tab reads the contacts without
        // asking.
        MainActivity main = mainScreen(false, Manifest.permission.READ_CONTACTS);
        pbxContacts(main);
        tab(main, R.id.mobileContactsBtn);
        RecyclerView book = page(main, MobileContactsFragment.class).getView().findViewById(R.id.mobileContacts);
        expect("[Анна Кузнецова, Борис Орлов]", book);

        // Marks one PBX contact ("2") and one phone-book contact as favourites.
        for (String id : new String[]{"2", String.valueOf(anna)}) {
            ContactDetalyActivity d = details(id);
            d.findViewById(R.id.toggleFavoriteButton).performClick();
            // Waits until the favourite icon shows, so the mark has been stored before the next
            // contact.
            waitFor("favourite " + id, 10000, () -> d.findViewById(R.id.favoriteStatusIcon).getVisibility() == View.VISIBLE);
        }
        // the phone book changes; the tab reads it again and keeps the favourite
        device.add("Вера Соколова", Phone.TYPE_HOME, "+7 903 000-00-01");
        // Switching to another tab and back makes the phone-book tab read the provider again.
        tab(main, R.id.atsContactsBtn);
        tab(main, R.id.mobileContactsBtn);
        expect("[Анна Кузнецова, Борис Орлов, Вера Соколова]", book);

        tab(main, R.id.favoriteContactsBtn);
        ListView favourites = page(main, FavoriteContactsFragment.class).getView().findViewById(R.id.favoriteContacts);
        waitFor("favourites", 10000, () -> favourites(favourites).equals("[Анна Кузнецова, Мария Петрова]"));

        // the PBX drops all its contacts, the favourite among them; the next main screen stores that
        synchronized (pbx.store()) {
            for (Store.Group g : pbx.store().groups(DOMAIN)) g.members.clear();
            for (Store.ContactGroup g : pbx.store().domainContacts(DOMAIN)) g.contacts.clear();
            pbx.store().user(LOGIN, DOMAIN).contacts.clear();
        }
        // A new main screen is built so it loads the emptied PBX contacts and stores them.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("favourites without the PBX's", 10000, () -> favourites(favourites).equals("[Анна Кузнецова]"));
        // The dropped contact's number must also be gone from the local database's number search.
        assertEquals("no number of a dropped contact", 0, new DbController().searchPhoneNuber(PEER_EXT).size());
    }

    /**
     * Items are cast to ContactRecord and their names are listed in adapter order.
     */
    private static String favourites(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((ContactRecord) list.getAdapter().getItem(i)).getName());
        return names.toString();
    }

    /** The texts of views `ids` in each row of a details-screen list, joined by spaces. */
    private static String rows(LinearLayout layout, int... ids) {
        // Each row's chosen views are trimmed and joined by single spaces, e.g. ids phoneType and
        // phone give "Type 102".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids)
                row.append(row.length() > 0 ? " " : "").append(((TextView) layout.getChildAt(i).findViewById(id)).getText().toString().trim());
            out.add(row.toString());
        }
        return out.toString();
    }

    @Test
    public void detailsShowPhonesGroupsLastCallsAndAddToOrEditThePhoneBook() throws Exception {
        DeviceContacts device = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        long anna = device.add("Анна Кузнецова", Phone.TYPE_MOBILE, "+7 900 111-22-33");
        // Both contact permissions are granted so the details screen can add a contact to the
        // phone book.
        MainActivity main = mainScreen(true, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        pbxContacts(main);
        long now = System.currentTimeMillis();
        // With i from 1 to 4 the calls start 4, 3, 2 and 1 hours ago and last 10, 20, 30 and 40 s,
        // so the newest three are 40, 30 and 20 s.
        for (int i = 1; i <= 4; i++)  // four calls with her, stored as the engine stores a call
            new CallHistoryManager().saveCallHistory(" ", "0", "sip:102@localhost", 0, now - (5 - i) * 3600_000L,
                    i * 10_000L, LOGIN + "@" + DOMAIN);

        ContactDetalyActivity d = details("2");
        assertEquals("Мария Петрова", ((TextView) d.findViewById(R.id.name)).getText().toString());
        assertEquals("ATC → Отдел продаж", ((TextView) d.findViewById(R.id.group_name_id)).getText().toString());
        LinearLayout phones = d.findViewById(R.id.phonesLayout), history = d.findViewById(R.id.historyLayout);
        // The last calls load asynchronously; the phone rows are read only after they appear.
        waitFor("last calls", 10000, () -> history.getChildCount() > 0);
        assertEquals("[Внутренний 102, SIP petrova@localhost]", rows(phones, R.id.phoneType, R.id.phone));
        assertEquals("the last three, newest first", "[40 с, 30 с, 20 с]", rows(history, R.id.time_id));

        d.findViewById(R.id.addMobileLayout).performClick();
        // Confirms the add dialog the details screen opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.addBtn).performClick();
        // DeviceContacts hands out raw contact ids in sequence, so the contact added after the
        // phone-book contact gets id anna + 1; its numbers are stored as sip: URIs.
        assertEquals("Мария Петрова [sip:102@localhost, sip:petrova@localhost]", device.contact(anna + 1));

        tab(main, R.id.mobileContactsBtn);
        expect("[Анна Кузнецова, Мария Петрова]", page(main, MobileContactsFragment.class).getView().findViewById(R.id.mobileContacts));
        // The details of the phone-book contact are expected to show its number without spaces or
        // dashes.
        ContactDetalyActivity mobile = details(String.valueOf(anna));
        assertEquals("[Мобильный +79001112233]", rows(mobile.findViewById(R.id.phonesLayout), R.id.phoneType, R.id.phone));
        mobile.findViewById(R.id.editMobileLayout).performClick();
        Intent edit = shadowOf(mobile).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent must point at the lookup URI built from the contact id and the
        // provider's "lookup-" key.
        assertEquals(Contacts.getLookupUri(anna, "lookup-" + anna), edit.getData());

        registerPeer();
        // The first phone row of the PBX contact's details is its inner number; its call button
        // must ring the peer.
        phones.getChildAt(0).findViewById(R.id.audioCallBtn).performClick();
        peerRingsAndRefuses("her inner number is called");

        // one MobileContacts adds two numbers in turn: the second contact gets its own number only
        MobileContacts book = new MobileContacts(d);
        for (String number : new String[]{"+79001112255", "+79001112266"}) {
            book.addContact(number, d.getLayoutInflater());
            ShadowDialog.getLatestDialog().findViewById(R.id.addBtn).performClick();
        }
        assertEquals(" [+79001112266]", device.contact(anna + 3));
    }

    /**
     * The phone's contacts provider (Robolectric has none): raw contacts, one contact each, with
     * name and phone data rows; the Contacts and Phone queries the app makes, and the inserts of a
     * batch as the system applies them.
     */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Every name and phone row in insertion order; a row's returned URI id is its 1-based
         * position here.
         */
        final List<ContentValues> data = new ArrayList<>();
        /**
         * Raw contact ids are counted up from here, so the first add gets 101, and query lists ids
         * 101 through this value.
         */
        int rawContacts = 100;  // ids of a phone that has had contacts
        /**
         * Time of the latest insert, reported as the last-updated time of every contact, so any
         * insert makes all contacts look changed.
         */
        long changed;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Deletes and updates change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        /** What a user saves with the phone's contacts app: a name and phone numbers of a type. */
        long add(String name, int type, String... numbers) {
            // Inserting into RawContacts only hands out the next id; the name and phone rows then
            // refer to it.
            long id = ContentUris.parseId(insert(RawContacts.CONTENT_URI, new ContentValues()));
            ContentValues n = new ContentValues();
            n.put(Data.RAW_CONTACT_ID, id);
            n.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            n.put(StructuredName.DISPLAY_NAME, name);
            insert(Data.CONTENT_URI, n);
            for (String number : numbers) {
                ContentValues p = new ContentValues();
                p.put(Data.RAW_CONTACT_ID, id);
                p.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                p.put(Phone.NUMBER, number);
                p.put(Phone.TYPE, type);
                insert(Data.CONTENT_URI, p);
            }
            return id;
        }

        /** "name [numbers]" of a contact. */
        String contact(long id) {
            // For a contact with a name and two numbers this gives "name [n1, n2]"; without a name
            // row it starts with a space.
            List<String> numbers = new ArrayList<>();
            for (ContentValues v : rows(id, Phone.CONTENT_ITEM_TYPE)) numbers.add(v.getAsString(Phone.NUMBER));
            List<ContentValues> name = rows(id, StructuredName.CONTENT_ITEM_TYPE);
            return (name.isEmpty() ? "" : name.get(0).getAsString(StructuredName.DISPLAY_NAME)) + " " + numbers;
        }

        /**
         * Linear scan of every stored row, matching both the raw contact id and the MIME type.
         */
        List<ContentValues> rows(long id, String mimeType) {
            List<ContentValues> out = new ArrayList<>();
            for (ContentValues v : data)
                if (v.getAsLong(Data.RAW_CONTACT_ID) == id && mimeType.equals(v.getAsString(Data.MIMETYPE))) out.add(v);
            return out;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Every insert, including a raw contact one, moves the last-updated time.
            changed = System.currentTimeMillis();
            // A raw contact insert stores no row; only the id counter moves.
            if (uri.equals(RawContacts.CONTENT_URI)) return ContentUris.withAppendedId(uri, ++rawContacts);
            // The values are copied, so later changes by the caller do not alter the stored row.
            data.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, data.size());
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The selection text is not parsed; args[0] is taken as the contact id, which here
            // equals the raw contact id.
            if (uri.equals(Phone.CONTENT_URI)) {  // selection: CONTACT_ID = ?
                MatrixCursor c = new MatrixCursor(projection);
                for (ContentValues v : rows(Long.parseLong(args[0]), Phone.CONTENT_ITEM_TYPE)) {
                    Object[] row = new Object[projection.length];
                    // Each requested column is copied from the stored values; a column the row
                    // lacks is null.
                    for (int i = 0; i < projection.length; i++) row[i] = v.get(projection[i]);
                    c.addRow(row);
                }
                return c;
            }
            // Any other URI is answered as a Contacts query with these six columns.
            String[] columns = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY, Contacts.HAS_PHONE_NUMBER,
                    Contacts.PHOTO_URI, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP};
            List<Object[]> rows = new ArrayList<>();
            // One row per raw contact added so far, with the contact id equal to the raw contact
            // id.
            for (long id = 101; id <= rawContacts; id++) {
                List<ContentValues> name = rows(id, StructuredName.CONTENT_ITEM_TYPE);
                // HAS_PHONE_NUMBER is "1" only when the contact has at least one phone row; the
                // photo is always null.
                rows.add(new Object[]{id, name.isEmpty() ? "" : name.get(0).getAsString(StructuredName.DISPLAY_NAME),
                        "lookup-" + id, rows(id, Phone.CONTENT_ITEM_TYPE).isEmpty() ? "0" : "1", null, changed});
            }
            // Sorting happens only when the requested order starts with DISPLAY_NAME, comparing
            // names as plain strings.
            if (sort != null && sort.startsWith(Contacts.DISPLAY_NAME))
                rows.sort((x, y) -> ((String) x[1]).compareTo((String) y[1]));
            // A null projection returns all six columns.
            MatrixCursor c = new MatrixCursor(projection == null ? columns : projection);
            for (Object[] r : rows) {
                Object[] row = new Object[c.getColumnCount()];
                // Each requested column is mapped to its index in columns, so a projection may
                // only name these six columns.
                for (int i = 0; i < row.length; i++) row[i] = r[Arrays.asList(columns).indexOf(c.getColumnName(i))];
                c.addRow(row);
            }
            return c;
        }
    }
}
