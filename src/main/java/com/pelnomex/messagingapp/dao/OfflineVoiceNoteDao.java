/*
 * Maps OfflineVoiceNote objects to a four-column table keyed by a text id through the AbstractDao
 * hooks. bindValues fills a statement, readEntity builds or refreshes an entity from a cursor row,
 * and readKey reads just the id. The page number is a NOT NULL int that is always bound; the
 * parent resource id and url are nullable text. Columns follow the Properties ordinals, but the
 * all-args constructor takes url before parentResId, so its reads do not run in column order.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelnomex.messagingapp.model.offline.OfflineVoiceNote;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "OFFLINE_VOICE_NOTE" (per-user database): a page voice note of an offline
 * resource, found by ParentResId.
 */
public class OfflineVoiceNoteDao extends AbstractDao<OfflineVoiceNote, String> {

    public static final String TABLENAME = "OFFLINE_VOICE_NOTE";

    /**
     * Properties of entity OfflineVoiceNote.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        /**
         * PageNo is a primitive int, so it is always bound and read back as the stored number;
         * page 0 stays 0, not NULL.
         */
        public final static Property PageNo = new Property(1, int.class, "pageNo", false, "PAGE_NO");
        public final static Property ParentResId = new Property(2, String.class, "parentResId", false, "PARENT_RES_ID");
        public final static Property Url = new Property(3, String.class, "url", false, "URL");
    }


    public OfflineVoiceNoteDao(DaoConfig config) {
        super(config);
    }

    public OfflineVoiceNoteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"OFFLINE_VOICE_NOTE\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"PAGE_NO\" INTEGER NOT NULL ," + // 1: pageNo
                "\"PARENT_RES_ID\" TEXT," + // 2: parentResId
                "\"URL\" TEXT);"); // 3: url
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFFLINE_VOICE_NOTE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OfflineVoiceNote entity) {
        // Clearing first makes a skipped parentResId or url NULL, rather than a value left from an
        // earlier bind on the same statement.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
        // The int page number is widened to a long for binding and read back with getInt.
        stmt.bindLong(2, entity.getPageNo());

        String parentResId = entity.getParentResId();
        if (parentResId != null) {
            stmt.bindString(3, parentResId);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(4, url);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OfflineVoiceNote entity) {
        // The same bindings as for the DatabaseStatement form.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public OfflineVoiceNote readEntity(Cursor cursor, int offset) {
        // Arguments go in as id, pageNo, url, parentResId, so column 3 (URL) is read before column
        // 2 (PARENT_RES_ID) to match the parameter order. A change to the constructor's parameters
        // must change these lines too.
        OfflineVoiceNote entity = new OfflineVoiceNote( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.getInt(offset + 1), // pageNo
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // url
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // parentResId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OfflineVoiceNote entity, int offset) {
        // With named setters, the columns are read in plain order, and every field is overwritten,
        // with null for NULL columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPageNo(cursor.getInt(offset + 1));
        entity.setParentResId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final String updateKeyAfterInsert(OfflineVoiceNote entity, long rowId) {
        // rowId is ignored because the key is the entity's own text id, which the insert already
        // stored.
        return entity.getId();
    }

    @Override
    public String getKey(OfflineVoiceNote entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OfflineVoiceNote entity) {
        // entity must not be null here, unlike in getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
