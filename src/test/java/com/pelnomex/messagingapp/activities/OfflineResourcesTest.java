/*
 * Robolectric tests of downloading lesson items for offline use and of the offline library. A
 * member opens an item and taps its download action; finishDownload then writes the served bytes,
 * sets the request's status and broadcasts completion, after which the tests check the encrypted
 * file, the OfflineResource row and the voice-note rows in the user's DAO session. Further tests
 * list completed downloads online and after an offline restart, view items decrypted in
 * OfflineContentActivity and check the plain copies are removed, delete items, and check that a
 * download is refused offline, without a stream or where the org turns it off, and offered again
 * after failing. Each test calls openLearningGroup first, because it sets the home and groupHome
 * fields the other helpers use.
 */
package com.pelnomex.messagingapp.activities;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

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
        // Runs before every test, so each item page opened below follows the same TestSupport
        // media setup.
        TestSupport.mediaPlaysTwoSeconds();
    }

    /**
     * Signs in as a member and opens the learning group, whose resource tree shows.
     */
    private void openLearningGroup() throws Exception {
        // Same steps as LessonResourcesTest.openLearningGroup, but keeps HomeActivity, whose menu
        // opens the offline library.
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
        // The DAO session for downloaded resources, taken from the app singleton on each call.
        return PelnomexApp.getInstance().getUserResDaoSession();
    }

    private static OfflineResource stored(String nid) {
        // Loaded by node id; null until the app records a download for that item.
        return store().getOfflineResourceDao().load(nid);
    }

    private static List<OfflineVoiceNote> voiceNotes(String nid) {
        // Every stored voice note whose parent resource is the given node id.
        return store().getOfflineVoiceNoteDao().queryBuilder().where(OfflineVoiceNoteDao.Properties.ParentResId.eq(nid)).list();
    }

    private byte[] served(String path) throws Exception {
        // The original bytes of a file under stubs/server/files, compared against encrypted and
        // decrypted copies.
        return Files.readAllBytes(new File("stubs/server/files/" + path).toPath());
    }

    private static Menu menu(PelnomexBaseActivity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static void waitForDownloadAction(final LesPlanContentActivity content) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The action only appears once the page has loaded and the item can be downloaded.
                return menu(content).findItem(R.id.action_download) != null;
            }
        });
    }

    /**
     * Opens the item of the first day's folder and taps its download action once the page has
     * loaded (with its voice notes, for a PDF or an image).
     */
    private LesPlanContentActivity startDownload(String item) throws Exception {
        LesPlanContentActivity content = openItem(groupHome, dayOf(1), item);
        waitForDownloadAction(content);
        // Pages without a voice-note toolbar return null, which passes the wait at once.
        final View notes = pageView(content, R.id.voice_note_toolbar);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notes == null || notes.getVisibility() == View.VISIBLE;
            }
        });
        // Runs the action's handler as a tap on the toolbar item would.
        menu(content).performIdentifierAction(R.id.action_download, 0);
        return content;
    }

    private static void waitForStored(final String nid) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored(nid) != null;
            }
        });
    }

    /**
     * Plays DownloadManager: waits for the item's download, writes the served bytes (or none, for a
     * failed download) to the request's destination and sends ACTION_DOWNLOAD_COMPLETE with its id.
     */
    private DownloadManager.Request finishDownload(final String nid, boolean succeeds) throws Exception {
        // The app records the OfflineResource before finishing, and its download id is the key to
        // the request Robolectric kept.
        waitForStored(nid);
        long id = stored(nid).getDownloadId();
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        if (succeeds) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Fetches the request's URI as the system would, so the server must be answering.
            try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
                byte[] buffer = new byte[4096];
                // Reads in 4096-byte chunks until read returns 0 or -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            Files.write(new File(shadowRequest.getDestination().getPath()).toPath(), bytes.toByteArray());
        }
        // The status is set before the broadcast so the app's receiver sees the final state when
        // it queries the request.
        shadowRequest.setStatus(succeeds ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Only a success waits for the row to be marked complete; a failed download returns right
        // after the broadcast.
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
        // Starts the download, completes it successfully and backs out of the item's screen.
        LesPlanContentActivity content = startDownload(item);
        finishDownload(nid, true);
        leave(content);
    }

    /**
     * Backs out of an item's screen and plays the system's part in ending it, so that none of its
     * pages plays on.
     */
    private static void leave(LesPlanContentActivity content) {
        content.onBackPressed();
        // onBackPressed alone does not run the rest of the activity's ending, so
        // AssessmentTest.finish does that part.
        AssessmentTest.finish(content);
    }

    private static OfflineResListActivity openLibrary(HomeActivity home) throws Exception {
        // Taps the offline-library item in Home's menu and takes the screen it started.
        shadowOf(home).clickMenuItem(R.id.action_offline_resources);
        return TestSupport.nextScreen(OfflineResListActivity.class);
    }

    private static RecyclerView waitForListed(OfflineResListActivity library, final int count) throws Exception {
        final RecyclerView list = (RecyclerView) library.findViewById(R.id.rv_offline_res_list);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the list shows with exactly that many rows bound.
                return list.isShown() && list.getChildCount() == count;
            }
        });
        return list;
    }

    private static List<String> listed(OfflineResListActivity library) {
        RecyclerView list = (RecyclerView) library.findViewById(R.id.rv_offline_res_list);
        // An empty array while the list is hidden, as when the empty view shows; otherwise titles
        // in row order.
        String[] titles = new String[list.isShown() ? list.getChildCount() : 0];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString();
        }
        return Arrays.asList(titles);
    }

    /**
     * The resource id the library row's icon was created from, for comparing against drawable ids.
     */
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
        // Forgetting cached models makes the restarted app read its stored data, and
        // SplashActivity then carries on to Home with network off.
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
        // Columns: title, node id, stored type, served source path, expected destination file
        // name.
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

            // The request's destination file name must match the expected name.
            File destination = new File(shadowOf(request).getDestination().getPath());
            assertEquals(item[4], destination.getName());
            // After completion the plain downloaded file must be gone; only the encrypted copy at
            // offlineResourcePath remains.
            assertFalse(destination.exists());
            OfflineResource stored = stored(item[1]);
            assertEquals(item[0], stored.getName());
            assertEquals(item[2], stored.getType());
            assertEquals("grp21", stored.getParent_group_id());
            byte[] encrypted = Files.readAllBytes(new File(PelnomexUtils.offlineResourcePath(app, item[1])).toPath());
            // The encrypted file must be longer than the original.
            assertTrue(encrypted.length > served(item[3]).length);
            // ISO-8859-1 maps each byte to one char, so the original's first 8 bytes must not
            // appear anywhere in the encrypted bytes.
            assertFalse(new String(encrypted, "ISO-8859-1").contains(new String(served(item[3]), "ISO-8859-1").substring(0, 8)));
            // Once the download completes the open page drops its download action.
            assertNull(menu(content).findItem(R.id.action_download));
            leave(content);
        }
        // Downloading also stores the item's group and exactly one team.
        assertNotNull(store().getOfflineGroupDao().load("grp21"));
        assertEquals(1, store().getOfflineTeamDao().loadAll().size());
        // The PDF's voice notes are fetched and stored encrypted too.
        assertEquals(2, voiceNotes("lp-pdf").size());
        // Each of the PDF's voice notes must end up as its own file.
        for (OfflineVoiceNote note : voiceNotes("lp-pdf")) {
            waitForFile(PelnomexUtils.offlineVoiceNoteFilePath(app, note.getId()));
        }
        // Downloaded, the item no longer offers the download.
        final LesPlanContentActivity again = openItem(groupHome, dayOf(1), "Branch handbook");
        // Waits for the PDF to load and for its voice-note toolbar, so the menu has settled before
        // the download action is checked.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf((WebView) pageView(again, R.id.webview)).getLastLoadedUrl() != null;
            }
        });
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pageView(again, R.id.voice_note_toolbar).getVisibility() == View.VISIBLE;
            }
        });
        assertNull(menu(again).findItem(R.id.action_download));
    }

    @Test
    public void theLibraryListsCompletedDownloadsOnlineAndAfterAnOfflineStart() throws Exception {
        openLearningGroup();
        OfflineResListActivity library = openLibrary(home);
        // The empty view shows while nothing is downloaded.
        assertTrue(library.findViewById(R.id.tv_empty).isShown());
        assertEquals(0, listed(library).size());
        library.onBackPressed();

        download("Branch handbook", "lp-pdf");
        download("Branch floor plan", "lp-image");
        // A download that has not finished is not listed.
        leave(startDownload("Opening an account"));
        // The video's row exists but its download never completes, so it must stay out of the
        // library.
        waitForStored("lp-video");
        library = openLibrary(home);
        waitForListed(library, 2);
        // Rows follow download order.
        assertEquals(Arrays.asList("Branch handbook", "Branch floor plan"), listed(library));
        // The library uses the white PDF and image icons.
        assertEquals(R.drawable.ic_picto_pdf_white, picto(library, 0));
        assertEquals(R.drawable.ic_picto_image_white, picto(library, 1));
        assertFalse(library.findViewById(R.id.tv_empty).isShown());

        // The same two items must be listed after a restart without network.
        OfflineResListActivity offline = openLibraryOffline();
        waitForListed(offline, 2);
        assertEquals(Arrays.asList("Branch handbook", "Branch floor plan"), listed(offline));

        // An item whose stored file is gone says so and shows nothing.
        assertTrue(new File(PelnomexUtils.offlineResourcePath(RuntimeEnvironment.getApplication(), "lp-pdf")).delete());
        // The first row is the handbook, whose encrypted file was just deleted.
        waitForListed(offline, 2).getChildAt(0).performClick();
        // Robolectric only queues the started intent, so the test builds OfflineContentActivity
        // from it.
        OfflineContentActivity content = Robolectric.buildActivity(OfflineContentActivity.class,
                shadowOf(offline).getNextStartedActivity()).setup().get();
        // Waits until the latest dialog is a framework AlertDialog and shows.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(content.getString(R.string.offline_resource_not_exist),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The PDF page must not have loaded anything.
        assertNull(shadowOf((WebView) offlinePageView(content, R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void anOfflineItemOpensDecryptedWithItsVoiceNotesAndLeavesNoPlainCopy() throws Exception {
        openLearningGroup();
        download("Branch handbook", "lp-pdf");
        download("Branch floor plan", "lp-image");
        download("Opening an account", "lp-video");
        final Context app = RuntimeEnvironment.getApplication();
        // Waits for the PDF's voice notes to be on disk before going offline.
        for (OfflineVoiceNote note : voiceNotes("lp-pdf")) {
            waitForFile(PelnomexUtils.offlineVoiceNoteFilePath(app, note.getId()));
        }
        OfflineResListActivity library = openLibraryOffline();
        // The first row is the handbook, the first download.
        waitForListed(library, 3).getChildAt(0).performClick();
        ActivityController<OfflineContentActivity> controller =
                Robolectric.buildActivity(OfflineContentActivity.class, shadowOf(library).getNextStartedActivity()).setup();
        final OfflineContentActivity content = controller.get();
        assertEquals("Branch handbook", content.getTitle().toString());

        // The PDF is decrypted to a temporary file that the viewer page opens.
        final String pdf = PelnomexUtils.decryptedResourcePath(app, "handbook.pdf");
        // Looks up the web view in whichever page the pager shows now.
        final WebView webView = (WebView) offlinePageView(content, R.id.webview);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(webView).getLastLoadedUrl() != null;
            }
        });
        // The viewer asset gets the decrypted file's path, URL-encoded, as its file parameter.
        assertEquals("file:///android_asset/pdfviewer/index.html?file=" + URLEncoder.encode(pdf, "utf-8"), shadowOf(webView).getLastLoadedUrl());
        // The decrypted copy must equal the original bytes.
        assertTrue(Arrays.equals(served("lessons/handbook.pdf"), Files.readAllBytes(new File(pdf).toPath())));
        // The viewer page tells its page count once it has shown the PDF.
        LessonContentTest.callPage(webView, "androidPdfInterface", "setTotalPage", 3);
        // Its first page's voice note is decrypted and ready to play: once the note's bar shows,
        // the play button comes back only when the player is prepared.
        final byte[] note = served("voiceNotes/vn-pdf-1.mp3");
        // The first voice note's decrypted copy must equal its original file.
        final File plainNote = new File(PelnomexUtils.decryptedResourcePath(app, "vn-pdf-1.mp3"));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The note's bar, the play button and the byte-equal plain copy must all be
                // present in one poll.
                return offlinePageView(content, R.id.voice_note_toolbar).getVisibility() == View.VISIBLE
                        && offlinePageView(content, R.id.btn_play_pause).getVisibility() == View.VISIBLE
                        && plainNote.isFile() && Arrays.equals(note, Files.readAllBytes(plainNote.toPath()));
            }
        });

        // Next moves to the second download.
        TestSupport.tap(content, R.id.img_btn_next);
        waitForTitle(content, "Branch floor plan");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The image counts as shown once the image view holds a drawable.
                return ((ImageView) offlinePageView(content, R.id.niv_content)).getDrawable() != null;
            }
        });
        TestSupport.tap(content, R.id.img_btn_next);
        waitForTitle(content, "Opening an account");
        // The video view must play the decrypted copy of account.mp4.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PelnomexUtils.decryptedResourcePath(app, "account.mp4")
                        .equals(shadowOf((VideoView) offlinePageView(content, R.id.video_view)).getVideoURIString());
            }
        });

        // The last item has no next one; Prev goes back to the one before.
        assertEquals(View.GONE, content.findViewById(R.id.img_btn_next).getVisibility());
        // Prev returns to the image and Next comes back to the video.
        TestSupport.tap(content, R.id.img_btn_prev);
        waitForTitle(content, "Branch floor plan");
        TestSupport.tap(content, R.id.img_btn_next);
        waitForTitle(content, "Opening an account");

        // Back first leaves the video's fullscreen, then closes the page, which removes the plain
        // copies.
        TestSupport.tap(content, R.id.ibtn_fullscreen);
        // Fullscreen hides the action bar.
        assertFalse(content.getSupportActionBar().isShowing());
        // The first Back only leaves fullscreen and brings the action bar back; the second
        // finishes the screen.
        content.onBackPressed();
        assertFalse(content.isFinishing());
        assertTrue(content.getSupportActionBar().isShowing());
        content.onBackPressed();
        assertTrue(content.isFinishing());
        // Running pause, stop and destroy lets the screen remove its plain copies; the decrypted
        // directory must then be empty.
        controller.pause().stop().destroy();
        assertEquals(0, new File(pdf).getParentFile().list().length);
    }

    @Test
    public void deletingAnOfflineItemAsksAndRemovesItsFilesAndVoiceNotes() throws Exception {
        openLearningGroup();
        download("Branch handbook", "lp-pdf");
        download("Branch floor plan", "lp-image");
        Context app = RuntimeEnvironment.getApplication();
        List<OfflineVoiceNote> notes = voiceNotes("lp-pdf");
        for (OfflineVoiceNote note : notes) {
            waitForFile(PelnomexUtils.offlineVoiceNoteFilePath(app, note.getId()));
        }
        OfflineResListActivity library = openLibrary(home);

        // On library rows the iv_share icon opens a delete confirmation.
        waitForListed(library, 2).getChildAt(0).findViewById(R.id.iv_share).performClick();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_offline_res_delete),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The positive button leaves both items listed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, listed(library).size());

        waitForListed(library, 2).getChildAt(0).findViewById(R.id.iv_share).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForListed(library, 1);
        assertEquals(Arrays.asList("Branch floor plan"), listed(library));
        // Deleting removes the row, the encrypted file, the voice-note rows and their files, and
        // leaves the other item's file in place.
        assertNull(stored("lp-pdf"));
        assertFalse(new File(PelnomexUtils.offlineResourcePath(app, "lp-pdf")).exists());
        assertEquals(0, voiceNotes("lp-pdf").size());
        for (OfflineVoiceNote note : notes) {
            assertFalse(new File(PelnomexUtils.offlineVoiceNoteFilePath(app, note.getId())).exists());
        }
        assertTrue(new File(PelnomexUtils.offlineResourcePath(app, "lp-image")).exists());

        ((RecyclerView) library.findViewById(R.id.rv_offline_res_list)).getChildAt(0).findViewById(R.id.iv_share).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Deleting the last item shows the empty view and removes its row.
        TestSupport.waitForShown(library, R.id.tv_empty);
        assertNull(stored("lp-image"));
    }

    @Test
    public void aDownloadIsRefusedOfflineOrWithoutAStreamAndOfferedAgainAfterItFails() throws Exception {
        synchronized (server) {
            // Without a stream entry for this video, the download has nothing to fetch.
            server.state().getAsJsonObject("youtubeStreams").remove("M7lc1UVf-VE");
        }
        openLearningGroup();
        Context app = RuntimeEnvironment.getApplication();
        LesPlanContentActivity youtube = startDownload("Serving customers well");
        // The download is refused with a toast and nothing is recorded.
        waitForToast(app.getString(R.string.youtube_download_video_restricted));
        assertNull(stored("lp-youtube"));
        leave(youtube);

        LesPlanContentActivity image = openItem(groupHome, dayOf(1), "Branch floor plan");
        waitForDownloadAction(image);
        TestSupport.setOnline(false);
        // With network off the download action only shows the offline toast and records nothing.
        menu(image).performIdentifierAction(R.id.action_download, 0);
        assertEquals(app.getString(R.string.offline_alert_title), ShadowToast.getTextOfLatestToast());
        // Network comes back so the rest of the test can load pages.
        TestSupport.setOnline(true);
        leave(image);
        assertNull(stored("lp-image"));

        // The system reports the download failed: nothing is stored and the item offers it again.
        leave(startDownload("Branch floor plan"));
        // A failed download leaves the row, marked incomplete, and no encrypted file.
        finishDownload("lp-image", false);
        assertFalse(stored("lp-image").getIsDownloadComplete());
        assertFalse(new File(PelnomexUtils.offlineResourcePath(app, "lp-image")).exists());
        // Reopening the item offers the download again.
        waitForDownloadAction(openItem(groupHome, dayOf(1), "Branch floor plan"));
    }

    @Test
    public void noDownloadWhereTheConfigDisablesIt() throws Exception {
        synchronized (server) {
            // Turns the org's contentDownload setting off before anyone signs in.
            server.state().getAsJsonObject("orgs").getAsJsonObject("org2").addProperty("contentDownload", false);
        }
        openLearningGroup();
        final LesPlanContentActivity content = openItem(groupHome, dayOf(1), "Branch floor plan");
        // Waits for the image to load first, so the missing action is not just a menu that has not
        // been built yet.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) pageView(content, R.id.niv_content)).getDrawable() != null;
            }
        });
        assertNull(menu(content).findItem(R.id.action_download));
    }

    private static void waitForToast(final String text) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares with the most recent toast on each poll.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static View offlinePageView(OfflineContentActivity content, int id) {
        // Reads the view from the adapter's primary fragment, the page now shown, rather than from
        // the whole activity.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) content.findViewById(R.id.view_pager);
        return ((com.pelnomex.messagingapp.adapters.LPContentPagerAdapter) pager.getAdapter()).getPrimaryFragment().getView().findViewById(id);
    }
}
