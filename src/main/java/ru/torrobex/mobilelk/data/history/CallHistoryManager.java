package ru.torrobex.mobilelk.data.history;

import io.realm.Realm;

import java.util.UUID;

import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.ParsePhone;

/**
 * Stores one call in the history. Used by EngineService at call end (serverCallID "0") and by the
 * web API sync for server records, on whichever thread calls it.
 */
public class CallHistoryManager {

    /**
     * Writes a new record with a fresh historyUid in its own transaction. The number is stored in
     * the form phone records use, and DbController.refactorCallHistoryRecords links it to the
     * contact owning that number; without one the number is the name.
     */
    public void saveCallHistory(String recordCallType, String serverCallID, String phone, int callType,
                                long startTime, long duration, String hostSipUri) {
        CallHistoryRecord callHistoryRecord = new CallHistoryRecord();
        callHistoryRecord.setHistoryUid(UUID.randomUUID().toString());
        callHistoryRecord.setRecordCallType(recordCallType);
        callHistoryRecord.setServerCallID(serverCallID);
        callHistoryRecord.setPhone(normalizePhone(phone));
        callHistoryRecord.setCallType(callType);
        callHistoryRecord.setStartTime(startTime);
        callHistoryRecord.setDuration(duration);
        callHistoryRecord.setHostSipUri(hostSipUri);

        DbController dbController = new DbController();
        Realm realm = dbController.getDefaultRealm();
        try {
            realm.beginTransaction();
            realm.copyToRealm(callHistoryRecord);
            dbController.refactorCallHistoryRecords(realm);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * The phoneNumber form of PhoneRecord: ParsePhone cuts the number out of a SIP/tel URI or a
     * display-name form, and ContactRecord.addPhone normalises it as it does a contact's phones.
     * "sip:101@pbx" gives "101", "8 900 123-45-67" gives "+79001234567".
     */
    public static String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        ContactRecord contactRecord = new ContactRecord();
        contactRecord.addPhone(ParsePhone.parsePhone(phone).getPhoneNumber());
        return contactRecord.getPhones().get(0);
    }
}
