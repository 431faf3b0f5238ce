package com.pelnomex.messagingapp.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelnomex.messagingapp.model.login.UserModel;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "USER_MODEL": the logged-in user, keyed by user id. rollNo, registrationStatus,
 * lastMsgAt, msgSeenAt and ownBranches are not stored. UserModel has no raw getter for the avatar,
 * so a missing one is stored as getProfileAvatar()'s "svg-1", which reads back the same.
 */
public class UserModelDao extends AbstractDao<UserModel, String> {

    public static final String TABLENAME = "USER_MODEL";

    /**
     * Properties of entity UserModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Verification = new Property(1, String.class, "verification", false, "VERIFICATION");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property ProfileAvatar = new Property(3, String.class, "profileAvatar", false, "PROFILE_AVATAR");
        public final static Property CreatedBy = new Property(4, String.class, "createdBy", false, "CREATED_BY");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property Password = new Property(6, String.class, "password", false, "PASSWORD");
        public final static Property MoNo = new Property(7, String.class, "moNo", false, "MO_NO");
        public final static Property UpdatedBy = new Property(8, String.class, "updatedBy", false, "UPDATED_BY");
        public final static Property OrgId = new Property(9, String.class, "orgId", false, "ORG_ID");
        public final static Property FirebaseAuthToken = new Property(10, String.class, "firebaseAuthToken", false, "FIREBASE_AUTH_TOKEN");
        public final static Property FirebaseAuthTokenOld = new Property(11, String.class, "firebaseAuthTokenOld", false, "FIREBASE_AUTH_TOKEN_OLD");
        public final static Property Company = new Property(12, String.class, "company", false, "COMPANY");
        public final static Property Email = new Property(13, String.class, "email", false, "EMAIL");
        public final static Property Industry = new Property(14, String.class, "industry", false, "INDUSTRY");
        public final static Property TimeZone = new Property(15, String.class, "timeZone", false, "TIME_ZONE");
        public final static Property CreatedOn = new Property(16, long.class, "createdOn", false, "CREATED_ON");
        public final static Property UpdatedOn = new Property(17, long.class, "updatedOn", false, "UPDATED_ON");
        public final static Property TimeZoneOffset = new Property(18, Long.class, "timeZoneOffset", false, "TIME_ZONE_OFFSET");
        public final static Property Status = new Property(19, int.class, "status", false, "STATUS");
        public final static Property AccessLevel = new Property(20, int.class, "accessLevel", false, "ACCESS_LEVEL");
        public final static Property PresenceId = new Property(21, String.class, "presenceId", false, "PRESENCE_ID");
        public final static Property IsAdmin = new Property(22, boolean.class, "isAdmin", false, "IS_ADMIN");
        public final static Property UnseenMsgs = new Property(23, int.class, "unseenMsgs", false, "UNSEEN_MSGS");
    }


    public UserModelDao(DaoConfig config) {
        super(config);
    }

    public UserModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER_MODEL\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"VERIFICATION\" TEXT," + // 1: verification
                "\"TYPE\" TEXT," + // 2: type
                "\"PROFILE_AVATAR\" TEXT," + // 3: profileAvatar
                "\"CREATED_BY\" TEXT," + // 4: createdBy
                "\"NAME\" TEXT," + // 5: name
                "\"PASSWORD\" TEXT," + // 6: password
                "\"MO_NO\" TEXT," + // 7: moNo
                "\"UPDATED_BY\" TEXT," + // 8: updatedBy
                "\"ORG_ID\" TEXT," + // 9: orgId
                "\"FIREBASE_AUTH_TOKEN\" TEXT," + // 10: firebaseAuthToken
                "\"FIREBASE_AUTH_TOKEN_OLD\" TEXT," + // 11: firebaseAuthTokenOld
                "\"COMPANY\" TEXT," + // 12: company
                "\"EMAIL\" TEXT," + // 13: email
                "\"INDUSTRY\" TEXT," + // 14: industry
                "\"TIME_ZONE\" TEXT," + // 15: timeZone
                "\"CREATED_ON\" INTEGER NOT NULL ," + // 16: createdOn
                "\"UPDATED_ON\" INTEGER NOT NULL ," + // 17: updatedOn
                "\"TIME_ZONE_OFFSET\" INTEGER," + // 18: timeZoneOffset
                "\"STATUS\" INTEGER NOT NULL ," + // 19: status
                "\"ACCESS_LEVEL\" INTEGER NOT NULL ," + // 20: accessLevel
                "\"PRESENCE_ID\" TEXT," + // 21: presenceId
                "\"IS_ADMIN\" INTEGER NOT NULL ," + // 22: isAdmin
                "\"UNSEEN_MSGS\" INTEGER NOT NULL );"); // 23: unseenMsgs
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserModel entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String verification = entity.getVerification();
        if (verification != null) {
            stmt.bindString(2, verification);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        String profileAvatar = entity.getProfileAvatar();
        if (profileAvatar != null) {
            stmt.bindString(4, profileAvatar);
        }

        String createdBy = entity.getCreatedBy();
        if (createdBy != null) {
            stmt.bindString(5, createdBy);
        }

        // getName() falls back to the login id: only a real name is stored, so that a user
        // without one reads back as new (isNewUser()).
        if (entity.haveName()) {
            stmt.bindString(6, entity.getName());
        }

        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(7, password);
        }

        String moNo = entity.getMoNo();
        if (moNo != null) {
            stmt.bindString(8, moNo);
        }

        String updatedBy = entity.getUpdatedBy();
        if (updatedBy != null) {
            stmt.bindString(9, updatedBy);
        }

        String orgId = entity.getOrgId();
        if (orgId != null) {
            stmt.bindString(10, orgId);
        }

        String firebaseAuthToken = entity.getFirebaseAuthToken();
        if (firebaseAuthToken != null) {
            stmt.bindString(11, firebaseAuthToken);
        }

        String firebaseAuthTokenOld = entity.getFirebaseAuthTokenOld();
        if (firebaseAuthTokenOld != null) {
            stmt.bindString(12, firebaseAuthTokenOld);
        }

        String company = entity.getCompany();
        if (company != null) {
            stmt.bindString(13, company);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(14, email);
        }

        String industry = entity.getIndustry();
        if (industry != null) {
            stmt.bindString(15, industry);
        }

        String timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindString(16, timeZone);
        }
        stmt.bindLong(17, entity.getCreatedOn());
        stmt.bindLong(18, entity.getUpdatedOn());
        stmt.bindLong(19, entity.getTimeZoneOffset());
        stmt.bindLong(20, entity.getStatus());
        stmt.bindLong(21, entity.getAccessLevel());

        String presenceId = entity.getPresenceId();
        if (presenceId != null) {
            stmt.bindString(22, presenceId);
        }
        stmt.bindLong(23, entity.getIsAdmin() ? 1L : 0L);
        stmt.bindLong(24, entity.getUnseenMsgs());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserModel entity) {
        // The same bindings as for the DatabaseStatement form.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public UserModel readEntity(Cursor cursor, int offset) {
        UserModel entity = new UserModel( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // verification
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // profileAvatar
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // createdBy
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // password
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // moNo
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // updatedBy
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // orgId
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // firebaseAuthToken
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // firebaseAuthTokenOld
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // company
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // email
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // industry
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // timeZone
                cursor.getLong(offset + 16), // createdOn
                cursor.getLong(offset + 17), // updatedOn
                cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18), // timeZoneOffset
                cursor.getInt(offset + 19), // status
                cursor.getInt(offset + 20), // accessLevel
                cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // presenceId
                cursor.getShort(offset + 22) != 0, // isAdmin
                cursor.getInt(offset + 23) // unseenMsgs
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserModel entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setVerification(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setProfileAvatar(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreatedBy(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPassword(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMoNo(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUpdatedBy(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setOrgId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFirebaseAuthToken(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFirebaseAuthTokenOld(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setCompany(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setEmail(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setIndustry(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setTimeZone(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setCreatedOn(cursor.getLong(offset + 16));
        entity.setUpdatedOn(cursor.getLong(offset + 17));
        entity.setTimeZoneOffset(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
        entity.setStatus(cursor.getInt(offset + 19));
        entity.setAccessLevel(cursor.getInt(offset + 20));
        entity.setPresenceId(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setIsAdmin(cursor.getShort(offset + 22) != 0);
        entity.setUnseenMsgs(cursor.getInt(offset + 23));
    }

    @Override
    protected final String updateKeyAfterInsert(UserModel entity, long rowId) {
        return entity.getId();
    }

    @Override
    public String getKey(UserModel entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UserModel entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
