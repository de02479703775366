// Stand-in for Realm's io.realm.Realm (the real library needs native Android libraries and a
// build-time bytecode step): an in-memory store of objects per configuration name, kept for the
// life of the process, with only the members the app calls.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, List<RealmObject>> stores = new HashMap<>();
    final List<RealmObject> objects;

    private Realm(List<RealmObject> objects) {
        this.objects = objects;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        return new Realm(stores.computeIfAbsent(configuration.name, n -> new ArrayList<>()));
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            synchronized (objects) {
                objects.add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }
}
