// Stand-in for the Realm database library (io.realm), written for this app's calls only.
package io.realm;

import com.google.gson.JsonObject;

/** The untyped view of a store's data that a RealmMigration works on. */
public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(JsonObject data) {
        this.schema = new RealmSchema(data);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
