// Stand-in for the Realm database library (io.realm), written for this app's calls only.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** The managed objects a query found, in store order (a snapshot taken by findAll). */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmStore store;
    private final Class<E> type;
    private final List<E> items;

    RealmResults(RealmStore store, Class<E> type, List<E> items) {
        this.store = store;
        this.type = type;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** Fills results of findAllAsync when the query's answer arrives. */
    void load(List<E> found) {
        items.addAll(found);
    }

    /** A query over these results only. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(store, type, new ArrayList<>(items));
    }

    /** New results ordered by a field (null first when ascending). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Field field = RealmQuery.field(type, fieldName);
        List<E> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> {
            Comparable x = (Comparable) RealmQuery.value(field, a);
            Object y = RealmQuery.value(field, b);
            int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
            return sortOrder == Sort.ASCENDING ? order : -order;
        });
        return new RealmResults<>(store, type, sorted);
    }

    /** Deletes these objects (any still stored) from the store; needs an open transaction. */
    public boolean deleteAllFromRealm() {
        store.checkInTransaction();
        boolean deleted = false;
        for (E item : items) {
            if (item.store != null) {
                item.store.remove(item);
                deleted = true;
            }
        }
        items.clear();
        return deleted;
    }
}
