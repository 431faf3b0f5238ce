/*
 * Maps OfflineResource objects to a ten-column table keyed by a text id through the AbstractDao
 * hooks. Property ordinal n is bound at statement index n + 1 and read at cursor column offset +
 * n. Text columns and the admin flag are nullable and bound only when present. The download flag,
 * downloadId, publishOn and deadline are NOT NULL primitives and are always bound. Writing differs
 * from reading in one place: a name equal to the id is not stored, so it comes back as null.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelnomex.messagingapp.model.offline.OfflineResource;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "OFFLINE_RESOURCE" (per-user database): a lesson item downloaded for offline
 * viewing, keyed by its node id. IsDownloadComplete is boolean, so eq(true) matches 1.
 */
public class OfflineResourceDao extends AbstractDao<OfflineResource, String> {

    public static final String TABLENAME = "OFFLINE_RESOURCE";

    /**
     * Properties of entity OfflineResource.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property FileName = new Property(2, String.class, "fileName", false, "FILE_NAME");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property Parent_group_id = new Property(4, String.class, "parent_group_id", false, "PARENT_GROUP_ID");
        /**
         * IsUserAdmin is a Boolean whose column may be NULL, so it has three states (true, false,
         * or null), unlike the primitive download flag.
         */
        public final static Property IsDownloadComplete = new Property(5, boolean.class, "isDownloadComplete", false, "IS_DOWNLOAD_COMPLETE");
        public final static Property DownloadId = new Property(6, long.class, "downloadId", false, "DOWNLOAD_ID");
        public final static Property PublishOn = new Property(7, long.class, "publishOn", false, "PUBLISH_ON");
        public final static Property Deadline = new Property(8, long.class, "deadline", false, "DEADLINE");
        public final static Property IsUserAdmin = new Property(9, Boolean.class, "isUserAdmin", false, "IS_USER_ADMIN");
    }


    public OfflineResourceDao(DaoConfig config) {
        super(config);
    }

    public OfflineResourceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The four NOT NULL integer columns match primitive fields that bindValues always binds,
        // so they never receive NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"OFFLINE_RESOURCE\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"FILE_NAME\" TEXT," + // 2: fileName
                "\"TYPE\" TEXT," + // 3: type
                "\"PARENT_GROUP_ID\" TEXT," + // 4: parent_group_id
                "\"IS_DOWNLOAD_COMPLETE\" INTEGER NOT NULL ," + // 5: isDownloadComplete
                "\"DOWNLOAD_ID\" INTEGER NOT NULL ," + // 6: downloadId
                "\"PUBLISH_ON\" INTEGER NOT NULL ," + // 7: publishOn
                "\"DEADLINE\" INTEGER NOT NULL ," + // 8: deadline
                "\"IS_USER_ADMIN\" INTEGER);"); // 9: isUserAdmin
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFFLINE_RESOURCE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OfflineResource entity) {
        // Clearing first makes every field skipped below NULL, not a value left from an earlier
        // entity on a reused statement.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        // getName() falls back to the id when there is no name: that fallback is not stored.
        String name = entity.getName();
        // Example: an entity with id "n1" and no name reports "n1" from getName; the check sees it
        // equals the id and leaves NAME NULL. A name such as "Unit 3" is bound. A name set to
        // exactly the id is also left NULL.
        if (name != null && !name.equals(entity.getId())) {
            stmt.bindString(2, name);
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(3, fileName);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }

        String parent_group_id = entity.getParent_group_id();
        if (parent_group_id != null) {
            stmt.bindString(5, parent_group_id);
        }
        // The flag goes in as 1 or 0, and the long fields are bound as they are, so a zero
        // downloadId or deadline is stored as 0, not NULL.
        stmt.bindLong(6, entity.getIsDownloadComplete() ? 1L : 0L);
        stmt.bindLong(7, entity.getDownloadId());
        stmt.bindLong(8, entity.getPublishOn());
        stmt.bindLong(9, entity.getDeadline());

        Boolean isUserAdmin = entity.getIsUserAdmin();
        if (isUserAdmin != null) {
            // A null admin flag stays unbound and is stored as NULL; true and false become 1 and
            // 0.
            stmt.bindLong(10, isUserAdmin ? 1L : 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OfflineResource entity) {
        // The same bindings as for the DatabaseStatement form.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public OfflineResource readEntity(Cursor cursor, int offset) {
        // Reading mirrors the binding. NULL text columns give null, the download flag is true for
        // any non-zero value, and a NULL admin column gives a null Boolean rather than false. A
        // NAME left NULL by bindValues reaches the constructor as null.
        OfflineResource entity = new OfflineResource( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // fileName
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // parent_group_id
                cursor.getShort(offset + 5) != 0, // isDownloadComplete
                cursor.getLong(offset + 6), // downloadId
                cursor.getLong(offset + 7), // publishOn
                cursor.getLong(offset + 8), // deadline
                cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0 // isUserAdmin
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OfflineResource entity, int offset) {
        // Every field of the existing instance is overwritten, with null where a column is NULL,
        // so no stale value survives a refresh.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFileName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setParent_group_id(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIsDownloadComplete(cursor.getShort(offset + 5) != 0);
        entity.setDownloadId(cursor.getLong(offset + 6));
        entity.setPublishOn(cursor.getLong(offset + 7));
        entity.setDeadline(cursor.getLong(offset + 8));
        entity.setIsUserAdmin(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
    }

    @Override
    protected final String updateKeyAfterInsert(OfflineResource entity, long rowId) {
        // rowId is ignored because the key is the entity's own text id, which the insert already
        // stored.
        return entity.getId();
    }

    @Override
    public String getKey(OfflineResource entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OfflineResource entity) {
        // entity must not be null here, unlike in getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
