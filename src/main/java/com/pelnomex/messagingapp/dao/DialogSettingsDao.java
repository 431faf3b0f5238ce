/*
 * Maps DialogSettings objects to rows of a five-column table keyed by a nullable integer, through
 * greenDAO's AbstractDao hooks. bindValues writes an entity into an insert or update statement.
 * readEntity and readKey turn a cursor row back into an entity or its key. updateKeyAfterInsert
 * copies the row id that SQLite assigns back onto the entity. All of them share one column order:
 * property ordinal n is bound at statement index n + 1 and read at cursor column offset + n.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelnomex.messagingapp.model.config.DialogSettings;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DIALOG_SETTINGS": the app config's dialog settings, one row under key 1.
 */
public class DialogSettingsDao extends AbstractDao<DialogSettings, Long> {

    public static final String TABLENAME = "DIALOG_SETTINGS";

    /**
     * Properties of entity DialogSettings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key is a Long rather than a long, so an unsaved entity can have no key and take one
         * from SQLite on insert.
         */
        public final static Property Key = new Property(0, Long.class, "key", true, "KEY");
        public final static Property ShowWSInactivityAlert = new Property(1, boolean.class, "showWSInactivityAlert", false, "SHOW_WSINACTIVITY_ALERT");
        public final static Property ShowWSFocousoutAlert = new Property(2, boolean.class, "showWSFocousoutAlert", false, "SHOW_WSFOCOUSOUT_ALERT");
        public final static Property MultipleDeviceAccessPermission = new Property(3, boolean.class, "multipleDeviceAccessPermission", false, "MULTIPLE_DEVICE_ACCESS_PERMISSION");
        public final static Property WsInactivityTimeInterval = new Property(4, String.class, "wsInactivityTimeInterval", false, "WS_INACTIVITY_TIME_INTERVAL");
    }


    public DialogSettingsDao(DaoConfig config) {
        super(config);
    }

    public DialogSettingsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // KEY is declared INTEGER PRIMARY KEY, which in SQLite makes it an alias of the row id.
        // The three flags are NOT NULL integers that hold 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "\"DIALOG_SETTINGS\" (" +
                "\"KEY\" INTEGER PRIMARY KEY ," + // 0: key
                "\"SHOW_WSINACTIVITY_ALERT\" INTEGER NOT NULL ," + // 1: showWSInactivityAlert
                "\"SHOW_WSFOCOUSOUT_ALERT\" INTEGER NOT NULL ," + // 2: showWSFocousoutAlert
                "\"MULTIPLE_DEVICE_ACCESS_PERMISSION\" INTEGER NOT NULL ," + // 3: multipleDeviceAccessPermission
                "\"WS_INACTIVITY_TIME_INTERVAL\" TEXT);"); // 4: wsInactivityTimeInterval
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DIALOG_SETTINGS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DialogSettings entity) {
        // Clearing resets all five parameters to NULL first. A null key or interval skipped below
        // is then stored as NULL, not as an earlier entity's value on a reused statement.
        stmt.clearBindings();

        Long key = entity.getKey();
        if (key != null) {
            stmt.bindLong(1, key);
        }
        stmt.bindLong(2, entity.getShowWSInactivityAlert() ? 1L : 0L);
        stmt.bindLong(3, entity.getShowWSFocousoutAlert() ? 1L : 0L);
        stmt.bindLong(4, entity.getMultipleDeviceAccessPermission() ? 1L : 0L);

        String wsInactivityTimeInterval = entity.getWsInactivityTimeInterval();
        if (wsInactivityTimeInterval != null) {
            stmt.bindString(5, wsInactivityTimeInterval);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DialogSettings entity) {
        // The same bindings as for the DatabaseStatement form.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start. A plain query uses offset
        // 0; other offsets read columns placed after another entity's.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DialogSettings readEntity(Cursor cursor, int offset) {
        // Flags are read back as getShort != 0, so the 1 or 0 written by bindValues returns true
        // or false. A NULL interval column gives a null string.
        DialogSettings entity = new DialogSettings( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // key
                cursor.getShort(offset + 1) != 0, // showWSInactivityAlert
                cursor.getShort(offset + 2) != 0, // showWSFocousoutAlert
                cursor.getShort(offset + 3) != 0, // multipleDeviceAccessPermission
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // wsInactivityTimeInterval
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DialogSettings entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShowWSInactivityAlert(cursor.getShort(offset + 1) != 0);
        entity.setShowWSFocousoutAlert(cursor.getShort(offset + 2) != 0);
        entity.setMultipleDeviceAccessPermission(cursor.getShort(offset + 3) != 0);
        entity.setWsInactivityTimeInterval(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(DialogSettings entity, long rowId) {
        // With a null key, SQLite gives the row a new id. For example, the first insert into an
        // empty table gets row id 1, which becomes the entity's key and is returned as the key
        // greenDAO caches under.
        entity.setKey(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DialogSettings entity) {
        if (entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DialogSettings entity) {
        // Unlike getKey, this dereferences entity, so entity must not be null.
        return entity.getKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
