/*
 * Fetches the PBX contact directory over HTTPS in a background task, turns the JSON into GroupCard
 * and ContactRecord objects, saves them through DbController and then subscribes the engine to
 * tracked contacts. getContacts starts OperationGetContacts, which authenticates and then fetches
 * three lists: domain user groups, the user's own contacts and the domain contact lists. The last
 * two are parsed at once by parceAllContacts; the first is parsed afterwards by parceContacts,
 * which alone writes to the database. Both parsers append to the shared result and check the
 * shared usersID map, so each contact id is created once and the save holds the groups of all
 * three responses.
 */
package ru.torrobex.mobilelk.helper.http;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import io.realm.RealmList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.ContactsComplex;
import ru.torrobex.mobilelk.data.Contacts.GroupCard;
import ru.torrobex.mobilelk.data.DbController;

/**
 * An instance keeps result and usersID for its whole life, so a second getContacts on the same
 * object appends the groups again and creates no contact whose id was already seen.
 */
public class WebApiContacts {

    private static final String LOG_TAG = "WebApiContacts";

    /**
     * Captures the charset token of a Content-Type header, e.g. "application/json; charset=utf-8"
     * yields "utf-8"; matches() must cover the whole header, so a header without "charset=" gives
     * no match.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile(".*charset=([a-zA-Z0-9-]+).*");

    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * 3 * 60 * 1000 = 180000 ms, three minutes, for both connecting and reading.
     */
    private static final int CONNECT_TIMEOUT = 3 * 60 * 1000;

    private static final int READ_TIMEOUT = 3 * 60 * 1000;

    /**
     * Static, so shared by every instance; each request method reloads it from AppSettings before
     * sending it.
     */
    private static String cookiePBX = "";

    /**
     * Null until one of the make*Request methods runs; both parsers read it, so a request must
     * come before any parsing.
     */
    private AppSettings appSettings;

    private String userID;

    /**
     * Accumulates groups and contacts from every parse on this instance; its lists are created
     * lazily by the parsers.
     */
    private VcardsQueryResult result;
    /**
     * Filled from settings by the first request and reused by later ones on this instance.
     */
    private String host = "";

    /**
     * These lists are replaced at the start of each parse, so they only hold the latest response's
     * items.
     */
    private RealmList<GroupCard> groupCards;
    private RealmList<ContactRecord> contactRecords;
    private List<String> members;
    private List<Pair<String, String>> phones;
    /**
     * Maps contact id to display name; used as a set of ids already turned into a ContactRecord.
     */
    private ContentValues usersID;

    public WebApiContacts() {

        groupCards = new RealmList<>();
        contactRecords = new RealmList<>();
        members = new ArrayList<>();
        result = new VcardsQueryResult();
        phones = new ArrayList<Pair<String, String>>();

        usersID = new ContentValues();
    }

    /**
     * Returns at once; the network work and parsing finish later on the AsyncTask.
     */
    public void getContacts() {
        new OperationGetContacts()
                .execute();
    }

