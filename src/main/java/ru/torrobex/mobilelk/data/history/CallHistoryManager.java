package ru.torrobex.mobilelk.data.history;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.UUID;

import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.data.Contacts.ContactRecord;
import ru.torrobex.mobilelk.data.Contacts.PhoneRecord;
import ru.torrobex.mobilelk.data.Contacts.PhoneStandart;
import ru.torrobex.mobilelk.data.Migration;
import ru.torrobex.mobilelk.data.ParsePhone;

/**
 * Stores one call in the history. Used by EngineService at call end (serverCallID "0") and by the
 * web API sync for server records, on whichever thread calls it.
 */
public class CallHistoryManager {

    /**
     * Writes a new record with a fresh historyUid in its own transaction. The number is stored in
     * the form phone records use, and the record is linked to the contact owning that number, as
     * DbController.refactorCallHistoryRecords does; without one the number is the name.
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

        Realm realm = getDefaultRealm();
        try {
            PhoneRecord phoneRecord = realm.where(PhoneRecord.class)
                    .equalTo("phoneNumber", callHistoryRecord.getPhone())
                    .findFirst();
            ContactRecord contactRecord = phoneRecord == null ? null : realm.where(ContactRecord.class)
                    .equalTo("uuid", phoneRecord.getHostUid())
                    .findFirst();
            if (contactRecord != null) {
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

            realm.beginTransaction();
            realm.copyToRealm(callHistoryRecord);
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * The phoneNumber form of PhoneRecord: scheme, display name and domain are cut (ParsePhone),
     * dashes and spaces dropped and an 11-digit 8... number made +7... (as ContactRecord.addPhone).
     * "sip:101@pbx" gives "101", "8 900 123-45-67" gives "+79001234567".
     */
    public static String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        String number = ParsePhone.parsePhone(phone).getPhoneNumber();
        return PhoneStandart.makePhoneToStandart(number.replaceAll("-", "").replaceAll(" ", ""));
    }

    /**
     * Same configuration as DbController: current default file name, schema version 1, Migration.
     */
    private Realm getDefaultRealm() {
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .name(Realm.getDefaultConfiguration().getRealmFileName())
                .schemaVersion(1)
                .migration(new Migration())
                .build();
        Realm.setDefaultConfiguration(realmConfig);
        return Realm.getDefaultInstance();
    }
}
