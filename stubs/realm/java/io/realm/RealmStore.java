// Stand-in for the Realm database library (io.realm), written for this app's calls only.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The data of one realm file, shared by every Realm instance and thread that opens it. The objects
 * live in memory; a commit writes them all to the file as JSON (Gson, fields by reflection):
 * {"schemaVersion": n, "schema": {"SimpleClassName": [field, ...]},
 *  "objects": [{"class": "full.ClassName", "fields": {...}}, ...]}.
 * One writer at a time: a transaction holds the store's lock from begin to commit.
 */
final class RealmStore {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Map<File, RealmStore> OPEN = new HashMap<>();

    private final File file;
    private final ReentrantLock transactionLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> objects = new LinkedHashMap<>();
    private JsonObject schema = new JsonObject();
    private long schemaVersion;

    private RealmStore(File file) {
        this.file = file;
    }

    /** Drops every store from memory, so the next open reads its file again (an app start). */
    static synchronized void forgetAll() {
        OPEN.clear();
    }

    /**
     * The store of the configuration's file: loaded from disk, or created at the configuration's
     * schema version; stored data of a lower version goes through the configuration's migration.
     */
    static RealmStore open(RealmConfiguration config) {
        RealmStore store;
        synchronized (RealmStore.class) {
            store = OPEN.get(config.getFile());
            if (store == null) {
                store = new RealmStore(config.getFile());
                if (store.file.exists()) {
                    store.upgrade(store.read(), config);
                } else {
                    store.schemaVersion = config.getSchemaVersion();
                    store.save();
                }
                OPEN.put(store.file, store);
                return store;
            }
        }
        store.transactionLock.lock();
        try {
            if (store.schemaVersion < config.getSchemaVersion())
                store.upgrade(store.toJson(), config);
        } finally {
            store.transactionLock.unlock();
        }
        return store;
    }

    /** Loads the data, migrated first (and saved) when its version is below the configuration's. */
    private void upgrade(JsonObject data, RealmConfiguration config) {
        long oldVersion = data.get("schemaVersion").getAsLong();
        if (oldVersion < config.getSchemaVersion()) {
            if (config.getMigration() != null)
                config.getMigration().migrate(new DynamicRealm(data), oldVersion, config.getSchemaVersion());
            data.addProperty("schemaVersion", config.getSchemaVersion());
            load(data);
            save();
        } else {
            load(data);
        }
    }

    void begin() {
        transactionLock.lock();
    }

    void commit() {
        checkInTransaction();
        try {
            save();
        } finally {
            transactionLock.unlock();
        }
    }

    /** Ends a transaction without saving it: the data goes back to what the file holds. */
    void cancel() {
        checkInTransaction();
        try {
            load(read());
        } finally {
            transactionLock.unlock();
        }
    }

    void checkInTransaction() {
        if (!transactionLock.isHeldByCurrentThread())
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> all(Class<E> type) {
        List<RealmObject> stored = objects.get(type);
        return stored == null ? new ArrayList<>() : new ArrayList<>((List<E>) stored);
    }

    synchronized void add(RealmObject object) {
        object.store = this;
        objects.computeIfAbsent(object.getClass(), k -> new ArrayList<>()).add(object);
    }

    synchronized void remove(RealmObject object) {
        List<RealmObject> stored = objects.get(object.getClass());
        if (stored != null)
            stored.removeIf(o -> o == object);
        object.store = null;
    }

    /** A detached deep copy of a model object. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> E copy(E object) {
        return (E) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
    }

    private synchronized JsonObject toJson() {
        JsonArray list = new JsonArray();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : objects.entrySet()) {
            JsonArray fields = new JsonArray();
            for (Class<?> c = entry.getKey(); c != RealmObject.class; c = c.getSuperclass())
                for (Field field : c.getDeclaredFields())
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic())
                        fields.add(field.getName());
            schema.add(entry.getKey().getSimpleName(), fields);
            for (RealmObject object : entry.getValue()) {
                JsonObject item = new JsonObject();
                item.addProperty("class", entry.getKey().getName());
                item.add("fields", GSON.toJsonTree(object));
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("schemaVersion", schemaVersion);
        data.add("schema", schema.deepCopy());
        data.add("objects", list);
        return data;
    }

    private synchronized void load(JsonObject data) {
        for (List<RealmObject> stored : objects.values())
            for (RealmObject object : stored)
                object.store = null;
        objects.clear();
        schemaVersion = data.get("schemaVersion").getAsLong();
        schema = data.getAsJsonObject("schema");
        for (JsonElement element : data.getAsJsonArray("objects")) {
            JsonObject item = element.getAsJsonObject();
            try {
                Class<?> type = Class.forName(item.get("class").getAsString());
                add((RealmObject) GSON.fromJson(item.get("fields"), type));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Stored class is missing: " + item.get("class"), e);
            }
        }
    }

    private JsonObject read() {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private void save() {
        File temp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            Files.write(temp.toPath(), GSON.toJson(toJson()).getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
