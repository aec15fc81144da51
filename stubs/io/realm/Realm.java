// Stand-in for Realm Java, whose native library and bytecode step cannot run under Robolectric: an
// in-memory store that every instance shares, with the members this app and its tests call.
package io.realm;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>((List<E>) STORE.getOrDefault(clazz, new ArrayList<>()));
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        STORE.computeIfAbsent(object.getClass(), key -> new ArrayList<>()).add(object);
        return object;
    }

    public void deleteAll() {
        STORE.clear();
    }

    @Override
    public void close() {
    }
}
