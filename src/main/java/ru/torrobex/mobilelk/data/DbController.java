/*
 * Keeps the app's Realm store of contacts, their phone records, contact groups and call history,
 * and offers reads and writes in three styles: blocking methods, AsyncTasks that report to a
 * registered listener on the main thread, and cold RxJava Observables that do their work only when
 * subscribed. Contacts and PhoneRecords are linked by the contact uuid stored as hostUid, groups
 * list their member uuids, and history records reach contacts through their phone number. The save
 * methods replace the stored rows for one contact type, restore flags by uuid, and then re-derive
 * the contact data cached on history records through refactorCallHistoryRecords inside the same
 * transaction. Realm instances come from getDefaultRealm and are closed in finally blocks, inside
 * the Rx work, or on dispose.
 */
package ru.torrobex.mobilelk.data;

import android.os.AsyncTask;
import android.util.Pair;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.GroupCard;
import ru.torrobex.mobilelk.data.Contacts.PhoneRecord;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;
import ru.torrobex.mobilelk.data.history.TimeComparator;
import ru.torrobex.mobilelk.helper.Predicate;

public class DbController {

    /**
     * Each kind of background job keeps its listener and its running AsyncTask in a pair of
     * fields; a start method cancels the task held in the field before storing a new one, so only
     * the latest run of that kind reports back.
     */
    private OnFindHistoryHosts onFindHistoryHosts;
    private AsyncTask<Void, Void, Void> updateTrackImppsTask = null;
    private OnLoadContactsByPhone onLoadContactsByPhone;
    private AsyncTask<Void, Void, Void> loadContactsByPhone = null;
    private OnLoadAtsContacts onLoadAtsContacts;
    private AsyncTask<Void, Void, Void> loadAtsContacts = null;
    /**
     * Result list of startLoadAtsContacts; the same list object is cleared and refilled by every
     * run and handed to the listener, so a listener that keeps it sees its contents replaced by
     * the next load.
     */
    private List<Pair<GroupCard, List<ContactRecord>>> atsContactsRecords = new ArrayList<>();
    private AsyncTask<Void, Void, Void> findHistoryHosts = null;
    private AsyncTask<Void, Void, Void> loadCallHistory = null;
    /**
     * Hosts found by startLoadCallHistory, cleared and refilled on each load like
     * atsContactsRecords.
     */
    private List<ContactRecord> phoneHosts = new ArrayList<>();
    private List<CallHistoryRecord> historyRecords = new ArrayList<>();
    private OnLoadCallHistory onLoadCallHistory;
    /**
     * Replaced with a fresh empty record at the start of each call-history load, then with the
     * loaded copy when the record exists.
     */
    private CallHistoryRecord callHistoryRecord;
    private OnDeleteCallHistory onDeleteCallHistory;
    private AsyncTask<Void, Void, Void> deleteCallHistory = null;

