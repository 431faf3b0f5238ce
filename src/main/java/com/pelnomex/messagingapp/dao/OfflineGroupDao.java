/*
 * Maps OfflineGroup objects to a three-column table keyed by a text id, through the AbstractDao
 * hooks. bindValues fills a statement from an entity, readKey and readEntity build the key or the
 * entity from a cursor row, and getKey and hasKey expose the id. Every column is text and every
 * field may be null, so each is bound only when present and read back as null when the column is
 * NULL.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelnomex.messagingapp.model.offline.OfflineGroup;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "OFFLINE_GROUP" (per-user database): the group an offline resource came from.
 */
public class OfflineGroupDao extends AbstractDao<OfflineGroup, String> {

    public static final String TABLENAME = "OFFLINE_GROUP";

    /**
     * Properties of entity OfflineGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The id is the primary key and comes from the entity; SQLite does not generate it. The
         * column is NOT NULL, so inserting a group without an id fails in SQLite.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Parent = new Property(2, String.class, "parent", false, "PARENT");
    }


    public OfflineGroupDao(DaoConfig config) {
        super(config);
    }

    public OfflineGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"OFFLINE_GROUP\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"PARENT\" TEXT);"); // 2: parent
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFFLINE_GROUP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OfflineGroup entity) {
        // Clearing first makes any field skipped below NULL, rather than a value left over from an
        // earlier bind on the same statement.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String parent = entity.getParent();
        if (parent != null) {
            stmt.bindString(3, parent);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OfflineGroup entity) {
        // The same bindings as for the DatabaseStatement form.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public OfflineGroup readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order: id, name, parent, read from offset onward.
        OfflineGroup entity = new OfflineGroup( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // parent
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OfflineGroup entity, int offset) {
        // Every field of the existing instance is overwritten, with null where a column is NULL,
        // so no old value survives a refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setParent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final String updateKeyAfterInsert(OfflineGroup entity, long rowId) {
        // rowId is ignored because the key is the entity's own text id, which the insert already
        // stored. The entity is left unchanged.
        return entity.getId();
    }

    @Override
    public String getKey(OfflineGroup entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OfflineGroup entity) {
        // entity must not be null here, unlike in getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
