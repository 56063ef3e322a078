// Stand-in for the Realm database library (io.realm), written for this app's calls only.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * A filter over the stored objects of one model class, by field name (the model's declared
 * fields, read by reflection). Each condition narrows the candidates at once.
 */
public class RealmQuery<E extends RealmObject> {
    private final RealmStore store;
    private final Class<E> type;
    private final List<E> items;

    RealmQuery(RealmStore store, Class<E> type, List<E> items) {
        this.store = store;
        this.type = type;
        this.items = items;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return keep(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return keep(fieldName, v -> Objects.equals(v, value));
    }

    /** Substring match on a String field. */
    public RealmQuery<E> contains(String fieldName, String value) {
        return keep(fieldName, v -> v != null && ((String) v).contains(value));
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return keep(fieldName, v -> v != null && ((Number) v).longValue() < value);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, type, new ArrayList<>(items));
    }

    /**
     * As the library: the results come back empty and are filled once the query's answer reaches
     * this thread's looper (a thread without a looper cannot query asynchronously).
     */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = new RealmResults<>(store, type, new ArrayList<>());
        List<E> found = new ArrayList<>(items);
        new Handler(Looper.myLooper()).post(() -> results.load(found));
        return results;
    }

    /** The first match, or null when there is none. */
    public E findFirst() {
        return items.isEmpty() ? null : items.get(0);
    }

    private RealmQuery<E> keep(String fieldName, Predicate<Object> test) {
        Field field = field(type, fieldName);
        items.removeIf(item -> !test.test(value(field, item)));
        return this;
    }

    static Field field(Class<?> type, String fieldName) {
        for (Class<?> c = type; c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in class " + type.getSimpleName());
    }

    static Object value(Field field, Object item) {
        try {
            return field.get(item);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
