package com.pelnomex.messagingapp.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.dao.DaoSession;
import com.pelnomex.messagingapp.dao.OfflineVoiceNoteDao;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.model.offline.OfflineVoiceNote;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.pelnomex.messagingapp.activities.LessonContentTest.openItem;
import static com.pelnomex.messagingapp.activities.LessonContentTest.page;
import static com.pelnomex.messagingapp.activities.LessonContentTest.pageView;
import static com.pelnomex.messagingapp.activities.LessonContentTest.waitForTitle;
import static com.pelnomex.messagingapp.activities.LessonResourcesTest.ASHA;
import static com.pelnomex.messagingapp.activities.LessonResourcesTest.dayOf;
import static com.pelnomex.messagingapp.activities.LessonResourcesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloading lesson items for offline use, the offline library, and viewing and deleting its
 * items, from Home against the backend replacement. Robolectric's DownloadManager only records a
 * request: the tests play the system's part (finishDownload).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineResourcesTest extends BackendTest {

    private HomeActivity home;
    private GroupHomeActivity groupHome;

    @Before
    public void mediaPlaysTwoSeconds() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
    }

    /**
     * Signs in as a member and opens the learning group, whose resource tree shows.
     */
    private void openLearningGroup() throws Exception {
        home = TestSupport.signIn(ASHA, "asha1234");
        TestSupport.waitForGroupCards(home, 1).getChildAt(0).performClick();
        groupHome = TestSupport.nextScreen(GroupHomeActivity.class);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(groupHome, "Year-end review") != null;
            }
        });
    }

    private static DaoSession store() {
        return PelnomexApp.getInstance().getUserResDaoSession();
    }

    private static OfflineResource stored(String nid) {
        return store().getOfflineResourceDao().load(nid);
    }

    private static List<OfflineVoiceNote> voiceNotes(String nid) {
        return store().getOfflineVoiceNoteDao().queryBuilder().where(OfflineVoiceNoteDao.Properties.ParentResId.eq(nid)).list();
    }

    private byte[] served(String path) throws Exception {
        return Files.readAllBytes(new File("stubs/server/files/" + path).toPath());
    }

    private static Menu menu(PelnomexBaseActivity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static void waitForDownloadAction(final LesPlanContentActivity content) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menu(content).findItem(R.id.action_download) != null;
            }
        });
    }

    /**
     * Opens the item of the first day's folder and taps its download action once the page has
     * loaded (a PDF or image with its voice notes).
     */
    private LesPlanContentActivity startDownload(String item) throws Exception {
        final LesPlanContentActivity content = openItem(groupHome, row(groupHome, item) == null ? dayOf(1) : null, item);
        waitForDownloadAction(content);
        final View notes = pageView(content, R.id.rl_voice_note_player);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notes == null || notes.getVisibility() == View.VISIBLE
                        || !"Branch handbook".equals(content.getTitle().toString());
            }
        });
        menu(content).performIdentifierAction(R.id.action_download, 0);
        return content;
    }

    /**
     * Plays DownloadManager: waits for the item's download, writes the served bytes (or none, for a
     * failed download) to the request's destination and sends ACTION_DOWNLOAD_COMPLETE with its id.
     */
    private DownloadManager.Request finishDownload(final String nid, boolean succeeds) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored(nid) != null;
            }
        });
        long id = stored(nid).getDownloadId();
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = ((ShadowDownloadManager) shadowOf(manager)).getRequest(id);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        if (succeeds) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            Files.write(new File(shadowRequest.getDestination().getPath()).toPath(), bytes.toByteArray());
        }
        shadowRequest.setStatus(succeeds ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        if (succeeds) {
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return stored(nid).getIsDownloadComplete();
                }
            });
        }
        return request;
    }

    private void download(String item, String nid) throws Exception {
        LesPlanContentActivity content = startDownload(item);
        finishDownload(nid, true);
        content.onBackPressed();
    }

    private static OfflineResListActivity openLibrary(HomeActivity home) throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_offline_resources);
        return TestSupport.nextScreen(OfflineResListActivity.class);
    }

    private static List<String> listed(OfflineResListActivity library) {
        RecyclerView list = (RecyclerView) library.findViewById(R.id.rv_offline_res_list);
        String[] titles = new String[list.isShown() ? list.getChildCount() : 0];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString();
        }
        return Arrays.asList(titles);
    }

    private static int picto(OfflineResListActivity library, int position) {
        RecyclerView list = (RecyclerView) library.findViewById(R.id.rv_offline_res_list);
        ImageView picto = (ImageView) list.getChildAt(position).findViewById(R.id.iv_picto);
        return shadowOf(picto.getDrawable()).getCreatedFromResId();
    }

    /**
     * Starts the app again without network, with the stored settings and login, and opens the
     * offline library from Home.
     */
    private static OfflineResListActivity openLibraryOffline() throws Exception {
        TestSupport.forgetCachedModels();
        TestSupport.setOnline(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        return openLibrary(TestSupport.nextScreen(HomeActivity.class));
    }

    private static void waitForFile(final String path) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(path).isFile();
            }
        });
    }

    @Test
    public void eachKindOfItemDownloadsAndIsStoredEncrypted() throws Exception {
        openLearningGroup();
        String[][] items = {
                {"Branch handbook", "lp-pdf", "pdf", "lessons/handbook.pdf", "handbook.pdf"},
                {"Branch floor plan", "lp-image", "image", "lessons/floor-plan.png", "floor-plan.png"},
                {"Opening an account", "lp-video", "video", "lessons/account.mp4", "account.mp4"},
                // YouTube's stand-in holds this video's stream and serves it without a length.
                {"Serving customers well", "lp-youtube", "video", "lessons/account.mp4", "M7lc1UVf-VE.mp4"}};
        Context app = RuntimeEnvironment.getApplication();
        for (String[] item : items) {
            LesPlanContentActivity content = startDownload(item[0]);
            DownloadManager.Request request = finishDownload(item[1], true);

            File destination = new File(shadowOf(request).getDestination().getPath());
            assertEquals(item[4], destination.getName());
            assertFalse(destination.exists());
            OfflineResource stored = stored(item[1]);
            assertEquals(item[0], stored.getName());
            assertEquals(item[2], stored.getType());
            assertEquals("grp21", stored.getParent_group_id());
            byte[] encrypted = Files.readAllBytes(new File(PelnomexUtils.offlineResourcePath(app, item[1])).toPath());
            assertTrue(encrypted.length > served(item[3]).length);
            assertFalse(new String(encrypted, "ISO-8859-1").contains(new String(served(item[3]), "ISO-8859-1").substring(0, 8)));
            assertNull(menu(content).findItem(R.id.action_download));
            content.onBackPressed();
        }
        assertNotNull(store().getOfflineGroupDao().load("grp21"));
        assertEquals(1, store().getOfflineTeamDao().loadAll().size());
        // The PDF's voice notes are fetched and stored encrypted too.
        assertEquals(2, voiceNotes("lp-pdf").size());
        for (OfflineVoiceNote note : voiceNotes("lp-pdf")) {
            waitForFile(PelnomexUtils.offlineVoiceNoteFilePath(app, note.getId()));
        }
        // Downloaded, the item no longer offers the download.
        final LesPlanContentActivity again = openItem(groupHome, null, "Branch handbook");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pageView(again, R.id.rl_voice_note_player).getVisibility() == View.VISIBLE;
            }
        });
        assertNull(menu(again).findItem(R.id.action_download));
    }
}