    private final class OperationGetContacts extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(Void... params) {
            JSONArray jsonArray = null;
            WebApiAuth webApiAuth = new WebApiAuth();
            // The contact requests are sent only when the auth response exists and contains
            // "user_id".
            JSONObject jsonAuth = webApiAuth.auth();
            if (jsonAuth != null) {
                if (jsonAuth.has("user_id")) {
                    try {
                        // Kept unparsed and returned so onPostExecute can parse it; if this call
                        // throws, the other two requests are skipped.
                        jsonArray = makeGetContactsRequest();
                        JSONArray jsonArray2 = null;
                        jsonArray2 = makeGetMainContactsRequest();
                        // Parsed before the domain-users list, so a contact present here and there
                        // gets its record from this parse.
                        parceAllContacts(jsonArray2);

                        jsonArray2 = makeGetOverallContactsRequest();
                        parceAllContacts(jsonArray2);


                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Null when auth failed, the first request was not 200, or an exception was caught.
            return jsonArray;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            if (result != null) {
                // Runs on the main thread after the background parses, so the save inside
                // parceContacts includes their groups and contacts too.
                parceContacts(result);
                DbController controllerDb = new DbController();
                // After saving, every tracked contact's impp is passed to the engine for a
                // presence subscription.
                controllerDb.getTrackedContacts()
                        .subscribe(items -> {
                            for (ContactRecord item : items) {
                                EngineService.getInstance().subscribeOnUser(item.getImpp());
                            }
                        });


            }
        }
    }

    /**
     * Holder for the combined output of all parses; both lists stay null until the first parse
     * fills them.
     */
    private static class VcardsQueryResult {
        private RealmList<GroupCard> groupCards;
        private RealmList<ContactRecord> contactRecords;
    }

    /**
     * Carries the status code and body of one request; the request methods use it for the code
     * check and log line.
     */
    public static class HttpRequestResult {

        public final int httpResponseCode;

        public String inputData = null;

        private HttpRequestResult(final int httpResponseCode) {
            this.httpResponseCode = httpResponseCode;
        }

        public void setInputData(final String inputData) {
            this.inputData = inputData;
        }
    }

    /**
     * Expects an array of groups, each with id, name, pin and a "users" array; appends the groups
     * and new contacts to result and saves the whole accumulated result.
     */
    private void parceContacts(JSONArray jsonArray) {
        String mySipUri = "sip:" + appSettings.getSipUri();
        ContactsComplex contactsComplex = new ContactsComplex();
        String domain = appSettings.getSipUriDomen();
        // Fresh lists for each response, so result gets this response's groups and contacts once.
        groupCards = new RealmList<>();
        contactRecords = new RealmList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject groop = jsonArray.getJSONObject(i);
                GroupCard groupCard = new GroupCard();
                String groupID = groop.getString("id");
                groupCard.setId(groop.getString("id"));
                groupCard.setName(groop.getString("name"));
                groupCard.setType("ATC");
                String pin = groop.getString("pin");
                // A pin of 500 becomes "sip:500@" followed by the SIP domain from settings.
                groupCard.setPin("sip:" + pin + "@" + domain);
                members = new ArrayList<>();

                JSONArray jsonUsers = groop.getJSONArray("users");
                for (int j = 0; j < jsonUsers.length(); j++) {
                    JSONObject user = jsonUsers.getJSONObject(j);
                    String userSipID = "sip:" + user.getString("name") + "@" + domain;
                    String userID = user.getString("id");
                    String userPin = "sip:" + user.getString("pin") + "@" + domain;

                    // The signed-in user is left out of both the contact list and the group's
                    // members.
                    if (!userSipID.equals(mySipUri)) // add user
                    {
                        // Phone order is the inner pin, then the SIP address, then each external
                        // number, tagged so the record can tell them apart.
                        phones = new ArrayList<Pair<String, String>>();
                        phones.add(new Pair<>(userPin, "pref voice inner"));
                        phones.add(new Pair<>(userSipID, "voice video"));
                        JSONArray numbers = user.getJSONArray("numbers");

                        for (int k = 0; k < numbers.length(); k++) {
                            String number = numbers.getString(k);
                            phones.add(new Pair<>(number, "voice cell"));
                        }

                        // Added even when the contact already exists, so a user in several groups
                        // is a member of each.
                        members.add(userID);

                        // Only the first sighting of an id creates a record, including sightings
                        // from the earlier parceAllContacts runs.
                        if (!usersID.containsKey(userID)) {
                            ContactRecord contactRecord = new ContactRecord();
                            contactRecord.setImpp(userSipID);
                            contactRecord.setName(user.getString("displayName"));
                            contactRecord.setUuid(userID);
                            contactRecord.addPhones(phones);
                            contactRecord.setContactType(Constants.atsContactsType);
                            contactRecord.setRandomAvatarColor();
                            contactRecords.add(contactRecord);

                            usersID.put(userID, contactRecord.getName());
                        }
                    }
                }
                groupCard.addUuids(members);
                groupCards.add(groupCard);
            }
            contactsComplex.setGroupCardOlds(groupCards);

            // Lazy creation so whichever parser runs first sets up the lists.
            if (result.contactRecords == null)
                result.contactRecords = new RealmList<>();

            if (result.groupCards == null)
                result.groupCards = new RealmList<>();

            result.groupCards.addAll(groupCards);
            result.contactRecords.addAll(contactRecords);

            DbController controllerDb = new DbController();
            // Saves everything gathered so far, not just this response.
            controllerDb.saveAtsContacts(result.groupCards, result.contactRecords);


        } catch (JSONException e) {
            // A malformed entry stops the loop, and the save above is skipped for this call.
            e.printStackTrace();
        }
    }

