// Stand-in for the Realm database library (io.realm), written for this app's calls only.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An open handle on the store of one configuration (see RealmStore for where and how the data is
 * kept). Every instance of the same file shares the same objects; writes go between
 * beginTransaction and commitTransaction, which saves them to the file.
 */
public class Realm implements Closeable {
    private static volatile File filesDir;
    private static volatile RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean inTransaction;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /**
     * An app start: remembers the app's files dir, installs the plain default configuration
     * ("default.realm", schema version 0) and makes every store be read again from its file.
     */
    public static void init(Context context) {
        filesDir = context.getFilesDir();
        RealmStore.forgetAll();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static File filesDir() {
        if (filesDir == null)
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        return filesDir;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null)
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return new Realm(RealmStore.open(configuration));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(store, type, store.all(type));
    }

    public void beginTransaction() {
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        store.commit();
    }

    /** Closing inside a transaction drops its changes, as the library does. */
    @Override
    public void close() {
        if (inTransaction) {
            inTransaction = false;
            store.cancel();
        }
    }

    /** Stores a copy of the object and returns that copy, now managed. */
    public <E extends RealmObject> E copyToRealm(E object) {
        store.checkInTransaction();
        E copy = RealmStore.copy(object);
        store.add(copy);
        return copy;
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects)
            copies.add(copyToRealm(object));
        return copies;
    }

    /** A detached deep copy: changing it leaves the stored object alone. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        if (object == null)
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        return RealmStore.copy(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects)
            copies.add(copyFromRealm(object));
        return copies;
    }
}
