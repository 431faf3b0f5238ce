/*
 * Sets up greenDAO for the eight tables. The constructor registers each DAO class with
 * AbstractDaoMaster, which keeps a DaoConfig per class in daoConfigMap. newSession hands that map
 * to a DaoSession, which gives out the DAO objects. The static create and drop methods run each
 * DAO's own SQL on a given database, and OpenHelper calls the create method when SQLite creates a
 * new database file. A master serves only the Database passed to its constructor.
 */
package com.pelnomex.messagingapp.dao;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs. Both databases, the main one and the per-user
 * one, hold all eight tables.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper as the database version; raising it makes SQLite call the upgrade
     * path on existing files that hold a lower version.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        AppConfigDao.createTable(db, ifNotExists);
        AndroidVersionDao.createTable(db, ifNotExists);
        DialogSettingsDao.createTable(db, ifNotExists);
        UserModelDao.createTable(db, ifNotExists);
        OfflineResourceDao.createTable(db, ifNotExists);
        OfflineVoiceNoteDao.createTable(db, ifNotExists);
        OfflineGroupDao.createTable(db, ifNotExists);
        OfflineTeamDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        AppConfigDao.dropTable(db, ifExists);
        AndroidVersionDao.dropTable(db, ifExists);
        DialogSettingsDao.dropTable(db, ifExists);
        UserModelDao.dropTable(db, ifExists);
        OfflineResourceDao.dropTable(db, ifExists);
        OfflineVoiceNoteDao.dropTable(db, ifExists);
        OfflineGroupDao.dropTable(db, ifExists);
        OfflineTeamDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AppConfigDao.class);
        registerDaoClass(AndroidVersionDao.class);
        registerDaoClass(DialogSettingsDao.class);
        registerDaoClass(UserModelDao.class);
        registerDaoClass(OfflineResourceDao.class);
        registerDaoClass(OfflineVoiceNoteDao.class);
        registerDaoClass(OfflineGroupDao.class);
        registerDaoClass(OfflineTeamDao.class);
    }

    public DaoSession newSession() {
        // With Session scope, loading the same key twice within one session returns the same
        // object instead of a new one.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        // Lets a caller choose another identity scope, for example None to get a fresh object on
        // every load.
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}. Upgrades
     * are left to the subclass.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false is enough because onCreate runs only for a newly created database that has no
            // tables yet.
            createAllTables(db, false);
        }
    }

}