    /**
     * Cold: nothing is deleted until subscribed. Because observeOn(mainThread) comes before
     * flatMap, the doOnNext work runs on the main thread; the single emitted class value only
     * triggers it. Contacts and phone records of the given type are removed in one commit.
     */
    public Observable deleteContactsByType(String contactType) {
        return Observable.just(CallHistoryRecord.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(it -> Observable.just(it)
                        .doOnNext(item -> {
                            Realm realm = getDefaultRealm();
                            realm.beginTransaction();
                            realm.where(ContactRecord.class)
                                    .equalTo("contactType", contactType)
                                    .findAll().deleteAllFromRealm();
                            // PhoneRecords are matched by hostType, which savePhoneRecords copies
                            // from the owning contact's contactType.
                            realm.where(PhoneRecord.class)
                                    .equalTo("hostType", contactType)
                                    .findAll().deleteAllFromRealm();
                            realm.commitTransaction();
                            realm.close();
                        })

                );
    }

    /**
     * Builds unmanaged PhoneRecords, one per phone of each contact, pairing phones and phonesTypes
     * by index, so each contact's phonesTypes list must be at least as long as its phones list.
     * Nothing is written to Realm here; callers copy the result in. Example: a contact with phones
     * [p1, p2] and types [t1, t2] yields (parsed p1, t1) and (parsed p2, t2), both with the
     * contact's uuid as hostUid and its contactType as hostType. An empty input or contacts
     * without phones give an empty list.
     */
    public ArrayList<PhoneRecord> savePhoneRecords(List<ContactRecord> contactRecords) {
        ArrayList<PhoneRecord> phoneRecords = new ArrayList<>();

        for (ContactRecord contactRecord : contactRecords) {
            for (int j = 0; j < contactRecord.getPhones().size(); j++) {
                PhoneRecord phoneRecord = new PhoneRecord();

                // Numbers are stored in the form returned by ParsePhone.parsePhone, not as the raw
                // string.
                phoneRecord.setPhone(ParsePhone.parsePhone(contactRecord.getPhones().get(j)));
                phoneRecord.setPhoneType(contactRecord.getPhonesTypes().get(j));
                phoneRecord.setHostUid(contactRecord.getUuid());
                phoneRecord.setHostType(contactRecord.getContactType());

                phoneRecords.add(phoneRecord);
            }
        }
        return phoneRecords;
    }

    /**
     * Replaces all mobile-type contacts and their phone records with the given list, keeps the
     * favorite flag of contacts whose uuid is still present, and refreshes the contact data cached
     * on history records, all in one transaction. Tracking flags are not carried over here, unlike
     * saveAtsContacts.
     */
    public void saveMobileContacts(List<ContactRecord> contactRecords) {
        Realm realm = getDefaultRealm();
        try {
            // Both are live results taken before the transaction; the rows are deleted through
            // these same objects below.
            RealmResults<ContactRecord> oldContactRecords = realm.where(ContactRecord.class).equalTo("contactType", Constants.mobileContactsType).findAll();
            RealmResults<PhoneRecord> oldPhoneRecords = realm.where(PhoneRecord.class).equalTo("hostType", Constants.mobileContactsType).findAll();
            // Favorites are picked from the old mobile contacts so the flag can be carried over to
            // the new copies. They are unmanaged copies, so they outlive the delete below.
            List<ContactRecord> favoriteContacts = realm.copyFromRealm(oldContactRecords.where().equalTo("isFavorite", true).findAll());

            realm.beginTransaction();
            oldPhoneRecords.deleteAllFromRealm();
            oldContactRecords.deleteAllFromRealm();

            // The new contacts are copied in before the favorite pass so the uuid lookups below
            // find the new managed objects.
            realm.copyToRealm(contactRecords);

            // Example: old favorites with uuids A and B, new list containing A and C: A becomes
            // favorite again, B has no record to mark, and C keeps whatever flag the incoming
            // object carried.
            for (ContactRecord oldRecord : favoriteContacts) {
                ContactRecord record = realm.where(ContactRecord.class)
                        .equalTo("uuid", oldRecord.getUuid()).findFirst();
                if (record != null)
                    record.setIsFavorite(true);
            }

            // Phone records are derived from the same unmanaged input list, so their hostUid
            // values match the uuids just stored.
            List<PhoneRecord> phoneRecords = savePhoneRecords(contactRecords);
            realm.copyToRealm(phoneRecords);

            // Runs inside the open transaction because it sets fields on managed history records,
            // and it already sees the phone records written just above.
            refactorCallHistoryRecords(realm);

            realm.commitTransaction();
        } finally {
            // Closing in finally releases the instance even when a step throws.
            realm.close();
        }
    }

    /**
     * Replaces every group and every ATS contact. Tracking and favorite flags are restored by
     * uuid. Phone records are rewritten unless the stored set is the same as the new one.
     */
    public void saveAtsContacts(List<GroupCard> groupCards, RealmList<ContactRecord> contactRecords) {
        // Built before the Realm is opened, since this only reads the unmanaged input.
        ArrayList<PhoneRecord> phoneRecords = savePhoneRecords(contactRecords);
        Realm realm = getDefaultRealm();
        try {
            realm.beginTransaction();

            // There is no type filter on groups, so every stored GroupCard is removed.
            RealmResults<GroupCard> oldGroupCards = realm.where(GroupCard.class).findAll();
            oldGroupCards.deleteAllFromRealm();

            List<ContactRecord> trackedContacts = new ArrayList<>();
            List<ContactRecord> favoriteContacts = new ArrayList<>();

            // Flags are collected from all stored contacts, mobile ones included, before the ATS
            // rows are deleted; copyFromRealm keeps them readable after the delete. The restore
            // passes below therefore also re-mark mobile contacts, which were never removed.
            trackedContacts.addAll(realm.copyFromRealm(realm.where(ContactRecord.class).equalTo("isOnlineTrack", true).findAll()));
            favoriteContacts.addAll(realm.copyFromRealm(realm.where(ContactRecord.class).equalTo("isFavorite", true).findAll()));

            RealmResults<ContactRecord> oldContactRecords = realm.where(ContactRecord.class).equalTo("contactType", Constants.atsContactsType).findAll();
            oldContactRecords.deleteAllFromRealm();

            realm.copyToRealm(groupCards);
            // Copied before the flag passes, which then set the flags to true on the new managed
            // objects whatever the incoming objects carried.
            realm.copyToRealm(contactRecords);

            // A flagged contact missing from the new list has no record to take its flag.
            for (ContactRecord contactRecord : trackedContacts) {
                ContactRecord record = realm.where(ContactRecord.class)
                        .equalTo("uuid", contactRecord.getUuid()).findFirst();
                if (record != null)
                    record.setIsOnlineTrack(true);
            }

            for (ContactRecord contactRecord : favoriteContacts) {
                ContactRecord record = realm.where(ContactRecord.class)
                        .equalTo("uuid", contactRecord.getUuid()).findFirst();
                if (record != null)
                    record.setIsFavorite(true);
            }

            // Queried after contacts were rewritten but before phone records change, so it still
            // holds the ATS numbers from the previous save.
            RealmResults<PhoneRecord> oldPhoneRecords = realm.where(PhoneRecord.class).equalTo("hostType", Constants.atsContactsType).findAll();

            // When the stored phone records are exactly the new ones, the phone records and call
            // history are left untouched.
            if (!oldPhoneRecords.containsAll(phoneRecords) || oldPhoneRecords.size() != phoneRecords.size()) {
                // Example: 3 stored records and 3 new ones all contained skip this branch; 3
                // stored and 4 new differ in size, so all are replaced and history is refreshed.
                oldPhoneRecords.deleteAllFromRealm();
                realm.copyToRealm(phoneRecords);
                refactorCallHistoryRecords(realm);
            }
            realm.commitTransaction();
        } finally {
            realm.close();
            // In finally, so vcards are refreshed after the Realm is closed whether or not the
            // save succeeded.
            Application.getInstance().updateVcards();
        }
    }

    public interface OnLoadContactsByPhone {
        void loadContactsByPhone(List<ContactRecord> contactsRecords);
    }

    public void setOnLoadContactsByPhone(OnLoadContactsByPhone onLoadContactsByPhone) {
        this.onLoadContactsByPhone = onLoadContactsByPhone;
    }

    /**
     * cancel(false) lets a running doInBackground finish but replaces onPostExecute with
     * onCancelled, so the listener of a cancelled search is not called. Does nothing when no
     * search is held.
     */
    public void stopLoadContactsByPhone() {
        if (loadContactsByPhone == null)
            return;
        loadContactsByPhone.cancel(false);
        loadContactsByPhone = null;
    }

    /**
     * Substring match on phoneNumber. Each search fills a new list, so the list the listener gets
     * is not changed by later searches.
     */
    public void startLoadContactsByPhone(final String phone) {
        // Cancelling first means only the latest search reports to the listener.
        stopLoadContactsByPhone();
        List<ContactRecord> contactsByPhone = new ArrayList<>();
        loadContactsByPhone = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Realm realm = getDefaultRealm();
                try {
                    RealmResults<PhoneRecord> searchResults = realm.where(PhoneRecord.class)
                            .contains("phoneNumber", phone)
                            .findAll();
                    // One contact is added per matching PhoneRecord, so duplicates are possible.
                    // Example: searching "12" when one contact owns numbers containing "123" and
                    // "912" adds that contact twice. Copies keep the list usable after the Realm
                    // closes.
                    for (PhoneRecord phoneRecord : searchResults) {
                        contactsByPhone.add(realm.copyFromRealm(realm.where(ContactRecord.class).equalTo("uuid", phoneRecord.getHostUid()).findFirst()));
                    }
                } finally {
                    if (realm != null)
                        realm.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the main thread; with no listener set, the result is
                // dropped.
                if (onLoadContactsByPhone != null)
                    onLoadContactsByPhone.loadContactsByPhone(contactsByPhone);
            }
        }.execute();
    }