    /**
     * Fetches the domain's user groups; returns the parsed array on HTTP 200 and null on any other
     * code.
     */
    public JSONArray makeGetContactsRequest() throws IOException, JSONException {
        JSONArray jsonArray = null;
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        userID = appSettings.getUserID();
        cookiePBX = appSettings.getCookie();
        // Only set if still empty, so a host change in settings is not seen by this instance after
        // its first request.
        if (host.equals("")) host = appSettings.getHostWebApi();
        URL url = new URL(host + "/domain/contacts/users");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        conn.setRequestProperty("Cookie", cookiePBX);
        // Also copies the cookie into a process-wide system property.
        System.setProperty("Cookie", cookiePBX);
        // With no stored token the request carries only the cookie.
        if (appSettings.getTokenWebApi().equals(""))
            Log.d(LOG_TAG, "NO token");
        else {
            System.setProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }
        conn.connect();
        // getResponseCode sends the request and waits for the status line.
        HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        StringBuilder result = new StringBuilder();
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode);
        // On any other status the body is not read and null is returned.
        if (requestResult.httpResponseCode == HttpURLConnection.HTTP_OK) {

            // How to get charset from the Content-Type header next line
            final String contentType = conn.getContentType();
            String charset = null;
            if (contentType != null) {
                final Matcher m = CHARSET_PATTERN.matcher(contentType);
                if (m.matches()) {
                    charset = m.group(1);
                }
            }
            // Falls back to UTF-8 when the header has no charset or no Content-Type at all.
            if (charset == null || charset.isEmpty()) {
                charset = DEFAULT_CHARSET;
            }
            final Reader inputStream = new InputStreamReader(conn.getInputStream(), charset);
            final BufferedReader reader = new BufferedReader(inputStream);
            String line;
            // readLine drops line breaks, which JSON allows between tokens.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            requestResult.setInputData(result.toString());
            // Throws JSONException if the body is not a JSON array, which skips disconnect below.
            jsonArray = new JSONArray(result.toString());
        }

