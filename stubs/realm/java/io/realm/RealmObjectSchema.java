// Stand-in for the Realm database library (io.realm), written for this app's calls only.
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** The fields of one stored class; changes apply to the stored objects of that class too. */
public class RealmObjectSchema {
    private final JsonObject data;
    private final String className;

    RealmObjectSchema(JsonObject data, String className) {
        this.data = data;
        this.className = className;
    }

    private JsonArray fields() {
        return data.getAsJsonObject("schema").getAsJsonArray(className);
    }

    public boolean hasField(String fieldName) {
        return fields().contains(new JsonPrimitive(fieldName));
    }

    /** Adds the field, null in every stored object of this class. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (!hasField(fieldName))
            fields().add(fieldName);
        for (JsonObject values : storedObjects())
            if (!values.has(fieldName))
                values.add(fieldName, JsonNull.INSTANCE);
        return this;
    }

    /** Drops the field from the schema and from every stored object of this class. */
    public RealmObjectSchema removeField(String fieldName) {
        fields().remove(new JsonPrimitive(fieldName));
        for (JsonObject values : storedObjects())
            values.remove(fieldName);
        return this;
    }

    private Iterable<JsonObject> storedObjects() {
        java.util.List<JsonObject> result = new java.util.ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("objects")) {
            String storedClass = element.getAsJsonObject().get("class").getAsString();
            if (storedClass.equals(className) || storedClass.endsWith("." + className))
                result.add(element.getAsJsonObject().getAsJsonObject("fields"));
        }
        return result;
    }
}