    /**
     * Synchronous version; it too returns a new list.
     */
    public List<ContactRecord> searchPhoneNuber(String searchNumber) {
        List<ContactRecord> contactsByPhone = new ArrayList<>();
        Realm realm = getDefaultRealm();
        try {
            RealmResults<PhoneRecord> searchResults = realm.where(PhoneRecord.class)
                    .contains("phoneNumber", searchNumber)
                    .findAll();
            // Blocks the caller while it queries; same substring rule and same
            // one-entry-per-matching-number duplicates as startLoadContactsByPhone.
            for (PhoneRecord phoneRecord : searchResults) {
                contactsByPhone.add(realm.copyFromRealm(realm.where(ContactRecord.class).equalTo("uuid", phoneRecord.getHostUid()).findFirst()));
            }
        } finally {
            if (realm != null)
                realm.close();
        }
        return contactsByPhone;
    }

    /**
     * Returns a cold Observable emitting one list of unmanaged copies of every contact whose
     * isOnlineTrack is true. The Realm is opened when this method is called, not on subscribe, and
     * is closed when the subscription is disposed; the query runs in map after
     * observeOn(mainThread), so on the main thread.
     */
    public Observable<List<ContactRecord>> getTrackedContacts() {
        Realm realm = getDefaultRealm();
        return Observable.just(ContactRecord.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(it -> Observable.just(it)
                        .map(contacts -> realm.copyFromRealm(realm.where(ContactRecord.class)
                                .equalTo("isOnlineTrack", true)
                                .findAll())))
                .doOnDispose(() -> realm.close());
    }

    /**
     * Cold: the flag is written only on subscribe, in a transaction of its own, on the main thread
     * since doOnNext follows observeOn. The contact is looked up by uuid before the transaction
     * begins.
     */
    public Observable setContactIsFavorite(String id, boolean isFavorite) {
        return Observable.just(ContactRecord.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(r -> {
                    Realm realm = getDefaultRealm();
                    ContactRecord contactRecord = realm.where(ContactRecord.class)
                            .equalTo("uuid", id)
                            .findFirst();
                    realm.beginTransaction();
                    contactRecord.setIsFavorite(isFavorite);
                    realm.commitTransaction();
                    realm.close();
                });
    }

    /**
     * Same shape as setContactIsFavorite, writing isOnlineTrack instead; the item emitted
     * downstream is the class value, not the contact.
     */
    public Observable setContactIsOnline(String id, boolean isOnlineTrack) {
        return Observable.just(ContactRecord.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(r -> {
                    Realm realm = getDefaultRealm();
                    ContactRecord contactRecord = realm.where(ContactRecord.class)
                            .equalTo("uuid", id)
                            .findFirst();
                    realm.beginTransaction();
                    contactRecord.setIsOnlineTrack(isOnlineTrack);
                    realm.commitTransaction();
                    realm.close();
                });
    }

    public interface OnSetOnlineStatus {
        void onSet();
    }

    /**
     * Sets onlineStatus on the first contact whose impp equals sipUri exactly. The task is not
     * stored in a field, so it cannot be stopped and several may run at once; the callback passed
     * in is called on the main thread after the commit, even when no contact matched.
     */
    public void startSetContactOnlineTrack(String sipUri, int trackStatus, OnSetOnlineStatus onSetOnlineStatus) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Realm realm = getDefaultRealm();
                try {
                    ContactRecord contactRecord = realm.where(ContactRecord.class).equalTo("impp", sipUri).findFirst();
                    // The transaction is opened and committed whether or not a contact was found,
                    // so the no-match case is an empty commit.
                    realm.beginTransaction();
                    if (contactRecord != null) {
                        contactRecord.setOnlineStatus(trackStatus);
                    }
                    realm.commitTransaction();
                } finally {
                    if (realm != null)
                        realm.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (onSetOnlineStatus != null)
                    onSetOnlineStatus.onSet();
            }
        }.execute();
    }

    public interface OnLoadAtsContacts {
        void loadAtsContacts(List<Pair<GroupCard, List<ContactRecord>>> atsContacts);
    }

    public void setOnLoadAtsContacts(OnLoadAtsContacts onLoadAtsContacts) {
        this.onLoadAtsContacts = onLoadAtsContacts;
    }

    public void stopLoadAtsContacts() {
        if (loadAtsContacts == null)
            return;
        loadAtsContacts.cancel(false);
        loadAtsContacts = null;
    }

    /**
     * Groups ATS contacts by the uuids listed in each GroupCard into the shared atsContactsRecords
     * field and hands that list to the listener. A contact listed in two groups appears in both
     * pairs; a contact in no group appears in none. Example: group G with uuids [a, b] and
     * contacts a and c gives one pair (G, [a]).
     */
    public void startLoadAtsContacts() {
        stopLoadAtsContacts();
        loadAtsContacts = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Cleared on the background thread, while a listener from an earlier run may still
                // hold this same list.
                atsContactsRecords.clear();
                Realm realm = getDefaultRealm();
                try {
                    List<GroupCard> groupCards = new ArrayList<>();
                    List<ContactRecord> contactRecords = new ArrayList<>();
                    groupCards.addAll(realm.copyFromRealm(realm.where(GroupCard.class).findAll()));
                    contactRecords.addAll(realm.copyFromRealm(realm
                            .where(ContactRecord.class).equalTo("contactType", Constants.atsContactsType).findAll()));
                    for (GroupCard groupCard : groupCards) {
                        // Checked per group and per contact; the inner break only leaves the
                        // contact loop and the next outer check returns. A cancelled run never
                        // reaches onPostExecute, so a partly filled last group is not reported.
                        if (isCancelled())
                            return null;
                        List<ContactRecord> buffContactRecords = new ArrayList<>();
                        // Matching is a linear scan, so the work grows with the number of groups
                        // times the number of contacts.
                        Predicate<ContactRecord> recordPredicate = contactRecord -> groupCard.getUuids().contains(contactRecord.getUuid());
                        for (ContactRecord contactRecord : contactRecords) {
                            if (isCancelled())
                                break;
                            if (recordPredicate.compare(contactRecord))
                                buffContactRecords.add(contactRecord);
                        }
                        atsContactsRecords.add(new Pair<>(groupCard, buffContactRecords));
                    }
                } finally {
                    if (realm != null)
                        realm.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (onLoadAtsContacts !=null)
                    onLoadAtsContacts.loadAtsContacts(atsContactsRecords);
            }
        }.execute();
    }

