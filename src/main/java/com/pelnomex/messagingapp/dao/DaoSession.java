/*
 * Builds one greenDAO session over a database. For each of the eight entity DAO types, it takes
 * that DAO's config from the shared map, clones it, sets up an identity scope of the given type on
 * the clone, builds the DAO over the clone and this session, and registers it under its entity
 * class. Callers reach a DAO through the typed getters or through the base session's lookup by
 * entity class. The order matters: each config is scoped before its DAO is built, and each DAO
 * exists before it is registered.
 */
package com.pelnomex.messagingapp.dao;

import com.pelnomex.messagingapp.model.config.AndroidVersion;
import com.pelnomex.messagingapp.model.config.AppConfig;
import com.pelnomex.messagingapp.model.config.DialogSettings;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.model.offline.OfflineGroup;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.model.offline.OfflineTeam;
import com.pelnomex.messagingapp.model.offline.OfflineVoiceNote;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per entity over one database. Each session has its own copy of the DAO configs,
 * and so its own identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session clones of the shared configs. Each DAO keeps its identity-scope cache in its own
     * clone.
     */
    private final DaoConfig appConfigDaoConfig;
    private final DaoConfig androidVersionDaoConfig;
    private final DaoConfig dialogSettingsDaoConfig;
    private final DaoConfig userModelDaoConfig;
    private final DaoConfig offlineResourceDaoConfig;
    private final DaoConfig offlineVoiceNoteDaoConfig;
    private final DaoConfig offlineGroupDaoConfig;
    private final DaoConfig offlineTeamDaoConfig;

    private final AppConfigDao appConfigDao;
    private final AndroidVersionDao androidVersionDao;
    private final DialogSettingsDao dialogSettingsDao;
    private final UserModelDao userModelDao;
    private final OfflineResourceDao offlineResourceDao;
    private final OfflineVoiceNoteDao offlineVoiceNoteDao;
    private final OfflineGroupDao offlineGroupDao;
    private final OfflineTeamDao offlineTeamDao;

    /**
     * The map must hold an entry for each of the eight DAO classes below. A missing entry makes
     * get return null, and clone then throws NullPointerException. A new entity needs its DAO
     * class in the map and a matching block here.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        appConfigDaoConfig = daoConfigMap.get(AppConfigDao.class).clone();
        // The type picks the cache kind. For example, IdentityScopeType.None leaves the config
        // with no cache, while Session gives this DAO a cache for the life of the session.
        appConfigDaoConfig.initIdentityScope(type);

        androidVersionDaoConfig = daoConfigMap.get(AndroidVersionDao.class).clone();
        androidVersionDaoConfig.initIdentityScope(type);

        dialogSettingsDaoConfig = daoConfigMap.get(DialogSettingsDao.class).clone();
        dialogSettingsDaoConfig.initIdentityScope(type);

        userModelDaoConfig = daoConfigMap.get(UserModelDao.class).clone();
        userModelDaoConfig.initIdentityScope(type);

        offlineResourceDaoConfig = daoConfigMap.get(OfflineResourceDao.class).clone();
        offlineResourceDaoConfig.initIdentityScope(type);

        offlineVoiceNoteDaoConfig = daoConfigMap.get(OfflineVoiceNoteDao.class).clone();
        offlineVoiceNoteDaoConfig.initIdentityScope(type);

        offlineGroupDaoConfig = daoConfigMap.get(OfflineGroupDao.class).clone();
        offlineGroupDaoConfig.initIdentityScope(type);

        offlineTeamDaoConfig = daoConfigMap.get(OfflineTeamDao.class).clone();
        offlineTeamDaoConfig.initIdentityScope(type);

        // Each DAO gets this session as well as its config. These run only after every config
        // above is cloned and scoped.
        appConfigDao = new AppConfigDao(appConfigDaoConfig, this);
        androidVersionDao = new AndroidVersionDao(androidVersionDaoConfig, this);
        dialogSettingsDao = new DialogSettingsDao(dialogSettingsDaoConfig, this);
        userModelDao = new UserModelDao(userModelDaoConfig, this);
        offlineResourceDao = new OfflineResourceDao(offlineResourceDaoConfig, this);
        offlineVoiceNoteDao = new OfflineVoiceNoteDao(offlineVoiceNoteDaoConfig, this);
        offlineGroupDao = new OfflineGroupDao(offlineGroupDaoConfig, this);
        offlineTeamDao = new OfflineTeamDao(offlineTeamDaoConfig, this);

        // Registration maps each entity class to its DAO, so the base session's generic calls,
        // such as insert or load by entity class, find the right DAO.
        registerDao(AppConfig.class, appConfigDao);
        registerDao(AndroidVersion.class, androidVersionDao);
        registerDao(DialogSettings.class, dialogSettingsDao);
        registerDao(UserModel.class, userModelDao);
        registerDao(OfflineResource.class, offlineResourceDao);
        registerDao(OfflineVoiceNote.class, offlineVoiceNoteDao);
        registerDao(OfflineGroup.class, offlineGroupDao);
        registerDao(OfflineTeam.class, offlineTeamDao);
    }

    /**
     * Each getter returns the instance built in the constructor, the same one on every call.
     */
    public AppConfigDao getAppConfigDao() {
        return appConfigDao;
    }

    public AndroidVersionDao getAndroidVersionDao() {
        return androidVersionDao;
    }

    public DialogSettingsDao getDialogSettingsDao() {
        return dialogSettingsDao;
    }

    public UserModelDao getUserModelDao() {
        return userModelDao;
    }

    public OfflineResourceDao getOfflineResourceDao() {
        return offlineResourceDao;
    }

    public OfflineVoiceNoteDao getOfflineVoiceNoteDao() {
        return offlineVoiceNoteDao;
    }

    public OfflineGroupDao getOfflineGroupDao() {
        return offlineGroupDao;
    }

    public OfflineTeamDao getOfflineTeamDao() {
        return offlineTeamDao;
    }

}
