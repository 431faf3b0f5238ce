/*
 * Maps OfflineTeam objects to a two-column table through the AbstractDao hooks that bind an entity
 * into a statement and rebuild it or its key from a cursor row. The table has a text id as primary
 * key and a nullable name. The key comes from the entity itself, so nothing is written back onto
 * it after an insert.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelnomex.messagingapp.model.offline.OfflineTeam;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "OFFLINE_TEAM" (per-user database): the team an offline resource came from.
 */
public class OfflineTeamDao extends AbstractDao<OfflineTeam, String> {

    public static final String TABLENAME = "OFFLINE_TEAM";

    /**
     * Properties of entity OfflineTeam.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The id is supplied by the entity and the column is NOT NULL, so inserting a team without
         * an id fails in SQLite.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
    }


    public OfflineTeamDao(DaoConfig config) {
        super(config);
    }

    public OfflineTeamDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"OFFLINE_TEAM\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT);"); // 1: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFFLINE_TEAM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OfflineTeam entity) {
        // Clearing first makes a null name that is skipped below stored as NULL, rather than the
        // name of an earlier team bound on the same statement.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OfflineTeam entity) {
        // The same bindings as for the DatabaseStatement form.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start: 0 for a plain query,
        // later for columns placed after another entity's.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public OfflineTeam readEntity(Cursor cursor, int offset) {
        OfflineTeam entity = new OfflineTeam( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // name
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OfflineTeam entity, int offset) {
        // Both fields are overwritten, with null where a column is NULL, so a refresh leaves no
        // stale name.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final String updateKeyAfterInsert(OfflineTeam entity, long rowId) {
        // rowId is ignored because the key is the entity's own text id, which the insert already
        // stored.
        return entity.getId();
    }

    @Override
    public String getKey(OfflineTeam entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OfflineTeam entity) {
        // entity must not be null here, unlike in getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
