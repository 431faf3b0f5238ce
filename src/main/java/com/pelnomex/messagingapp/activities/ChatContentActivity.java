package com.pelnomex.messagingapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPAudioFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPDocumentFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPFormFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPImageFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPPdfFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPVideoFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPYoutubeFragment;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.utils.Constants;

/**
 * Shows one data item of a chat message (started by ChatActivity.showChatContent) in the content
 * page of its type, the way LPContentPagerAdapter does for lesson items, with the chat as the
 * usage source. Extras: PARAM_CHAT_DATA_JSON (ChatData), PARAM_GROUP_ID, PARAM_MSG_ID,
 * PARAM_CHAT_ID, PARAM_LP_PUBLISHED_ON, PARAM_LP_DEADLINE (long). PARAM_IS_SHARE is also put by
 * the caller, but no page depends on it.
 */
public class ChatContentActivity extends PelnomexBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_content);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ChatData chatData = ChatData.fromJson(getIntent().getStringExtra("PARAM_CHAT_DATA_JSON"));
        setTitle(chatData.getName());

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = generateFragment(chatData);
            // The page is told it is on screen before it is added, as the pager of the lesson
            // screen does; the content pages load and report usage only when visible.
            fragment.setUserVisibleHint(true);
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        } else {
            // A page restored after recreation is told again, as a pager does with its restored
            // pages.
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is handled as back, so a full-screen video leaves full screen first.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any type without a page of its own falls back to an image page, as in
     * LPContentPagerAdapter. A video that is not from YouTube plays in the video page.
     */
    private Fragment generateFragment(ChatData chatData) {
        Fragment fragment = new LPImageFragment();
        Bundle arguments = new Bundle();
        arguments.putString("PARAM_CONTENT_URL", chatData.getPath());

        switch (chatData.getType()) {
            case pdf:
                fragment = new LPPdfFragment();
                break;
            case html:
                fragment = new LPDocumentFragment();
                break;
            case image:
                fragment = new LPImageFragment();
                break;
            case video:
                if (chatData.getSourceType() == Constants.CHAT_DATA_SOURCE_TYPE.youtube) {
                    fragment = new LPYoutubeFragment();
                    // The YouTube page reads the video id from this argument.
                    arguments.putString("PARAM_CONTENT_URL", chatData.getYoutubeVideoId());
                } else {
                    fragment = new LPVideoFragment();
                }
                break;
            case audio:
                fragment = new LPAudioFragment();
                break;
            case form:
                fragment = new LPFormFragment();
                arguments.putString("PARAM_TEMPLATE_ID", chatData.getTemplateId());
                arguments.putBoolean("PARAM_IS_MEMBER_ONLY_FORM", chatData.onlyForMember());
                arguments.putBoolean("PARAM_IS_USER_MEMBER", !PelnomexApp.userModel().isAdmin());
                break;
        }

        // Chat items carry no ref id, so PARAM_REF_ID stays unset (the URL is signed without one).
        arguments.putString("PARAM_CONTENT_NID", chatData.getNid());
        arguments.putString("PARAM_LU_NAME", chatData.getName());
        arguments.putString("PARAM_GROUP_ID", getIntent().getStringExtra("PARAM_GROUP_ID"));
        arguments.putString("PARAM_CHAT_ID", getIntent().getStringExtra("PARAM_CHAT_ID"));
        arguments.putString("PARAM_MSG_ID", getIntent().getStringExtra("PARAM_MSG_ID"));
        arguments.putBoolean("PARAM_IS_MOCK_TEST", PelnomexApp.getSelectedGroupModel().isMockTest());
        arguments.putLong("PARAM_LP_PUBLISHED_ON", getIntent().getLongExtra("PARAM_LP_PUBLISHED_ON", 0));
        arguments.putLong("PARAM_LP_DEADLINE", getIntent().getLongExtra("PARAM_LP_DEADLINE", 0));
        arguments.putSerializable("PARAM_LU_SOURCE_TYPE", Constants.LU_SOURCE_TYPE.CHAT);
        fragment.setArguments(arguments);
        return fragment;
    }
}
