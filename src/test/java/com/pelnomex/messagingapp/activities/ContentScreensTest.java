/*
 * Robolectric tests for the screens that show a single item: lesson-plan pages, chat attachments
 * and a web page. Each test builds its activity directly from an Intent rather than through
 * sign-in, so the @Before step loads an organisation configuration, a user and a selected group
 * from the test backend's state into the app's static holders first. Attachment tests share
 * helpers that build the chat Intent and fetch the fragment the activity placed in its container.
 * One test holds the backend's lock while the screen is torn down, so the backend's reply can only
 * arrive after the screen is destroyed.
 */
package com.pelnomex.messagingapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.TestSupport;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.group.PelnomexWebviewActivity;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPAudioFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPPdfFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPYoutubeFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LesPlanDetailFragment;
import com.pelnomex.messagingapp.model.config.AppConfig;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.login.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens that show one piece of content: a lesson plan's items, a chat attachment, a web
 * page.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest extends BackendTest {

    @Before
    public void selectUserAndGroup() throws Exception {
        // Runs before each test, so every screen built here finds a configuration (org2), a user
        // (usr101) and a selected group (grp21) already set, each parsed from the backend's JSON
        // state.
        PelnomexApp.setAppConfig(PelnomexApp.gson().fromJson(server.state().getAsJsonObject("orgs").get("org2"), AppConfig.class));
        PelnomexApp.setUserModel(UserModel.fromJson(server.state().getAsJsonObject("users").get("usr101").toString()));
        PelnomexApp.setSelectedGroupModel(GroupModel.fromJson(server.state().getAsJsonObject("groups").get("grp21").toString()));
    }

    @Test
    public void lessonContentReturnsTheLastItemShown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LesPlanContentActivity.class)
                .putExtra("PARAM_LP_CHILD_NODES_JSON", "[{\"id\":\"n1\",\"name\":\"Intro\",\"type\":\"image\",\"url\":\"a.png\"},"
                        + "{\"id\":\"n2\",\"name\":\"Rates\",\"type\":\"image\",\"url\":\"b.png\"}]")
                .putExtra("PARAM_LP_SELECTED_NODE_POS", 0)
                .putExtra("PARAM_LP_SELECTED_NODE_ID", "n1")
                .putExtra("PARAM_LP_CONTENT_TYPE", LesPlanDetailFragment.CONTENT_TYPE.LES_PLANS);
        // setup() drives the activity through create, start and resume, so the pager has both
        // nodes and starts on position 0, matching the selected node n1.
        LesPlanContentActivity content = Robolectric.buildActivity(LesPlanContentActivity.class, intent).setup().get();

        ((ViewPager) content.findViewById(R.id.view_pager)).setCurrentItem(1);
        // After paging to the second item, back press is expected to finish with RESULT_OK and
        // report the node now on screen (n2), not the n1 it was started with.
        content.onBackPressed();

        assertTrue(content.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(content).getResultCode());
        assertEquals("n2", shadowOf(content).getResultIntent().getStringExtra("PARAM_LP_SELECTED_NODE_ID"));
    }

    @Test
    public void chatAttachmentOpensInThePageForItsType() {
        // A pdf with an amazon source is expected to load LPPdfFragment and take the attachment's
        // name as the screen title.
        ChatContentActivity pdf = Robolectric.buildActivity(ChatContentActivity.class, chatData(
                "{\"name\":\"Rates\",\"type\":\"pdf\",\"sourceType\":\"amazon\",\"path\":\"docs/rates.pdf\",\"nid\":\"n9\"}")).setup().get();
        assertTrue(page(pdf) instanceof LPPdfFragment);
        assertEquals("Rates", pdf.getTitle().toString());

        // A youtube video is expected to load LPYoutubeFragment with just the 11-character id
        // after the youtu.be host as its URL argument.
        ChatContentActivity video = Robolectric.buildActivity(ChatContentActivity.class, chatData(
                "{\"name\":\"Talk\",\"type\":\"video\",\"sourceType\":\"youtube\",\"path\":\"https://youtu.be/abcdefghijk\"}")).setup().get();
        assertTrue(page(video) instanceof LPYoutubeFragment);
        assertEquals("abcdefghijk", page(video).getArguments().getString("PARAM_CONTENT_URL"));
    }

    @Test
    public void aChatAudioLeftBeforeItsUrlIsSignedPlaysNothing() throws Exception {
        TestSupport.mediaPlaysTwoSeconds();
        Fragment audio;
        // The backend answers the signing only once the screen is gone.
        synchronized (server) {
            org.robolectric.android.controller.ActivityController<ChatContentActivity> controller = Robolectric.buildActivity(
                    ChatContentActivity.class, chatData("{\"name\":\"Note\",\"type\":\"audio\",\"sourceType\":\"amazon\","
                            + "\"path\":\"voiceNotes/vn-pdf-1.mp3\",\"nid\":\"n9\"}")).setup();
            audio = page(controller.get());
            controller.pause().stop().destroy();
        }
        // Lets the backend's reply, held back until the block above ended, reach the destroyed
        // screen.
        TestSupport.waitForRequests();
        // Reads the fragment's private player by reflection; null means the late reply created no
        // player for a screen that is already gone.
        java.lang.reflect.Field player = LPAudioFragment.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        assertEquals(null, player.get(audio));
    }

    @Test
    public void webPageShowsItsTitleAndLoadsTheUrl() {
        PelnomexWebviewActivity web = Robolectric.buildActivity(PelnomexWebviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PelnomexWebviewActivity.class)
                        .putExtra("PARAM_WEBVIEW_TITLE", "Quarterly check")
                        .putExtra("PARAM_WEBVIEW_URL", server.url() + "/exam")).setup().get();

        assertEquals("Quarterly check", web.getTitle().toString());
        // The shadow WebView records the last URL loaded, which must equal the PARAM_WEBVIEW_URL
        // extra unchanged.
        assertEquals(server.url() + "/exam", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private static Intent chatData(String json) {
        return new Intent(RuntimeEnvironment.getApplication(), ChatContentActivity.class)
                .putExtra("PARAM_CHAT_DATA_JSON", json).putExtra("PARAM_GROUP_ID", "grp21")
                .putExtra("PARAM_CHAT_ID", "ch_grp21").putExtra("PARAM_MSG_ID", "m1");
    }

    /**
     * The attachment's page is whichever fragment the activity put in fragment_container, so tests
     * check its class to see which type was chosen.
     */
    private static Fragment page(ChatContentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
