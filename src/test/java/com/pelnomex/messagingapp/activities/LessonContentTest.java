/*
 * Runs the lesson content screen end to end under Robolectric against the test backend server.
 * Each test logs in through LessonResourcesTest's helpers, opens an item from the group home's
 * resource tree with openItem, and inspects the pager's current fragment through page and
 * pageView. Loads, signing and uploads finish asynchronously, so waits poll a condition through
 * TestSupport.waitFor. Tests that change what the backend serves or read what it recorded use
 * server.state() inside synchronized (server), and tests that stop the server start a new one
 * before they end. waitForEvent counts usage events back out of that state, and player reaches a
 * page's voice-note player by reflection.
 */
package com.pelnomex.messagingapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.utils.AutoPlayStatusManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;
import android.widget.TextView;

import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.adapters.LPContentPagerAdapter;
import com.pelnomex.messagingapp.fragments.group.PelnomexWebviewActivity;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPUnPublishedFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static com.pelnomex.messagingapp.activities.LessonResourcesTest.ASHA;
import static com.pelnomex.messagingapp.activities.LessonResourcesTest.dayOf;
import static com.pelnomex.messagingapp.activities.LessonResourcesTest.openFolder;
import static com.pelnomex.messagingapp.activities.LessonResourcesTest.openLearningGroup;
import static com.pelnomex.messagingapp.activities.LessonResourcesTest.row;
import static com.pelnomex.messagingapp.activities.LessonResourcesTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lesson content screen, opened from a group's resource tree against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonContentTest extends BackendTest {

    /**
     * Robolectric's media player plays whatever it is given as two seconds of sound.
     */
    @Before
    public void mediaPlaysTwoSeconds() {
        // Set before every test. videoEnds idles three seconds so that playback passes this
        // two-second length and reaches its end.
        TestSupport.mediaPlaysTwoSeconds();
    }

    /**
     * The folder is expanded only when row returns null, so a second call for an item whose folder
     * is already open goes straight to the tap. The screen returned is whichever
     * LesPlanContentActivity TestSupport.nextScreen reports as started after the tap.
     */
    static LesPlanContentActivity openItem(GroupHomeActivity groupHome, String folder, String item) throws Exception {
        if (row(groupHome, item) == null) {
            openFolder(groupHome, folder, item);
        }
        tapRow(groupHome, item);
        return TestSupport.nextScreen(LesPlanContentActivity.class);
    }

    /**
     * A ViewPager can hold several page fragments at once, so the visible item is taken from the
     * adapter's primary fragment rather than from a child index. The cast fails if the pager's
     * adapter is not an LPContentPagerAdapter.
     */
    static Fragment page(LesPlanContentActivity content) {
        ViewPager pager = (ViewPager) content.findViewById(R.id.view_pager);
        return ((LPContentPagerAdapter) pager.getAdapter()).getPrimaryFragment();
    }

    /**
     * Ids are looked up only inside the current page's view, so a view with the same id on a
     * neighbouring page is never returned. getView is null until the fragment has created its
     * view, and this call then throws.
     */
    static View pageView(LesPlanContentActivity content, int id) {
        return page(content).getView().findViewById(id);
    }

    /**
     * Polls until the screen's title equals the given text. String.valueOf turns a null title into
     * the text "null" instead of throwing, so the poll simply keeps waiting.
     */
    static void waitForTitle(final Activity screen, final String title) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.equals(String.valueOf(screen.getTitle()));
            }
        });
    }

    /**
     * Calls the page's JavaScript interface as its web page would (Robolectric's WebView runs no
     * script).
     */
    static void callPage(WebView webView, String name, String method, Object... args) throws Exception {
        // Takes the object registered under the interface name and calls the first declared method
        // with the wanted name and argument count. Overloads with the same count are not told
        // apart. Arguments arrive boxed, so passing 3 reaches an int parameter through
        // reflection's unboxing, and setAccessible allows non-public methods.
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        // Reached only when no method matched both name and arity, so a renamed or reshaped bridge
        // method fails the test here.
        throw new AssertionError("no " + method);
    }

    @Test
    public void anItemPagesAmongTheOthersAndBackSelectsTheLastOneInTheTree() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        LesPlanContentActivity content = openItem(groupHome, dayOf(1), "Branch floor plan");
        // Opening an item sets the screen title to the item's name. The later waits rely on this
        // to tell which page is showing.
        assertEquals("Branch floor plan", content.getTitle().toString());
        // Only the user turns the pages here.
        autoplaySwitch(content).performClick();

        // Next, swipe and previous each move by one item. From Branch floor plan, next shows
        // Course feedback, the swipe shows Cash handling test, and previous returns to Course
        // feedback.
        TestSupport.tap(content, R.id.img_btn_next);
        waitForTitle(content, "Course feedback");
        // A swipe to the left shows the next item: the admins' form is not among a member's items.
        TestSupport.swipe((ViewPager) content.findViewById(R.id.view_pager));
        waitForTitle(content, "Cash handling test");
        TestSupport.tap(content, R.id.img_btn_prev);
        waitForTitle(content, "Course feedback");

        // Back finishes the screen with a result. Robolectric does not deliver that result to the
        // group home by itself, so receiveResult passes it the finished screen's result code and
        // data.
        content.onBackPressed();
        assertTrue(content.isFinishing());
        shadowOf(groupHome).receiveResult(content.getIntent(), shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        // The selected pictogram follows the last item shown, Course feedback, not the item the
        // screen was opened on.
        assertTrue(row(groupHome, "Course feedback").findViewById(R.id.iv_picto).isSelected());
        assertTrue(!row(groupHome, "Branch floor plan").findViewById(R.id.iv_picto).isSelected());

        // The first item has no previous one, the last (not yet published) no next one.
        LesPlanContentActivity first = openItem(groupHome, dayOf(1), "Branch handbook");
        assertEquals(View.GONE, first.findViewById(R.id.img_btn_prev).getVisibility());
        LesPlanContentActivity upcoming = openItem(groupHome, null, "Year-end review");
        // An unpublished item gets the LPUnPublishedFragment page, which shows the publish date
        // text instead of the content.
        assertTrue(page(upcoming) instanceof LPUnPublishedFragment);
        assertTrue(((TextView) pageView(upcoming, R.id.tv_publish_date)).getText().toString().startsWith("This resource will be published on "));
        assertEquals(View.GONE, upcoming.findViewById(R.id.img_btn_next).getVisibility());
    }

    @Test
    public void aPdfUploadAssessmentOpensItsUploadPage() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        // The assessment is not opened through openItem because it leads to the web screen, not to
        // the content pager.
        openFolder(groupHome, dayOf(2), "Written case study");
        tapRow(groupHome, "Written case study");
        PelnomexWebviewActivity web = TestSupport.nextScreen(PelnomexWebviewActivity.class);

        assertEquals("Written case study", web.getTitle().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // The URL carries the assessment, group and user ids as query parameters. startsWith
        // allows further parameters after them; the URL itself is the assertion message, so a
        // failure shows it.
        assertTrue(url, url.startsWith(server.url() + "/files/assessments/pdf-upload.html?asmId=lp-assmt-pdf&groupId=grp21&userId=usr101"));
    }

    @Test
    public void aPdfShowsItsPagesFromTheSignedUrl() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        final LesPlanContentActivity content = openItem(groupHome, dayOf(1), "Branch handbook");
        final WebView webView = (WebView) pageView(content, R.id.webview);
        // The viewer is loaded only once the PDF's address is signed, so the poll waits for any
        // URL before the test checks which URL it is.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(webView).getLastLoadedUrl() != null;
            }
        });
        // The viewer is a bundled page under android_asset, and it receives the signed file
        // address URL-encoded in its file parameter. The encoding used here must match the
        // screen's encoding character for character.
        assertEquals("file:///android_asset/pdfviewer/index.html?file="
                + java.net.URLEncoder.encode(server.url() + "/files/lessons/handbook.pdf", "utf-8"), shadowOf(webView).getLastLoadedUrl());

        // The page count normally comes from the viewer's script. Calling setTotalPage with 3
        // through the bridge fills the total-pages label, which the poll then reads.
        callPage(webView, "androidPdfInterface", "setTotalPage", 3);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) pageView(content, R.id.tv_total_pages)).getText().toString().contains("3");
            }
        });
        EditText pageNo = (EditText) pageView(content, R.id.et_page);
        assertEquals("1", pageNo.getText().toString());
        // Page changes drive the viewer by loading javascript: URLs, so getLastLoadedUrl shows
        // each render call. Next goes from 1 to 2, typing 3 and pressing done renders 3, and
        // previous goes back to 2.
        pageView(content, R.id.ibtn_next).performClick();
        assertEquals("2", pageNo.getText().toString());
        assertEquals("javascript:renderPage(2)", shadowOf(webView).getLastLoadedUrl());
        pageNo.setText("3");
        pageNo.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("javascript:renderPage(3)", shadowOf(webView).getLastLoadedUrl());
        pageView(content, R.id.ibtn_prev).performClick();
        assertEquals("javascript:renderPage(2)", shadowOf(webView).getLastLoadedUrl());
        // The zoom buttons are only clicked here; nothing afterwards reads what they changed.
        pageView(content, R.id.ibtn_zoom_in).performClick();
        pageView(content, R.id.ibtn_zoom_out).performClick();

        // A single tap hides the toolbars for reading, the next one brings them back.
        long now = android.os.SystemClock.uptimeMillis();
        // Both events share the same down time and the same point, 50 ms apart, so together they
        // make one tap and not a drag. The hiding is polled for rather than asserted at once.
        webView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        webView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pageView(content, R.id.pdf_toolbar).getVisibility() == View.GONE;
            }
        });
        // The action bar is hidden together with the PDF toolbar.
        assertTrue(!content.getSupportActionBar().isShowing());
    }
    @Test
    public void eachPageTypeShowsItsContentFromTheSignedUrl() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        final LesPlanContentActivity content = openItem(groupHome, dayOf(1), "Know your customer");
        // Only the user turns the pages here.
        autoplaySwitch(content).performClick();
        // Every signed address in this test starts with the server's /files/ prefix, so the prefix
        // is built once.
        final String files = server.url() + "/files/";

        // HTML document: its page, with the image it names by http-src signed
        final WebView document = (WebView) pageView(content, R.id.webview);
        // The document arrives through loadDataWithBaseURL, not loadUrl. The poll waits until the
        // loaded markup holds a src attribute pointing at the signed image address.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowWebView.LoadDataWithBaseURL data = shadowOf(document).getLastLoadDataWithBaseURL();
                return data != null && data.data.contains("src='" + files + "lessons/floor-plan.png'");
            }
        });
        // The document's own markup, including its heading text, is what gets loaded.
        assertTrue(shadowOf(document).getLastLoadDataWithBaseURL().data.contains("Know your customer"));
        // The web view has drawn the page (Robolectric's draws none): the loader goes.
        shadowOf(document).getWebViewClient().onPageFinished(document, shadowOf(document).getLastLoadDataWithBaseURL().baseUrl);

        // Video: plays the signed URL; full screen in landscape without the bar, back leaves it
        TestSupport.tap(content, R.id.img_btn_next);
        waitForTitle(content, "Opening an account");
        // The poll compares against getVideoURIString, so it ends only when the signing request
        // has answered and the video view has received the mp4 address.
        final VideoView video = (VideoView) pageView(content, R.id.video_view);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (files + "lessons/account.mp4").equals(shadowOf(video).getVideoURIString());
            }
        });
        pageView(content, R.id.ibtn_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, content.getRequestedOrientation());
        assertTrue(!content.getSupportActionBar().isShowing());
        content.onBackPressed();
        // Back is used up by leaving full screen, so the activity keeps running, the bar returns,
        // and the orientation follows the sensor again.
        assertTrue(!content.isFinishing());
        assertTrue(content.getSupportActionBar().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, content.getRequestedOrientation());

        // YouTube: the player loads the item's video id
        TestSupport.tap(content, R.id.img_btn_next);
        waitForTitle(content, "Serving customers well");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // hasText searches the whole page tree for a text view with exactly this label,
                // and that label is how this page is recognised.
                return hasText(page(content).getView(), "YouTube video: M7lc1UVf-VE");
            }
        });

        // Image: the signed image in the zoomable view
        TestSupport.tap(content, R.id.img_btn_next);
        waitForTitle(content, "Branch floor plan");
        final ImageView image = (ImageView) pageView(content, R.id.niv_content);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The poll ends once the image view holds a BitmapDrawable, which is what the
                // fetched image is shown as.
                return image.getDrawable() instanceof BitmapDrawable;
            }
        });

        // Form: the form page with the template's signed URL, for a member
        TestSupport.tap(content, R.id.img_btn_next);
        waitForTitle(content, "Course feedback");
        final WebView form = (WebView) pageView(content, R.id.webview);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(form).getLastLoadedUrl() != null;
            }
        });
        // Uri.encode escapes the signed JSON address for the form viewer's file parameter. For
        // this member account, both trailing flags read true.
        assertEquals("file:///android_asset/formio/index.html?file=" + Uri.encode(files + "forms/feedback.json")
                + "&isMemberOnlyForm=true&isUserMember=true", shadowOf(form).getLastLoadedUrl());
    }

    /**
     * Depth-first search. A TextView whose text equals the wanted string ends the search;
     * otherwise each child of a ViewGroup is searched in order. A null view is neither, so the
     * method returns false. Matching is exact, so a longer label that contains the text does not
     * count.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aDocumentsImageNamedInSingleQuotesIsSigned() throws Exception {
        // The served document is replaced before login so that the screen fetches this markup. The
        // image is named with single quotes, and the poll expects the rewritten src to keep single
        // quotes around the signed address.
        server.putFile("lessons/kyc.html", "<h2>Know your customer</h2><img http-src='lessons/floor-plan.png'>".getBytes("UTF-8"));
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        final LesPlanContentActivity content = openItem(groupHome, dayOf(1), "Know your customer");
        final String image = "src='" + server.url() + "/files/lessons/floor-plan.png'";
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) pageView(content, R.id.webview)).getLastLoadDataWithBaseURL();
                return data != null && data.data.contains(image);
            }
        });
    }

    @Test
    public void autoplayIsKeptPerGroupAndOpensTheNextItemWhenAVideoEnds() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        LesPlanContentActivity content = openItem(groupHome, dayOf(1), "Opening an account");
        SwitchCompat autoplay = autoplaySwitch(content);
        // The switch reads on when this screen first opens for the group.
        assertTrue(autoplay.isChecked());
        // Turning the switch off stores false for grp21 only. grp22 still reads true, so the
        // setting is kept per group id.
        autoplay.performClick();
        assertTrue(!AutoPlayStatusManager.getStatus(content, "grp21"));
        assertTrue(AutoPlayStatusManager.getStatus(content, "grp22"));

        // With autoplay off, the end of the video leaves the same item showing.
        videoEnds(content);
        assertEquals("Opening an account", content.getTitle().toString());
        content.onBackPressed();

        // Opened again, the screen remembers the choice; switched on, the end of the video opens
        // the next item.
        content = openItem(groupHome, dayOf(1), "Opening an account");
        autoplay = autoplaySwitch(content);
        // The reopened screen reads the stored off state back into the switch.
        assertTrue(!autoplay.isChecked());
        autoplay.performClick();
        videoEnds(content);
        waitForTitle(content, "Serving customers well");
    }

    /**
     * The switch lives in the action view of the autoplay menu item, so it can be found only after
     * the options menu has been created. getOptionsMenu is Robolectric's record of that menu.
     */
    private static SwitchCompat autoplaySwitch(LesPlanContentActivity content) {
        Menu menu = shadowOf(content).getOptionsMenu();
        return (SwitchCompat) menu.findItem(R.id.action_autoplay).getActionView().findViewById(R.id.switch_autoplay);
    }

    /**
     * Plays the page's video to its end, as the platform's player would: prepared with the video's
     * URL, then two seconds on.
     */
    private static void videoEnds(final LesPlanContentActivity content) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf((VideoView) pageView(content, R.id.video_view)).getVideoURIString() != null;
            }
        });
        VideoView video = (VideoView) pageView(content, R.id.video_view);
        // A new player prepared from the view's own address is passed to the view's prepared
        // listener. Whatever the screen does on preparation therefore runs on this player.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(shadowOf(video).getVideoURIString());
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // Three seconds of main-looper time pass the two-second length set before each test, so
        // playback reaches its end and completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void eachPdfPageHasItsVoiceNoteWhichPlaysAndSeeks() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        final LesPlanContentActivity content = openItem(groupHome, dayOf(1), "Branch handbook");
        // Autoplay is switched off so that the page stays on the PDF while its notes are tried.
        autoplaySwitch(content).performClick();
        WebView webView = (WebView) pageView(content, R.id.webview);
        callPage(webView, "androidPdfInterface", "setTotalPage", 3);
        // Page 1's note is expected as vn-pdf-1.mp3, loaded once the page count is known.
        waitForNote(content, "vn-pdf-1.mp3");
        final ImageButton play = (ImageButton) pageView(content, R.id.btn_play_pause);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return play.getVisibility() == View.VISIBLE;
            }
        });
        play.performClick();
        // The player is read by reflection from the page fragment, so this is the state the screen
        // itself holds. The button shows the pause icon while playing.
        assertTrue(player(content).isPlaying());
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        SeekBar seekBar = (SeekBar) pageView(content, R.id.seek_bar);
        // setProgress alone does not seek. The listener's onStopTrackingTouch, called as a
        // released drag would call it, sends the position on, and idling runs any posted work.
        // 1500 ms lies inside the two-second note, so the position can reach it.
        seekBar.setProgress(1500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player(content).getCurrentPosition() >= 1500);
        play.performClick();
        assertTrue(!player(content).isPlaying());

        // Page 2 has its own note, page 3 none.
        pageView(content, R.id.ibtn_next).performClick();
        waitForNote(content, "vn-pdf-2.mp3");
        pageView(content, R.id.ibtn_next).performClick();
        // A page without a note hides the voice-note toolbar entirely.
        assertEquals(View.GONE, pageView(content, R.id.voice_note_toolbar).getVisibility());

        // Back on page 2, a note that cannot be signed stops its spinner and says so.
        server.stop();
        pageView(content, R.id.ibtn_prev).performClick();
        ChatJobsTest.waitForToast(content.getString(R.string.unable_to_connect_server));
        assertTrue(!pageView(content, R.id.progress_bar).isShown());
        server = backend.BackendServer.start();
    }

    @Test
    public void anAdminReplacesAPagesVoiceNoteByRecording() throws Exception {
        // Logs in with the MEERA account, whose folder is named directly rather than through
        // dayOf.
        GroupHomeActivity groupHome = openLearningGroup(LessonResourcesTest.MEERA, "meera1234");
        final LesPlanContentActivity content = openItem(groupHome, "Banking basics", "Branch floor plan");
        waitForNote(content, "vn-img-1.mp3");
        // The read-storage permission is granted before the audio choices are opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // Delete opens a dialog whose done button reads Change audio. That button opens a second
        // dialog with the record and pick choices. Each step idles first so the dialog is shown
        // before its views are looked up.
        pageView(content, R.id.ibtn_delete_note).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Button change = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_done);
        assertEquals(content.getString(R.string.change_audio), change.getText().toString());
        change.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_record_audio).performClick();
        // The record choice starts AudioRecorderActivity for a result. The test answers that
        // request itself with a four-byte file written to the cache directory.
        Intent record = shadowOf(content).getNextStartedActivityForResult().intent;
        assertEquals(AudioRecorderActivity.class.getName(), record.getComponent().getClassName());

        File recording = new File(content.getCacheDir(), "recording.m4a");
        Files.write(recording.toPath(), new byte[]{1, 2, 3, 4});
        // The recorder's result carries the file path under PARAM_AUDIO_RECORDED_PATH. The screen
        // uploads the file and confirms with the uploaded toast.
        shadowOf(content).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("PARAM_AUDIO_RECORDED_PATH", recording.getPath()));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return content.getString(R.string.voice_note_uploaded).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        String noteId;
        // The backend state is read under the same server lock the other reads here take. Page 1
        // of lp-image must now hold a new id, different from the seeded vn-img-1.
        synchronized (server) {
            noteId = server.state().getAsJsonObject("voiceNotes").getAsJsonObject("pages").getAsJsonObject("lp-image").get("1").getAsString();
        }
        assertTrue(noteId, !noteId.equals("vn-img-1"));
        // The page loads the new note, whose file the backend now serves.
        waitForNote(content, noteId + ".m4a");

        // Or a piece of audio picked on the device
        ShadowToast.reset();
        pageView(content, R.id.ibtn_delete_note).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_pick_audio).performClick();
        // The pick choice sends ACTION_PICK. Its answer gives the picked file as a file: Uri in
        // the intent data, and the new note then takes the .mp3 extension.
        Intent pick = shadowOf(content).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(content.getCacheDir(), "greeting.mp3");
        Files.write(picked.toPath(), new byte[]{5, 6, 7});
        shadowOf(content).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return content.getString(R.string.voice_note_uploaded).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        synchronized (server) {
            noteId = server.state().getAsJsonObject("voiceNotes").getAsJsonObject("pages").getAsJsonObject("lp-image").get("1").getAsString();
        }
        waitForNote(content, noteId + ".mp3");
    }

    @Test
    public void aVoiceNoteThatCannotBeSignedStopsItsSpinnerSaysSoAndKeepsItsBar() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(LessonResourcesTest.MEERA, "meera1234");
        LesPlanContentActivity content = openItem(groupHome, "Banking basics", "Branch floor plan");
        waitForNote(content, "vn-img-1.mp3");
        // The server is stopped after the note has loaded, so the next signing request fails.
        server.stop();
        // Delete opens a dialog with its own seek bar, progress bar and done button. Releasing the
        // bar asks for the note's address while the server is down.
        pageView(content, R.id.ibtn_delete_note).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The bar is dragged while the note's address is being signed
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seek_bar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ChatJobsTest.waitForToast(content.getString(R.string.unable_to_connect_server));
        // After the failure the dialog's spinner is hidden and its done button is still shown.
        assertTrue(!dialog.findViewById(R.id.progress_bar).isShown());
        assertTrue(dialog.findViewById(R.id.btn_done).isShown());
        // A new server is started so the field points at a running one again.
        server = backend.BackendServer.start();
    }

    @Test
    public void aSigningErrorOffersRetryAndADisabledPdfUploadSaysWhenItOpens() throws Exception {
        // Before login, the PDF item is pointed at a file the server does not serve yet. The
        // upload assessment gets a publishOn value of 36500, which, as the toast at the end shows,
        // makes it unpublished.
        synchronized (server) {
            JsonObject items = server.state().getAsJsonObject("lessonItems");
            items.getAsJsonObject("lp-pdf").getAsJsonObject("meta").addProperty("relPath", "lessons/revised.pdf");
            items.getAsJsonObject("lp-assmt-pdf").getAsJsonObject("meta").addProperty("publishOn", 36500);
        }
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        LesPlanContentActivity content = openItem(groupHome, dayOf(1), "Branch handbook");
        // The one-element array lets the anonymous callable hand the found dialog out, since the
        // callable can capture only effectively final locals.
        final AlertDialog[] alert = new AlertDialog[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                // Only a showing AlertDialog counts. Any other latest dialog sets the slot back to
                // null, so the wait continues.
                alert[0] = latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
                return alert[0] != null;
            }
        });
        assertEquals(content.getString(R.string.unable_to_connect_server), shadowOf(alert[0]).getMessage().toString());
        // Once the file is there, Refresh loads it.
        server.putFile("lessons/revised.pdf", new byte[]{'%', 'P', 'D', 'F'});
        alert[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final WebView webView = (WebView) pageView(content, R.id.webview);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(webView).getLastLoadedUrl() != null;
            }
        });
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith(Uri.encode(server.url() + "/files/lessons/revised.pdf")));
        content.onBackPressed();

        openFolder(groupHome, dayOf(2), "Written case study");
        // Only what is started from here on counts (the system's permission request came earlier).
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        tapRow(groupHome, "Written case study");
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the unpublished assessment shows the publish-date toast and starts no screen.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This resource will be published on "));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
    }

    @Test
    public void aDocumentOrImageTheServerCannotServeOffersRetry() throws Exception {
        // Both are signed, but their files are not served.
        server.putFile("lessons/kyc.html", null);
        server.putFile("lessons/floor-plan.png", null);
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        LesPlanContentActivity document = openItem(groupHome, dayOf(1), "Know your customer");
        autoplaySwitch(document).performClick();
        // For both items the failure shows the connection alert and hides the loader. The negative
        // button closes the screen, which the wait on isFinishing confirms.
        AlertDialog alert = waitForAlert(document);
        assertTrue(!TestSupport.loaderShown(document));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(document::isFinishing);

        // The image item opens a new screen and hits the same unserved-file alert without a
        // loader.
        LesPlanContentActivity image = openItem(groupHome, dayOf(1), "Branch floor plan");
        waitForAlert(image);
        assertTrue(!TestSupport.loaderShown(image));
    }

    /**
     * Waits for a showing AlertDialog, then checks that it carries the connection-failure message.
     * An alert with a different message fails the assertion instead of prolonging the wait.
     */
    static AlertDialog waitForAlert(Activity screen) throws Exception {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.unable_to_connect_server), shadowOf(alert).getMessage().toString());
        return alert;
    }

    /**
     * Reads the private mMediaPlayer field declared on LuContentFragment from the current page, so
     * it also works for page fragments that subclass it. If the current page is not such a
     * fragment, field.get throws IllegalArgumentException; the field may also be null.
     */
    static MediaPlayer player(LesPlanContentActivity content) throws Exception {
        Field field = LuContentFragment.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(page(content));
    }

    /**
     * Waits until the page's voice-note player holds the note's signed file, once the page's
     * signing requests (the page signs its note again when it has loaded) have their answers.
     */
    void waitForNote(final LesPlanContentActivity content, final String file) throws Exception {
        // Voice notes are served under /files/voiceNotes/, so the expected signed address is the
        // server URL followed by that path and the file name.
        final String url = server.url() + "/files/voiceNotes/" + file;
        // Outstanding requests are waited out first, so the poll is not satisfied by a player set
        // up before the page signs its note again.
        TestSupport.waitForRequests();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                MediaPlayer player = player(content);
                // DataSource.toDataSource wraps the URL the way Robolectric records a player's
                // source, so the two can be compared with equals. The voice-note toolbar must also
                // be visible.
                return player != null && shadowOf(player).getDataSource() != null
                        && shadowOf(player).getDataSource().equals(DataSource.toDataSource(url))
                        && pageView(content, R.id.voice_note_toolbar).getVisibility() == View.VISIBLE;
            }
        });
    }
    @Test
    public void afterTheConfiguredIdleTimeTheSessionExpiresAndRefreshResumes() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        LesPlanContentActivity content = openItem(groupHome, dayOf(1), "Branch handbook");
        autoplaySwitch(content).performClick();
        callPage((WebView) pageView(content, R.id.webview), "androidPdfInterface", "setTotalPage", 3);
        // The first luStarted event marks that the item has started before any idle time is
        // counted.
        waitForEvent("luStarted", 1);

        // The organisation's setting: 15 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(expiredDialog() == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        AlertDialog expired = expiredDialog();
        assertTrue(LessonContentTest.hasText(expired.getWindow().getDecorView(),
                "You have been inactive for 15 minutes. Tap Refresh to continue."));
        // Refresh closes the dialog and starts the item again, which the backend records as a
        // second luStarted event.
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!expired.isShowing());
        waitForEvent("luStarted", 2);
    }

    /**
     * Searches every dialog shown so far, not only the latest, for a showing AlertDialog titled
     * Session expired. String.valueOf keeps a null title from throwing. Returns null when no such
     * dialog is showing.
     */
    private static AlertDialog expiredDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && "Session expired".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void lessonHelpAndFormEventsReachTheBackendWithTheirFields() throws Exception {
        GroupHomeActivity groupHome = openLearningGroup(ASHA, "asha1234");
        final LesPlanContentActivity content = openItem(groupHome, dayOf(1), "Branch handbook");
        autoplaySwitch(content).performClick();
        callPage((WebView) pageView(content, R.id.webview), "androidPdfInterface", "setTotalPage", 3);
        waitForNote(content, "vn-pdf-1.mp3");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pageView(content, R.id.btn_play_pause).getVisibility() == View.VISIBLE;
            }
        });
        // Playing page 1's note and then moving to the next item should make the backend receive
        // started, help-started, finished and attempted events for the PDF.
        pageView(content, R.id.btn_play_pause).performClick();
        TestSupport.tap(content, R.id.img_btn_next);

        JsonObject started = waitForEvent("luStarted", 1);
        assertEquals("luInteraction", started.get("category").getAsString());
        // assertData takes keys and values in pairs. The length of 3 is the page count set through
        // the bridge.
        assertData(started, "luNid", "lp-pdf", "luType", "pdf", "source", "RESOURCES", "groupId", "grp21", "length", "3");
        JsonObject help = waitForEvent("huStarted", 1);
        assertEquals("huInteraction", help.get("category").getAsString());
        // The help event gives the note's id without its extension and the page on which it was
        // played.
        assertData(help, "luNid", "lp-pdf", "huNid", "vn-pdf-1", "huType", "audio", "currentPage", "1", "groupId", "grp21");
        // Leaving the item with the next button gives finished the value navigated.
        assertData(waitForEvent("luFinished", 1), "luNid", "lp-pdf", "finished", "navigated");
        JsonObject attempt = waitForEvent("luAttempted", 1);
        assertData(attempt, "luNid", "lp-pdf", "luType", "pdf", "isCompleted", "0", "groupId", "grp21");
        // Only the presence of ats is checked, not its value.
        assertTrue(attempt.getAsJsonObject("data").has("ats"));

        content.onBackPressed();
        LesPlanContentActivity form = openItem(groupHome, dayOf(1), "Course feedback");
        WebView formPage = (WebView) pageView(form, R.id.webview);
        // Form events arrive through androidFormInterface's sendEvent, once with a name alone and
        // once with a JSON payload. The payload's fields are then read back from data.formData.
        callPage(formPage, "androidFormInterface", "sendEvent", "formLoaded");
        callPage(formPage, "androidFormInterface", "sendEvent", "formDataSubmit", "{\"branch\":\"North\"}");
        JsonObject loaded = waitForEvent("formLoaded", 1);
        assertEquals("formInteraction", loaded.get("category").getAsString());
        assertData(loaded, "branchId", "tm11", "groupId", "grp21", "luNid", "lp-form-member", "type", "form",
                "source", "RESOURCES", "templateId", "tpl-feedback");
        assertEquals("North", waitForEvent("formDataSubmit", 1).getAsJsonObject("data")
                .getAsJsonObject("formData").get("branch").getAsString());
    }

    /**
     * Takes keys and values in alternating order. Each key must exist in the event's data object,
     * and its value, read as a string, must equal the expected one, so a number such as 3 is
     * compared as "3". With an odd count, the last key has no value, and indexing past the end
     * throws.
     */
    private static void assertData(JsonObject event, String... keysAndValues) {
        JsonObject data = event.getAsJsonObject("data");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertTrue(keysAndValues[i] + " in " + data, data.has(keysAndValues[i]));
            assertEquals(keysAndValues[i] + " in " + data, keysAndValues[i + 1], data.get(keysAndValues[i]).getAsString());
        }
    }

    /**
     * Waits until the backend has that many usage events of the title, and gives the last.
     */
    JsonObject waitForEvent(final String title, final int count) throws Exception {
        // The array carries the last match out of the callable.
        final JsonObject[] last = new JsonObject[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int found = 0;
                // Reads under the server's lock. A state without usageEvents counts as zero events
                // found.
                synchronized (server) {
                    if (server.state().has("usageEvents")) {
                        for (JsonElement event : server.state().getAsJsonArray("usageEvents")) {
                            // Each poll recounts from the start, so last ends as the latest match
                            // in array order. found >= count also passes when there are more
                            // events than asked for.
                            if (title.equals(event.getAsJsonObject().get("title").getAsString())) {
                                found++;
                                last[0] = event.getAsJsonObject();
                            }
                        }
                    }
                }
                return found >= count;
            }
        });
        // Returns the last matching event seen in the final, passing poll.
        return last[0];
    }
}
