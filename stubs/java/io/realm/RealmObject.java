// Stand-in for Realm's io.realm.RealmObject: the base class of the objects the Realm stand-in keeps.
package io.realm;

public abstract class RealmObject {
}
