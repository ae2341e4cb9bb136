// Stand-in for Realm 0.83's io.realm.RealmConfiguration: names the store that Realm instances
// share (the app's files directory plus the given name). The store lives in memory for the
// process, so no schema version or migration ever applies to it.
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {

    final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {

        private final File directory;
        private String name = "default.realm";

        public Builder(Context context) {
            directory = context.getFilesDir();
        }

        public Builder name(String name) {
            // Any name is accepted here, null included, while Realm's builder rejects a null or
            // empty name.
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, name).getPath());
        }
    }
}
