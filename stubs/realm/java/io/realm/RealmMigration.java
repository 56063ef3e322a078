// Stand-in for the Realm database library (io.realm), written for this app's calls only.
package io.realm;

/** Called when a stored schema version is lower than the configuration's. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
