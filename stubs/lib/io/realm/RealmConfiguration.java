// Replacement for Realm (before 2.0): the settings of the default Realm.
package io.realm;

import android.content.Context;

public class RealmConfiguration {

    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private boolean deleteRealmIfMigrationNeeded;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("A non-null Context must be provided");
            }
        }

        public Builder deleteRealmIfMigrationNeeded() {
            // Recorded only; there is no Realm file to delete.
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
