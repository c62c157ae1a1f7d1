// Replacement for Realm (before 2.0): the base of the app's Realm models, which stay unmanaged here.
package io.realm;

public abstract class RealmObject {
}
