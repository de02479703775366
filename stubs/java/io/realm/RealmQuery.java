// Stand-in for Realm's io.realm.RealmQuery: selects the stored objects of one class.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * The list is a snapshot, unlike Realm's RealmResults, which update live.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        synchronized (realm.objects) {
            for (RealmObject object : realm.objects) {
                if (object.getClass() == clazz) found.add(clazz.cast(object));
            }
        }
        return new RealmResults<>(realm, found);
    }
}