        conn.disconnect();
        return jsonArray;
    }

    /**
     * Same steps as makeGetContactsRequest but for the signed-in user's own contact list.
     */
    public JSONArray makeGetMainContactsRequest() throws IOException, JSONException {
        JSONArray jsonArray = null;
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        userID = appSettings.getUserID();
        cookiePBX = appSettings.getCookie();
        if (host.equals("")) host = appSettings.getHostWebApi();
        // The user id from settings goes into the path, e.g. host + "/user/42/contacts".
        URL url = new URL(host + "/user/" + userID + "/contacts");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        conn.setRequestProperty("Cookie", cookiePBX);
        System.setProperty("Cookie", cookiePBX);
        if (appSettings.getTokenWebApi().equals(""))
            Log.d(LOG_TAG, "NO token");
        else {
            System.setProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }
        conn.connect();
        HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        StringBuilder result = new StringBuilder();
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode);
        if (requestResult.httpResponseCode == HttpURLConnection.HTTP_OK) {

            // How to get charset from the Content-Type header next line
            final String contentType = conn.getContentType();
            String charset = null;
            if (contentType != null) {
                final Matcher m = CHARSET_PATTERN.matcher(contentType);
                if (m.matches()) {
                    charset = m.group(1);
                }
            }
            if (charset == null || charset.isEmpty()) {
                charset = DEFAULT_CHARSET;
            }
            final Reader inputStream = new InputStreamReader(conn.getInputStream(), charset);
            final BufferedReader reader = new BufferedReader(inputStream);
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            requestResult.setInputData(result.toString());
            jsonArray = new JSONArray(result.toString());
        }

        conn.disconnect();
        return jsonArray;
    }

    /**
     * Same steps again for the domain-wide contact lists.
     */
    public JSONArray makeGetOverallContactsRequest() throws IOException, JSONException {
        JSONArray jsonArray = null;
        appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        userID = appSettings.getUserID();
        cookiePBX = appSettings.getCookie();
        if (host.equals("")) host = appSettings.getHostWebApi();
        URL url = new URL(host + "/domain/contacts");

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        conn.setRequestProperty("Cookie", cookiePBX);
        System.setProperty("Cookie", cookiePBX);
        if (appSettings.getTokenWebApi().equals(""))
            Log.d(LOG_TAG, "NO token");
        else {
            System.setProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
            conn.setRequestProperty("Authorization", "Bearer " + appSettings.getTokenWebApi());
        }
        conn.connect();
        HttpRequestResult requestResult = new HttpRequestResult(conn.getResponseCode());
        StringBuilder result = new StringBuilder();
        Log.d(LOG_TAG, "Code -> " + requestResult.httpResponseCode);
        if (requestResult.httpResponseCode == HttpURLConnection.HTTP_OK) {

            // How to get charset from the Content-Type header next line
            final String contentType = conn.getContentType();
            String charset = null;
            if (contentType != null) {
                final Matcher m = CHARSET_PATTERN.matcher(contentType);
                if (m.matches()) {
                    charset = m.group(1);
                }
            }
            if (charset == null || charset.isEmpty()) {
                charset = DEFAULT_CHARSET;
            }
            final Reader inputStream = new InputStreamReader(conn.getInputStream(), charset);
            final BufferedReader reader = new BufferedReader(inputStream);
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            requestResult.setInputData(result.toString());
            jsonArray = new JSONArray(result.toString());
        }

        conn.disconnect();
        return jsonArray;
    }


    /**
     * Expects an array of groups, each with id, name and a "contacts" array whose numbers are
     * objects; appends to result without saving.
     */
    private void parceAllContacts(JSONArray jsonArray) {
        String mySipUri = "sip:" + appSettings.getSipUri();
        ContactsComplex contactsComplex = new ContactsComplex();
        String domain = appSettings.getSipUriDomen();
        // A null array from a non-200 response leaves all state unchanged.
        if (jsonArray == null) return;
        groupCards = new RealmList<>();
        contactRecords = new RealmList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject groop = jsonArray.getJSONObject(i);
                GroupCard groupCard = new GroupCard();
                String groupID = groop.getString("id");
                groupCard.setId(groop.getString("id"));
                groupCard.setName(groop.getString("name"));
                groupCard.setType("ATC");

                members = new ArrayList<>();

                // Unlike parceContacts, no pin is read and the signed-in user is not excluded.
                JSONArray jsonUsers = groop.getJSONArray("contacts");
                for (int j = 0; j < jsonUsers.length(); j++) {

                    JSONObject user = jsonUsers.getJSONObject(j);
                    String userID = user.getString("id");
                    String userName = user.getString("name");
                    phones = new ArrayList<Pair<String, String>>();
                    JSONArray numbers = user.getJSONArray("numbers");

                    for (int k = 0; k < numbers.length(); k++) {
                        JSONObject jNuber = numbers.getJSONObject(k);
                        String number = jNuber.getString("number");
                        String numberType = jNuber.getString("numberType");
                        // Only "ip" numbers become "voice video"; every other type is filed as a
                        // cell number.
                        if (numberType.equals("ip")) numberType = "voice video";
                        else numberType = "voice cell";
                        phones.add(new Pair<>(number, numberType));
                    }

                    members.add(userID);

                    // A contact already seen in an earlier response keeps its first record; only
                    // group membership is added.
                    if (usersID.containsKey(userID)) {
                        Log.d(LOG_TAG, "skip");
                    } else {
                        Log.d(LOG_TAG, "add");
                        // No impp is set here, so these records are not matched by a SIP address.
                        ContactRecord contactRecord = new ContactRecord();
                        contactRecord.setName(userName);
                        contactRecord.setUuid(userID);
                        contactRecord.addPhones(phones);
                        contactRecord.setContactType(Constants.atsContactsType);
                        contactRecord.setRandomAvatarColor();
                        contactRecords.add(contactRecord);

                        usersID.put(userID, contactRecord.getName());
                    }
                }

                groupCard.addUuids(members);
                groupCards.add(groupCard);
            }
            contactsComplex.setGroupCardOlds(groupCards);

            if (result.contactRecords == null)
                result.contactRecords = new RealmList<>();

            if (result.groupCards == null)
                result.groupCards = new RealmList<>();

            // Saved later, when parceContacts runs in onPostExecute.
            result.groupCards.addAll(groupCards);
            result.contactRecords.addAll(contactRecords);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
