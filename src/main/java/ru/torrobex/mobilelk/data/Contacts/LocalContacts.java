/*
 * Loads the device's contacts on a background AsyncTask thread. doInBackground runs loadContacts,
 * which queries the contacts provider in display-name order and, for each contact flagged with a
 * phone number, queries that contact's phone rows. Each number is normalized by PhoneStandart, and
 * its type is turned into a localized label. Only contacts with phones go into contactRecords.
 * With isShowProgress set, copies of the list are published to the OnLoadContacts listener while
 * loading, and onPostExecute hands over the full list. With isSaveProgress set and no
 * cancellation, the provider's contact count, latest update time and the records are stored
 * through AppSettings and DbController.
 */
package ru.torrobex.mobilelk.data.Contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.DbController;

/**
 * Takes no parameters, publishes lists of ContactRecord as progress and returns nothing; the
 * finished result lives in contactRecords and is handed out in onPostExecute.
 */
public class LocalContacts extends AsyncTask<Void, List<ContactRecord>, Void> {
    private ContentResolver contentResolver;
    /**
     * Provider URI and column names kept as fields, so loadContacts can build its projection and
     * read columns by name.
     */
    private Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
    private String _ID = ContactsContract.Contacts._ID;
    private String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    private String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
    private String PHOTO = ContactsContract.Contacts.PHOTO_URI;
    /**
     * Filled only on the loading thread; onPostExecute passes this list itself rather than a copy.
     */
    private List<ContactRecord> contactRecords;
    /**
     * Read only at the end of loadContacts, so setIsSaveProgress still takes effect if it is
     * called before the loop finishes.
     */
    private boolean isSaveProgress = false;
    private boolean isShowProgress = false;
    private OnLoadContacts onLoadContacts;
    private Context context;
    /**
     * Set only in onPostExecute, which AsyncTask skips for a cancelled task, so a cancelled load
     * leaves this false.
     */
    private boolean isFinished = false;
    /**
     * Row count of the whole contacts query, so it includes contacts without phone numbers and can
     * be larger than contactRecords.
     */
    private int contactsCount = 0;

    public LocalContacts(Context context, boolean isSaveProgress, boolean isShowProgress) {
        this.context = context;
        this.isSaveProgress = isSaveProgress;
        this.isShowProgress = isShowProgress;
        this.contactRecords = new ArrayList<>();
        // The resolver comes from the Application instance; context is used only to look up phone
        // type labels.
        this.contentResolver = Application.getInstance().getContentResolver();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs the loader at background priority so it competes less with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        loadContacts();
        return null;
    }

    @Override
    protected void onProgressUpdate(List<ContactRecord>... values) {
        super.onProgressUpdate(values);
        // Published from loadContacts, so it runs on the UI thread. The listener gets a copy taken
        // on the loading thread, which the still growing list leaves alone.
        if (onLoadContacts != null)
            onLoadContacts.loadContacts(values[0]);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Set before the listener runs, so the callback already sees the task as finished.
        isFinished = true;
        if (onLoadContacts != null)
            onLoadContacts.loadContacts(contactRecords);
    }

    public void setIsSaveProgress(boolean isSaveProgress) {
        this.isSaveProgress = isSaveProgress;
    }

    public boolean getIsFinished() {
        return isFinished;
    }

    public void setOnLoadContacts(OnLoadContacts onLoadContacts) {
        this.onLoadContacts = onLoadContacts;
    }

    /**
     * Sorting by last-updated time ascending and moving to the last row gives the newest
     * timestamp: for rows stamped 100, 300 and 200 the result is (3, 300). With no rows the time
     * stays 0.
     */
    public Pair<Integer, Long> getUpdateContactsInfo() {
        long updateTime = 0;
        Cursor cursor = Application.getInstance().getContentResolver().query(CONTENT_URI, null, null, null, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " ASC");
        cursor.moveToLast();
        int count = cursor.getCount();
        if (count > 0) {
            updateTime = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
        }
        if (cursor != null) cursor.close();
        return new Pair<>(count, updateTime);
    }

