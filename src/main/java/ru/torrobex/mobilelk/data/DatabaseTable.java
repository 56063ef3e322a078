package ru.torrobex.mobilelk.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * A table that creates itself and migrates its schema between database versions.
 */
public interface DatabaseTable {
    /**
     * Creates table to database.
     *
     * @param db - instance of database.
     * */
    public void create(SQLiteDatabase db);

    /**
     * Migrates existing table to the newer database version.
     *
     * @param db        - instance of database to migrate.
     * @param oldVersion - old version of database.
     * @param newVersion - new version of database.
     * */
    public void migrate(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Unlike create and migrate, takes no database instance.
     */
    public void clear();
}
