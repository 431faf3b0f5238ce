/*
 * Supplies greenDAO open helpers for two SQLite databases: a shared one held in a single static
 * instance, and a per-user one that is replaced each time a user helper is requested. Both use the
 * same upgrade path, which logs the version change locally and to Crashlytics and then passes
 * eight DAO classes to NewMigrationHelper.migrate.
 */
package com.pelnomex.messagingapp.utils.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pelnomex.messagingapp.dao.AndroidVersionDao;
import com.pelnomex.messagingapp.dao.AppConfigDao;
import com.pelnomex.messagingapp.dao.DaoMaster;
import com.pelnomex.messagingapp.dao.DialogSettingsDao;
import com.pelnomex.messagingapp.dao.OfflineGroupDao;
import com.pelnomex.messagingapp.dao.OfflineResourceDao;
import com.pelnomex.messagingapp.dao.OfflineTeamDao;
import com.pelnomex.messagingapp.dao.OfflineVoiceNoteDao;
import com.pelnomex.messagingapp.dao.UserModelDao;

public class PelnomexDaoOpenHelper extends DaoMaster.OpenHelper {

    private static PelnomexDaoOpenHelper daoHelper;
    private static PelnomexDaoOpenHelper userDaoHelper;

    public static PelnomexDaoOpenHelper getDaoHelperInstance(Context context) {
        // Built only on the first call and reused afterwards, so the Context given to later calls
        // is ignored.
        if (daoHelper == null)
            daoHelper = new PelnomexDaoOpenHelper(context, "offline_db");

        return daoHelper;
    }

    public static PelnomexDaoOpenHelper getUserDaoHelperInstance(Context context, String userId) {
        // Each call closes the previous user helper before building a new one, even for the same
        // userId, so an earlier returned helper must not be used afterwards.
        if (userDaoHelper != null)
            userDaoHelper.close();
        // For example, userId "42" opens user_offline_resource_db_for_42.
        userDaoHelper = new PelnomexDaoOpenHelper(context, "user_offline_resource_db_for_" + userId);

        return userDaoHelper;
    }

    public PelnomexDaoOpenHelper(Context context, String dbName) {
        super(context, dbName);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.i("onUpgrade - SQLiteDB", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
        Crashlytics.log(Log.DEBUG, "onUpgrade - SQLiteDB", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");

        // Only the DAO classes listed here are passed to the migration helper, so a new entity is
        // not passed unless it is added to this list.
        NewMigrationHelper.migrate(db, AppConfigDao.class, AndroidVersionDao.class, DialogSettingsDao.class, UserModelDao.class,
                OfflineTeamDao.class, OfflineGroupDao.class, OfflineResourceDao.class, OfflineVoiceNoteDao.class);
    }
}