    public void loadContacts() {
        // Only five columns are fetched, sorted by display name, so the records and every progress
        // batch come out in name order.
        Cursor cursor = contentResolver.query(CONTENT_URI, new String[]{_ID, DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY, HAS_PHONE_NUMBER, PHOTO}, null, null, DISPLAY_NAME + " ASC");
        Cursor cursorPhone = null;
        contactsCount = cursor.getCount();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Cancellation is checked once per contact; breaking out still closes the cursor
                // below and skips saving.
                if (isCancelled()) {
                    Log.d("LocalContacts", "LocalContactsCanceled");
                    break;
                }
                String contactID = cursor.getString(cursor.getColumnIndex(_ID));
                String fn = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                String lookup_key = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER)));
                String photo = cursor.getString(cursor.getColumnIndex(PHOTO));
                ContactRecord itemRecord = new ContactRecord();
                itemRecord.setUuid(contactID);
                itemRecord.setName(fn);
                itemRecord.setBitmapRef(photo);
                itemRecord.setLookupKey(lookup_key);
                // Contacts not flagged with a phone number get no phone query and are not added to
                // contactRecords.
                if (hasPhoneNumber > 0) {
                    cursorPhone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ", new String[]{String.valueOf(contactID)}, null);
                    // Read every phone number
                    if (cursorPhone != null && cursorPhone.moveToFirst()) {
                        do {
                            // Access phone number and type
                            String phoneNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int type = cursorPhone.getInt(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            // Stays empty when context is null, so the number is still added, with
                            // a blank type.
                            String phoneType = "";
                            switch (type) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    if (context != null)
                                        phoneType = context.getResources().getString(R.string.number_type_cell);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    if (context != null)
                                        phoneType = context.getResources().getString(R.string.number_type_home);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    if (context != null)
                                        phoneType = context.getResources().getString(R.string.number_type_work);
                                    break;
                                default:
                                    if (context != null)
                                        phoneType = context.getResources().getString(R.string.number_type_other);
                                    break;
                            }
                            // Numbers and type labels are appended in step, so their indexes
                            // match; MobileContacts pairs them by index.
                            itemRecord.addPhone(PhoneStandart.makePhoneToStandart(phoneNumber));
                            itemRecord.addPhoneType(phoneType);
                        } while (cursorPhone.moveToNext());
                        cursorPhone.close();
                    }
                    itemRecord.setContactType(Constants.mobileContactsType);
                    contactRecords.add(itemRecord);
                    // Only added records count toward the batch size: with 120 phone contacts,
                    // copies of 50 and then 100 records are published, and onPostExecute delivers
                    // all 120. Fewer than 50 contacts with phones publish nothing early.
                    if (isShowProgress && contactRecords.size() % 50 == 0) {
                        publishProgress(new ArrayList<>(contactRecords));
                    }
                    if(cursorPhone != null) cursorPhone.close();
                } else {
                    if(cursorPhone != null)cursorPhone.close();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        // A cancelled load saves nothing, so stored data is not replaced by a partial list.
        if (isSaveProgress && !isCancelled())saveMobileContacts();
    }

    //Get contact photo
    public String fetchContactsImageBitmap(String deviceContactID) {
        Cursor cursor;
        String image_uri = "Null";
        if (deviceContactID != null) {
            Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
            ContentResolver contentResolver = Application.getInstance().getContentResolver();

            String _ID = ContactsContract.Contacts._ID;
            String selection = _ID + " = ?";
            String[] selectionArgs = {deviceContactID};

            cursor = contentResolver.query(CONTENT_URI, null, selection, selectionArgs, null);

            if (cursor.moveToFirst()) {
                do {
                    cursor.getString(cursor.getColumnIndex(_ID));
                    image_uri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

                    if (image_uri != null) {
                        try {
                            MediaStore.Images.Media.getBitmap(Application.getInstance().getContentResolver(), Uri.parse(image_uri));
                        } catch (FileNotFoundException fne_file_exception) {
                            fne_file_exception.getLocalizedMessage();
                        } catch (IOException io_exception) {
                            io_exception.getLocalizedMessage();
                        }
                    }
                } while (cursor.moveToNext());

                if (!cursor.isClosed()) {
                    cursor.close();
                }
                cursor.close();
            }
        }
        return image_uri;
    }

    private void saveMobileContacts() {
        // Count and time are read from the provider rather than from contactRecords, so they cover
        // contacts without phones too; each getUpdateContactsInfo call runs its own query.
        AppSettings appSettings = new AppSettings(Application.getInstance().getApplicationContext());
        appSettings.setContactsCount(getUpdateContactsInfo().first);
        appSettings.setContactsUpdateTime(getUpdateContactsInfo().second);
        DbController controllerDb = new DbController();
        // Only the phone-bearing records loaded above reach DbController.
        controllerDb.saveMobileContacts(contactRecords);
    }

    /**
     * Zero until loadContacts has run its query.
     */
    public int getContactsCount() {
        return contactsCount;
    }
}
