/*
 * Maps AndroidVersion objects to rows of ANDROID_VERSION and back for greenDAO's AbstractDao,
 * which calls every method here. Writes go through bindValues, which fills the statement's
 * parameters in column order. After an insert, updateKeyAfterInsert copies the new row id into the
 * entity. Reads go through readKey and the two readEntity forms, which take columns from a cursor
 * starting at a given offset. DaoMaster creates and drops the table through the static methods.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelnomex.messagingapp.model.config.AndroidVersion;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ANDROID_VERSION": the app config's version record, one row under key 1.
 */
public class AndroidVersionDao extends AbstractDao<AndroidVersion, Long> {

    public static final String TABLENAME = "ANDROID_VERSION";

    /**
     * Properties of entity AndroidVersion.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its column position, the same index the cursor readers
         * add to offset; the true flag marks KEY as the primary key.
         */
        public final static Property Key = new Property(0, Long.class, "key", true, "KEY");
        public final static Property UpdatedBy = new Property(1, String.class, "updatedBy", false, "UPDATED_BY");
        public final static Property VersionName = new Property(2, String.class, "versionName", false, "VERSION_NAME");
        public final static Property UpdatedOn = new Property(3, long.class, "updatedOn", false, "UPDATED_ON");
        public final static Property VersionCode = new Property(4, int.class, "versionCode", false, "VERSION_CODE");
    }


    public AndroidVersionDao(DaoConfig config) {
        super(config);
    }

    public AndroidVersionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With "IF NOT EXISTS " the call does nothing when the table is already there; without it
        // SQLite fails on an existing table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"ANDROID_VERSION\" (" +
                "\"KEY\" INTEGER PRIMARY KEY ," + // 0: key
                "\"UPDATED_BY\" TEXT," + // 1: updatedBy
                "\"VERSION_NAME\" TEXT," + // 2: versionName
                "\"UPDATED_ON\" INTEGER NOT NULL ," + // 3: updatedOn
                "\"VERSION_CODE\" INTEGER NOT NULL );"); // 4: versionCode
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ANDROID_VERSION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AndroidVersion entity) {
        // Prepared statements are reused between entities, so without this a null field below
        // would keep the value bound for the previous entity instead of becoming NULL.
        stmt.clearBindings();

        Long key = entity.getKey();
        if (key != null) {
            // Parameter indexes are one-based, so the column at position n binds at n+1: KEY at
            // position 0 binds at 1. On insert, an unbound key lets SQLite choose one.
            stmt.bindLong(1, key);
        }

        String updatedBy = entity.getUpdatedBy();
        if (updatedBy != null) {
            stmt.bindString(2, updatedBy);
        }

        String versionName = entity.getVersionName();
        if (versionName != null) {
            stmt.bindString(3, versionName);
        }
        // updatedOn and versionCode are primitives, so they are always bound, matching their NOT
        // NULL columns.
        stmt.bindLong(4, entity.getUpdatedOn());
        stmt.bindLong(5, entity.getVersionCode());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AndroidVersion entity) {
        // The same bindings as for the DatabaseStatement form.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor, so the key sits at offset + 0;
        // a NULL key reads back as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public AndroidVersion readEntity(Cursor cursor, int offset) {
        AndroidVersion entity = new AndroidVersion( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // key
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // updatedBy
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // versionName
                cursor.getLong(offset + 3), // updatedOn
                cursor.getInt(offset + 4) // versionCode
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AndroidVersion entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUpdatedBy(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setVersionName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // No null check is needed here because these two columns are NOT NULL and always written.
        entity.setUpdatedOn(cursor.getLong(offset + 3));
        entity.setVersionCode(cursor.getInt(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(AndroidVersion entity, long rowId) {
        // KEY is declared INTEGER PRIMARY KEY, so SQLite makes it the row id and rowId is the key.
        // For example, a first insert with a null key into an empty table gets rowId 1, which the
        // entity then holds.
        entity.setKey(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AndroidVersion entity) {
        // Gives null for a null entity instead of failing.
        if (entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AndroidVersion entity) {
        // greenDAO's save() updates when this is true and inserts otherwise, so an entity with any
        // key set is treated as an existing row.
        return entity.getKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets the base class update existing instances and refresh them in place through the
        // three-argument readEntity.
        return true;
    }

}
