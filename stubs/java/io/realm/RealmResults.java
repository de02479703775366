// Stand-in for Realm's io.realm.RealmResults: the objects a query found, which can be deleted from
// the store.
package io.realm;

import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> implements Iterable<E> {
    private final Realm realm;
    private final List<E> found;

    RealmResults(Realm realm, List<E> found) {
        this.realm = realm;
        this.found = found;
    }

    @Override
    public Iterator<E> iterator() {
        return found.iterator();
    }

    public boolean deleteAllFromRealm() {
        synchronized (realm.objects) {
            return realm.objects.removeAll(found);
        }
    }
}