    /**
     * Same pattern as getTrackedContacts, filtering on isFavorite.
     */
    public Observable<List<ContactRecord>> getFavoriteContacts() {
        Realm realm = getDefaultRealm();
        return Observable.just(ContactRecord.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(it -> Observable.just(it)
                        .map(type -> realm.copyFromRealm(realm.where(ContactRecord.class)
                                .equalTo("isFavorite", true).findAll())))
                .doOnDispose(() -> realm.close());
    }

    /**
     * Same query as getTrackedContacts: both filter on isOnlineTrack.
     */
    public Observable<List<ContactRecord>> getOnlineContacts() {
        Realm realm = getDefaultRealm();
        return Observable.just(ContactRecord.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(it -> Observable.just(it)
                        .map(type -> realm.copyFromRealm(realm.where(ContactRecord.class)
                                .equalTo("isOnlineTrack", true).findAll())))
                .doOnDispose(() -> realm.close());
    }

    /**
     * historyTime is in days, so 30 days gives 2,592,000,000 ms.
     */
    public Observable deleteOldHistory(long historyTime) {
        // Cold; on subscribe it deletes, in one transaction, every history record whose startTime
        // is earlier than now minus historyTime days, with Constants.millisInDay giving the length
        // of a day.
        return Observable.just(CallHistoryRecord.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(it -> Observable.just(it)
                        .doOnNext(item -> {
                            Realm realm = getDefaultRealm();
                            // The cutoff uses the time of subscription, not the time the
                            // Observable was built.
                            RealmResults<CallHistoryRecord> oldRecords =
                                    realm.where(CallHistoryRecord.class)
                                            .lessThan("startTime", System.currentTimeMillis() - Constants.millisInDay * historyTime).findAll();

                            realm.beginTransaction();
                            // The size check skips the delete for an empty result, but the
                            // transaction is still opened and committed.
                            if (oldRecords.size() > 0)
                                oldRecords.deleteAllFromRealm();
                            realm.commitTransaction();
                            realm.close();
                        })

                );
    }

    /**
     * Cold; on subscribe it removes every history record whose serverCallID is the string "0",
     * compared as text.
     */
    public Observable deleteLocalHistory() {
        return Observable.just(CallHistoryRecord.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(it -> Observable.just(it)
                        .doOnNext(item -> {
                            Realm realm = getDefaultRealm();
                            RealmResults<CallHistoryRecord> localRecords =
                                    realm.where(CallHistoryRecord.class)
                                            .equalTo("serverCallID", "0").findAll();

                            realm.beginTransaction();
                            if (localRecords.size() > 0)
                                localRecords.deleteAllFromRealm();
                            realm.commitTransaction();
                            realm.close();
                        })

                );
    }

    public interface OnFindHistoryHosts {
        void findHistoryHostsSuccess(List<CallHistoryRecord> callHistoryRecords);
    }

    public void setOnFindHistoryHosts(OnFindHistoryHosts onFindHistoryHosts) {
        this.onFindHistoryHosts = onFindHistoryHosts;
    }

    /**
     * Blocking read of the whole history as unmanaged copies sorted by startTime, oldest first;
     * copying before close keeps the list valid after the finally block.
     */
    public List<CallHistoryRecord> getHistoryListAll() {
        Realm realm = getDefaultRealm();
        try {
            RealmResults<CallHistoryRecord> callHistoryRecords = realm
                    .where(CallHistoryRecord.class).findAll()
                    .sort("startTime", Sort.ASCENDING);

            return realm.copyFromRealm(callHistoryRecords);
        } finally {
            realm.close();
        }
    }

    /**
     * Emits one list with every history record whose hostSipUri equals sipUri. The descending sort
     * before filtering does not decide the final order: toSortedList reorders the filtered records
     * with TimeComparator.historyTimeComparator. With no match the list is empty.
     */
    public Observable<List<CallHistoryRecord>> getAllCallHistory(String sipUri) {
        Realm realm = getDefaultRealm();
        return Observable.just(CallHistoryRecord.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(it -> Observable.just(it)
                        .map(type -> realm.copyFromRealm(realm.where(CallHistoryRecord.class)
                                .findAll()
                                .sort("startTime", Sort.DESCENDING)))
                        .flatMap(records -> Observable.fromIterable(records)
                                .filter(r -> r.getHostSipUri().equals(sipUri))))
                .toSortedList(TimeComparator.historyTimeComparator)
                .toObservable()
                .doOnDispose(() -> realm.close());
    }

    /**
     * Emits one list of at most three records for hostUid: the first three after sorting with
     * TimeComparator.historyTimeComparator. Example: five records for the host give the first
     * three in that comparator's order; none gives an empty list.
     */
    public Observable<List<CallHistoryRecord>> getCallHistoryByHost(String hostUid) {
        Realm realm = getDefaultRealm();
        return Observable.just(CallHistoryRecord.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(it -> Observable.just(it)
                        .map(type -> realm.copyFromRealm(realm.where(CallHistoryRecord.class)
                                .equalTo("hostUid", hostUid)
                                .findAll()))
                        .flatMap(records -> Observable.fromIterable(records)
                                .sorted(TimeComparator.historyTimeComparator)
                                .take(3)))
                .toList()
                .toObservable()
                .doOnDispose(() -> realm.close());
    }

    /**
     * Emits an unmanaged copy of the contact with the given uuid; the Realm closes on dispose.
     */
    public Observable<ContactRecord> getContactRecord(String uid) {
        Realm realm = getDefaultRealm();
        return Observable.just(ContactRecord.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(it -> Observable.just(it)
                        .map(r ->
                                realm.copyFromRealm(realm.where(ContactRecord.class)
                                        .equalTo("uuid", uid)
                                        .findFirst())))
                .doOnDispose(() -> realm.close());
    }

    /**
     * Emits one list of every group whose uuid list contains uid, in stored order; empty when the
     * contact is in no group.
     */
    public Observable<List<GroupCard>> getGroupsByContact(String uid) {
        Realm realm = getDefaultRealm();
        return Observable.just(GroupCard.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(it -> Observable.just(it)
                        .map(r -> realm.copyFromRealm(realm.where(GroupCard.class)
                                .findAll()))
                        .flatMap(iterable -> Observable.fromIterable(iterable)
                                .filter(g -> g.getUuids().contains(uid))))
                .toList()
                .toObservable()
                .doOnDispose(() -> realm.close());
    }

    public interface OnLoadCallHistory {
        void loadCallHistorySuccess(CallHistoryRecord callHistoryRecord, List<ContactRecord> hosts, List<CallHistoryRecord> threeCallHistory);
    }

    public void setOnLoadCallHistory(OnLoadCallHistory onLoadCallHistory) {
        this.onLoadCallHistory = onLoadCallHistory;
    }

    public void stopLoadCallHistory() {
        if (loadCallHistory == null)
            return;
        loadCallHistory.cancel(false);
        loadCallHistory = null;
    }

    /**
     * Loads the record with the given historyUid, the contacts owning its number by exact match,
     * unlike the substring search, and up to three records for that number. threeCallHistory is
     * new on every call, but callHistoryRecord and phoneHosts are shared fields. For a historyUid
     * no longer stored the listener is not called.
     */
    public void startLoadCallHistory(final String historyUid) {
        // Only the latest load reports to the listener, since a cancelled run skips onPostExecute.
        stopLoadCallHistory();
        List<CallHistoryRecord> threeCallHistory = new ArrayList<>();
        loadCallHistory = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                callHistoryRecord = new CallHistoryRecord();
                Realm realm = getDefaultRealm();
                try {
                    CallHistoryRecord record = realm.where(CallHistoryRecord.class).equalTo("historyUid", historyUid).findFirst();
                    // A record deleted meanwhile has nothing to show; cancelling skips onPostExecute.
                    if (record == null) {
                        cancel(false);
                        return null;
                    }
                    callHistoryRecord = realm.copyFromRealm(record);

                    // Exact equality on phoneNumber; each matching PhoneRecord adds its owning
                    // contact, so a contact holding the number twice is listed twice.
                    RealmResults<PhoneRecord> searchResults = realm.where(PhoneRecord.class)
                            .equalTo("phoneNumber", callHistoryRecord.getPhone())
                            .findAll();
                    phoneHosts.clear();
                    for (PhoneRecord phoneRecord : searchResults) {
                        phoneHosts.add(realm.copyFromRealm(realm.where(ContactRecord.class).equalTo("uuid", phoneRecord.getHostUid()).findFirst()));
                    }
                    threeCallHistory.clear();
                    // Reuses the open Realm; getThreeHistoryRecords copies each record, so the
                    // list stays usable after close.
                    threeCallHistory.addAll(getThreeHistoryRecords(realm, callHistoryRecord.getPhone()));
                } finally {
                    if (realm != null)
                        realm.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (onLoadCallHistory != null)
                    onLoadCallHistory.loadCallHistorySuccess(
                            callHistoryRecord,
                            phoneHosts,
                            threeCallHistory);
            }
        }.execute();
    }

    /**
     * Walks the matching records from the last index down and copies at most three. Example: five
     * matches at indexes 0 to 4 give copies of 4, 3 and 2; two matches give 1 and 0. The order is
     * that of the unsorted query result. The caller passes an open Realm and remains its owner.
     */
    private List<CallHistoryRecord> getThreeHistoryRecords(Realm realm, String phoneNumber) {
        List<CallHistoryRecord> resultCallHistoryRecord = new ArrayList<>();
        RealmResults<CallHistoryRecord> callHistoryRecords = realm.where(CallHistoryRecord.class)
                .equalTo("phone", phoneNumber)
                .findAll();

        for (int i = callHistoryRecords.size(); i > 0; i--) {
            resultCallHistoryRecord.add(realm.copyFromRealm(callHistoryRecords.get(i - 1)));
            if (resultCallHistoryRecord.size() == 3)
                break;
        }

        return resultCallHistoryRecord;
    }

    public interface OnHistoryRecordUpdate {
        void fileNameUpdate();
    }

    /**
     * Re-derives the contact data cached on every history record from the current phone and
     * contact tables. The first PhoneRecord whose phoneNumber equals the record's phone picks the
     * host; its contact supplies bitmap, name and avatar color, and the phone record supplies
     * hostUid and type. A number with no PhoneRecord gets its own phone as user name, an empty
     * hostUid and the unknown type, while bitmapRef and avatarColor keep their earlier values. The
     * caller must hold an open write transaction on realm.
     */
    public void refactorCallHistoryRecords(Realm realm) {
        RealmResults<CallHistoryRecord> callHistoryRecords = realm.where(CallHistoryRecord.class).findAll();
        for (CallHistoryRecord callHistoryRecord : callHistoryRecords) {
            PhoneRecord phoneRecord = realm.where(PhoneRecord.class)
                    .equalTo("phoneNumber", callHistoryRecord.getPhone())
                    .findFirst();
            if (phoneRecord != null) {
                ContactRecord contactRecord = realm.where(ContactRecord.class)
                        .equalTo("uuid", phoneRecord.getHostUid())
                        .findFirst();

                callHistoryRecord.setBitmapRef(contactRecord.getBitmapRef());
                callHistoryRecord.setUserName(contactRecord.getName());
                callHistoryRecord.setHostUid(phoneRecord.getHostUid());
                callHistoryRecord.setContactType(phoneRecord.getHostType());
                callHistoryRecord.setAvatarColor(contactRecord.getAvatarColor());
            } else {
                callHistoryRecord.setUserName(callHistoryRecord.getPhone());
                callHistoryRecord.setHostUid("");
                callHistoryRecord.setContactType(Constants.unknowContactsType);
            }
        }
    }

    public interface OnDeleteCallHistory {
        void callHistoryDeleteSucces();
    }

    public void setOnDeleteCallHistory(OnDeleteCallHistory onDeleteCallHistory) {
        this.onDeleteCallHistory = onDeleteCallHistory;
    }

    /**
     * Same cancel pattern as the load tasks: a running delete may still finish, but the listener
     * is not called.
     */
    public void stopDeleCallHistory() {
        if (deleteCallHistory == null)
            return;
        deleteCallHistory.cancel(false);
        deleteCallHistory = null;
    }

    /**
     * Deletes the history record with this historyUid and then notifies the listener on the main
     * thread; the listener is called even when nothing matched.
     */
    public void startDeleteCallHistory(final String historyUid) {
        stopDeleCallHistory();
        deleteCallHistory = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Realm realm = getDefaultRealm();
                try {
                    // The lookup happens inside the transaction, so the record found is the one
                    // deleted in the same write.
                    realm.beginTransaction();
                    CallHistoryRecord record =
                            realm.where(CallHistoryRecord.class)
                                    .equalTo("historyUid", historyUid).findFirst();
                    // Already deleted, e.g. by a second tap: nothing left to delete.
                    if (record != null)
                        record.deleteFromRealm();
                    realm.commitTransaction();
                } finally {
                    if (realm != null)
                        realm.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (onDeleteCallHistory != null) {
                    onDeleteCallHistory.callHistoryDeleteSucces();
                }
            }
        }.execute();
    }

    /**
     * Every call rebuilds the configuration with the current default file name, Constants.realmSchemaVersion
     * and Migration, installs it as the default, and opens a new instance. A schema change must
     * raise that version. The caller owns the returned instance and must close it.
     */
    public Realm getDefaultRealm() {
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .name(Realm.getDefaultConfiguration().getRealmFileName())
                .schemaVersion(Constants.realmSchemaVersion)
                .migration(new Migration())
                .build();
        // Installing the built configuration means later Realm.getDefaultInstance calls elsewhere
        // also get this schema version and migration.
        Realm.setDefaultConfiguration(realmConfig);
        return Realm.getDefaultInstance();
    }

}
