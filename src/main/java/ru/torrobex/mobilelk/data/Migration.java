/*
 * Realm schema migration. When migrating from version 0, it adds a String field hostSipUri to
 * CallHistoryRecord and removes its domen field. If hostSipUri already exists, it instead installs
 * a default configuration with the same file name and Constants.realmSchemaVersion.
 */
package ru.torrobex.mobilelk.data;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import ru.torrobex.mobilelk.Constants;

public class Migration implements RealmMigration {

    private long migrationVersion = 0;

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        final RealmSchema realmSchema = realm.getSchema();
        // Steps are keyed off this counter, which starts at the stored version, so any oldVersion
        // other than 0 runs no step.
        migrationVersion = oldVersion;

        choseMigrationStep(realmSchema);
    }

    private void choseMigrationStep(RealmSchema realmSchema) {
        if (migrationVersion == 0)
            firstStep(realmSchema);
    }

    private void firstStep(RealmSchema realmSchema) {
        if (realmSchema.get("CallHistoryRecord").hasField("hostSipUri")) {
            updateConfiguration();
            return;
        }

        final RealmObjectSchema historyShema = realmSchema.get("CallHistoryRecord");
        // Values in domen are not carried over; once domen is removed, existing records have
        // hostSipUri null.
        historyShema
                .addField("hostSipUri", String.class)
                .removeField("domen");

        migrationVersion++;
    }

    private void updateConfiguration() {
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name(Realm.getDefaultConfiguration().getRealmFileName())
                .schemaVersion(Constants.realmSchemaVersion)
                .build();

        Realm.setDefaultConfiguration(config);
        Log.d("RealmMigration", "new configuration");
    }

    /**
     * A constant hash together with instanceof equality makes any two Migration objects equal, so
     * configurations holding different instances can compare equal.
     */
    @Override
    public int hashCode() {
        return 37;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Migration;
    }
}
