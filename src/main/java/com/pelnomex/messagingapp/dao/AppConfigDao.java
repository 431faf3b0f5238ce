/*
 * Converts AppConfig objects to rows of APP_CONFIG and back for greenDAO's AbstractDao. bindValues
 * writes an entity's fifteen fields as statement parameters, readKey and readEntity read them from
 * a cursor, and updateKeyAfterInsert stores the assigned row id into the entity. Columns are
 * addressed only by position. The Properties ordinals, the CREATE TABLE column order, the bind
 * indexes (position plus one) and the cursor offsets must therefore all change together. DaoMaster
 * calls createTable and dropTable for every database it sets up.
 */
package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelnomex.messagingapp.model.config.AppConfig;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "APP_CONFIG". There is one row, under key 1. The android version and dialog
 * settings children have tables of their own.
 */
public class AppConfigDao extends AbstractDao<AppConfig, Long> {

    public static final String TABLENAME = "APP_CONFIG";

    /**
     * Properties of entity AppConfig.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position, 0 for Key through 14 for FAQUrl; readers add
         * it to the cursor offset.
         */
        public final static Property Key = new Property(0, Long.class, "key", true, "KEY");
        public final static Property Description = new Property(1, String.class, "description", false, "DESCRIPTION");
        public final static Property OrgType = new Property(2, String.class, "orgType", false, "ORG_TYPE");
        public final static Property FirebaseUrl = new Property(3, String.class, "firebaseUrl", false, "FIREBASE_URL");
        public final static Property CreatedBy = new Property(4, String.class, "createdBy", false, "CREATED_BY");
        public final static Property PrimaryContact = new Property(5, String.class, "primaryContact", false, "PRIMARY_CONTACT");
        public final static Property Name = new Property(6, String.class, "name", false, "NAME");
        public final static Property Industry = new Property(7, String.class, "industry", false, "INDUSTRY");
        public final static Property Id = new Property(8, String.class, "id", false, "ID");
        public final static Property Type = new Property(9, String.class, "type", false, "TYPE");
        public final static Property DomainUrl = new Property(10, String.class, "domainUrl", false, "DOMAIN_URL");
        public final static Property CreatedOn = new Property(11, long.class, "createdOn", false, "CREATED_ON");
        public final static Property Status = new Property(12, int.class, "status", false, "STATUS");
        /**
         * A nullable Boolean kept in an INTEGER column as 1 or 0.
         */
        public final static Property ContentDownload = new Property(13, Boolean.class, "contentDownload", false, "CONTENT_DOWNLOAD");
        public final static Property FAQUrl = new Property(14, String.class, "FAQUrl", false, "FAQURL");
    }


    public AppConfigDao(DaoConfig config) {
        super(config);
    }

    public AppConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only CREATED_ON and STATUS are NOT NULL, matching the two primitive fields;
        // CONTENT_DOWNLOAD allows NULL even though bindValues always binds 1 or 0 there.
        db.execSQL("CREATE TABLE " + constraint + "\"APP_CONFIG\" (" +
                "\"KEY\" INTEGER PRIMARY KEY ," + // 0: key
                "\"DESCRIPTION\" TEXT," + // 1: description
                "\"ORG_TYPE\" TEXT," + // 2: orgType
                "\"FIREBASE_URL\" TEXT," + // 3: firebaseUrl
                "\"CREATED_BY\" TEXT," + // 4: createdBy
                "\"PRIMARY_CONTACT\" TEXT," + // 5: primaryContact
                "\"NAME\" TEXT," + // 6: name
                "\"INDUSTRY\" TEXT," + // 7: industry
                "\"ID\" TEXT," + // 8: id
                "\"TYPE\" TEXT," + // 9: type
                "\"DOMAIN_URL\" TEXT," + // 10: domainUrl
                "\"CREATED_ON\" INTEGER NOT NULL ," + // 11: createdOn
                "\"STATUS\" INTEGER NOT NULL ," + // 12: status
                "\"CONTENT_DOWNLOAD\" INTEGER," + // 13: contentDownload
                "\"FAQURL\" TEXT);"); // 14: FAQUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // IF EXISTS keeps a drop of a missing table from failing; a drop removes the table with
        // all its rows.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_CONFIG\"";
        db.execSQL(sql);
    }

    /**
     * AppConfig has no raw getter for two fields. getDomainUrl() adds the https prefix, which reads
     * back unchanged, and gives "" for a missing domain, which is stored as null.
     * getContentDownload() maps null to false, the value every reader uses anyway.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, AppConfig entity) {
        // Bindings persist on a reused statement, so clearing first is what makes each skipped
        // null field below land as NULL rather than the previous entity's value.
        stmt.clearBindings();

        Long key = entity.getKey();
        if (key != null) {
            // Bind index is position plus one: key at position 0 binds at 1, and FAQUrl at
            // position 14 binds at 15.
            stmt.bindLong(1, key);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(2, description);
        }

        String orgType = entity.getOrgType();
        if (orgType != null) {
            stmt.bindString(3, orgType);
        }

        String firebaseUrl = entity.getFirebaseUrl();
        if (firebaseUrl != null) {
            stmt.bindString(4, firebaseUrl);
        }

        String createdBy = entity.getCreatedBy();
        if (createdBy != null) {
            stmt.bindString(5, createdBy);
        }

        String primaryContact = entity.getPrimaryContact();
        if (primaryContact != null) {
            stmt.bindString(6, primaryContact);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(7, name);
        }

        String industry = entity.getIndustry();
        if (industry != null) {
            stmt.bindString(8, industry);
        }

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(9, id);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(10, type);
        }

        String domainUrl = entity.getDomainUrl();
        // This string is tested for empty, not null, so it relies on getDomainUrl() never
        // returning null; an empty value leaves parameter 11 unbound.
        if (!domainUrl.isEmpty()) {
            stmt.bindString(11, domainUrl);
        }
        // CREATED_ON and STATUS are bound unconditionally because their columns are NOT NULL.
        stmt.bindLong(12, entity.getCreatedOn());
        stmt.bindLong(13, entity.getStatus());
        // true becomes 1 and false becomes 0; the readers turn any non-zero value back into true.
        stmt.bindLong(14, entity.getContentDownload() ? 1L : 0L);

        String FAQUrl = entity.getFAQUrl();
        if (FAQUrl != null) {
            stmt.bindString(15, FAQUrl);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AppConfig entity) {
        // The same bindings as for the DatabaseStatement form.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, at offset, so greenDAO can check its identity scope for an
        // instance already loaded under that key before building a new one.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public AppConfig readEntity(Cursor cursor, int offset) {
        // Column i of this table is read at offset + i. With offset 0, createdOn comes from column
        // 11. If a joined cursor puts five other columns first, offset is 5 and createdOn is read
        // at 16. CONTENT_DOWNLOAD gives null when NULL, true for a stored 1 and false for 0.
        AppConfig entity = new AppConfig( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // key
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // description
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // orgType
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // firebaseUrl
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // createdBy
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // primaryContact
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // name
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // industry
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // id
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // type
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // domainUrl
                cursor.getLong(offset + 11), // createdOn
                cursor.getInt(offset + 12), // status
                cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0 // contentDownload
        );
        // The constructor takes only the first fourteen columns, so FAQUrl at offset + 14 is set
        // after construction; without this line it would stay unset.
        entity.setFAQUrl(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AppConfig entity, int offset) {
        // Overwrites every field of an existing instance, FAQUrl included, with the same mapping
        // as the constructor form, so code holding that object sees the stored values.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDescription(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOrgType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFirebaseUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreatedBy(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPrimaryContact(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIndustry(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // Receives the stored value as written, or null when the column is NULL.
        entity.setDomainUrl(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCreatedOn(cursor.getLong(offset + 11));
        entity.setStatus(cursor.getInt(offset + 12));
        // A NULL column stays null here; the null-to-false mapping happens only in the getter used
        // on write.
        entity.setContentDownload(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setFAQUrl(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
    }

    @Override
    protected final Long updateKeyAfterInsert(AppConfig entity, long rowId) {
        // KEY INTEGER PRIMARY KEY aliases the row id, so rowId is the key the row received. An
        // entity inserted with key 1 gets 1 back; one inserted with a null key gets SQLite's next
        // row id.
        entity.setKey(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AppConfig entity) {
        // Null-safe, unlike hasKey, which expects a non-null entity.
        if (entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AppConfig entity) {
        // save() picks update when this is true and insert when it is false.
        return entity.getKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows updates of existing instances and in-place refresh through the three-argument
        // readEntity.
        return true;
    }

}
