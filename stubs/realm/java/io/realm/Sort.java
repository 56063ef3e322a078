// Stand-in for the Realm database library (io.realm), written for this app's calls only.
package io.realm;

/** Order of RealmResults.sort. */
public enum Sort {
    ASCENDING,
    DESCENDING
}
