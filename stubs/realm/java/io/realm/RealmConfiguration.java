// Stand-in for the Realm database library (io.realm), written for this app's calls only.
package io.realm;

import java.io.File;
import java.util.Objects;

/**
 * Which store to open (a file in the app's files dir, by name), its schema version and the
 * migration that lifts older stored data to it. Equal settings give equal configurations.
 */
public class RealmConfiguration {
    private final File file;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
        this.file = new File(builder.directory, builder.name);
    }

    public String getRealmFileName() {
        return file.getName();
    }

    File getFile() {
        return file;
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RealmConfiguration))
            return false;
        RealmConfiguration other = (RealmConfiguration) o;
        return file.equals(other.file) && schemaVersion == other.schemaVersion
                && Objects.equals(migration, other.migration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, schemaVersion, migration);
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";
        private long schemaVersion = 0;
        private RealmMigration migration;

        /** Needs Realm.init(Context) first: the store lives in that app's files dir. */
        public Builder() {
            directory = Realm.filesDir();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
