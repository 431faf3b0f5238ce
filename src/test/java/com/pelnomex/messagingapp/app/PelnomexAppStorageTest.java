/*
 * Robolectric tests of what PelnomexApp stores for offline use, without the test backend. Setting
 * a config or a user through PelnomexApp must write it to the main database, and setting a user
 * opens a separate database named after that user's id. Each test clears greenDAO's in-memory
 * entity cache with detachAll before reading, so the reads come back from the database rather than
 * from cached objects. Because PelnomexApp keeps this state for the whole process, tearDown clears
 * it after every test.
 */
package com.pelnomex.messagingapp.app;

import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.dao.AndroidVersionDao;
import com.pelnomex.messagingapp.dao.DialogSettingsDao;
import com.pelnomex.messagingapp.dao.OfflineResourceDao;
import com.pelnomex.messagingapp.model.config.AppConfig;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.model.offline.OfflineResource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The offline store as the app reaches it: PelnomexApp's main session and the signed-in user's own
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class PelnomexAppStorageTest {

    @After
    public void tearDown() throws Exception {
        // Without this, the config, user and open sessions from one test would leak into the next
        // one.
        TestSupport.clearProcessState();
    }

    @Test
    public void storedConfigReadsBackWithItsVersionAndDialogSettings() throws Exception {
        // The config carries nested dialogSettings and androidVersion objects, which end up stored
        // as rows of their own.
        PelnomexApp.setAppConfig(PelnomexApp.gson().fromJson("{\"id\":\"org7\",\"primaryContact\":\"email\","
                + "\"domainUrl\":\"org7.example\",\"dialogSettings\":{\"multipleDeviceAccessPermission\":false,"
                + "\"wsInactivityTimeInterval\":\"20\"},\"androidVersion\":{\"versionCode\":40}}", AppConfig.class));
        // Only the stored rows are left to read.
        PelnomexApp.setAppConfig(null);
        // setAppConfig(null) drops the config held in memory, and detachAll empties greenDAO's
        // entity cache, so appConfig() has to load it from the database.
        PelnomexApp.getInstance().getDaoSession().getAppConfigDao().detachAll();

        AppConfig stored = PelnomexApp.appConfig();
        assertEquals("org7", stored.getId());
        assertTrue(stored.isPrimaryContactEmail());
        assertEquals("https://org7.example", PelnomexApp.domainUrl());
        // The version and dialog-settings rows are looked up under key 1.
        assertEquals(40, PelnomexApp.getInstance().getDaoSession().getAndroidVersionDao().queryBuilder()
                .where(AndroidVersionDao.Properties.Key.eq(1)).unique().getVersionCode());
        assertFalse(PelnomexApp.getInstance().getDaoSession().getDialogSettingsDao().queryBuilder()
                .where(DialogSettingsDao.Properties.Key.eq(1)).unique().getMultipleDeviceAccessPermission());
    }

    @Test
    public void userWithoutNameStaysNewAndGetsOwnDatabase() throws Exception {
        // A config is set before the user, with mobile as the primary contact.
        PelnomexApp.setAppConfig(PelnomexApp.gson().fromJson("{\"primaryContact\":\"mobile\"}", AppConfig.class));
        // The JSON has no name, which is what keeps this user new once stored.
        UserModel user = UserModel.fromJson("{\"id\":\"usr7\",\"moNo\":\"9000000007\",\"presenceId\":\"p7\"}");
        PelnomexApp.setUserModel(user);
        // The user's own resource session is reached after setUserModel, and its database file is
        // named after the user's id.
        PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().insertOrReplace(
                new OfflineResource("res1", "Notes", "notes.pdf", "pdf", "grp1", true, 5L, 0L, 0L, false));
        PelnomexApp.getInstance().getDaoSession().getUserModelDao().detachAll();
        PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().detachAll();

        UserModel stored = PelnomexApp.getInstance().getDaoSession().getUserModelDao().load("usr7");
        assertTrue(stored.isNewUser());
        assertEquals("p7", stored.getPresenceId());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("user_offline_resource_db_for_usr7").exists());

        List<OfflineResource> downloaded = PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao()
                .queryBuilder().where(OfflineResourceDao.Properties.IsDownloadComplete.eq(true)).list();
        // The single inserted resource is marked as downloaded, so the query finds exactly one
        // row.
        assertEquals(1, downloaded.size());
        assertEquals("grp1", downloaded.get(0).getParent_group_id());
        // Loading an id that was never stored returns null rather than throwing.
        assertNull(PelnomexApp.getInstance().getDaoSession().getUserModelDao().load("usr8"));
    }
}
