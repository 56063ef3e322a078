// Stand-in for the Realm database library (io.realm), written for this app's calls only.
package io.realm;

/**
 * Base of the app's models. An object returned by a query is the stored one (managed): setters
 * called on it inside a transaction change the stored data, saved at commit.
 */
public abstract class RealmObject {
    /** The store holding this object, or null when unmanaged. Transient: never serialised. */
    transient RealmStore store;

    /** Removes this managed object from its store; needs an open transaction. */
    public void deleteFromRealm() {
        if (store == null)
            throw new IllegalStateException("This object is not managed by Realm, so it cannot be deleted.");
        store.checkInTransaction();
        store.remove(this);
    }
}
