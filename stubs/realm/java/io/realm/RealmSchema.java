// Stand-in for the Realm database library (io.realm), written for this app's calls only.
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** The stored classes of a store, by simple class name (during a migration). */
public class RealmSchema {
    private final JsonObject data;

    RealmSchema(JsonObject data) {
        this.data = data;
    }

    /** The schema of a model class; a class with no stored schema yet starts with no fields. */
    public RealmObjectSchema get(String className) {
        JsonObject classes = data.getAsJsonObject("schema");
        if (!classes.has(className))
            classes.add(className, new JsonArray());
        return new RealmObjectSchema(data, className);
    }
}
