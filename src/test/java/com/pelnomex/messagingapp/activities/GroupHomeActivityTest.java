/*
 * Tests that the chat entries on a group's home screen start ChatActivity with the right extras.
 * Each test signs in, opens a group card by position, then taps a chat entry and inspects the next
 * started Intent. A learning group's chat lets members write, while a broadcast group's messages
 * are read-only and its ask-question entry opens a writable one-to-one chat.
 */
package com.pelnomex.messagingapp.activities;

import android.content.Intent;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.BackendTest;
import com.pelnomex.messagingapp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A group's chat tab opens its chats with what the chat screen needs.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupHomeActivityTest extends BackendTest {

    /**
     * waitForGroupCards gets position + 1 so the card asked for exists; for position 1 it waits
     * for at least 2 cards before getChildAt(1) is clicked.
     */
    private GroupHomeActivity openGroup(int position) throws Exception {
        HomeActivity home = TestSupport.signIn("9000000101", "asha1234");
        TestSupport.waitForGroupCards(home, position + 1).getChildAt(position).performClick();
        return TestSupport.nextScreen(GroupHomeActivity.class);
    }

    @Test
    public void groupChatOfALearningGroupLetsMembersWrite() throws Exception {
        GroupHomeActivity groupHome = openGroup(0);
        TestSupport.tap(groupHome, R.id.ll_group_chat);
        Intent chat = TestSupport.nextScreen(ChatActivity.class).getIntent();

        assertEquals("ch_grp21", chat.getStringExtra("PARAM_CHAT_ID"));
        assertEquals("grp21", chat.getStringExtra("PARAM_GROUP_ID"));
        assertEquals(groupHome.getString(R.string.group_chat), chat.getStringExtra("PARAM_CHAT_TITLE"));
        // The default passed is false, so the check fails unless the extra is actually set to
        // true.
        assertTrue(chat.getBooleanExtra("PARAM_CHAT_CAN_MSG", false));
    }

    @Test
    public void membersOfABroadcastGroupReadItsMessagesAndAskTheirQuestions() throws Exception {
        GroupHomeActivity groupHome = openGroup(1);
        TestSupport.tap(groupHome, R.id.ll_group_chat);
        Intent messages = TestSupport.nextScreen(ChatActivity.class).getIntent();
        assertEquals(groupHome.getString(R.string.messages), messages.getStringExtra("PARAM_CHAT_TITLE"));
        // The default here is true, so a missing extra fails the check; only an explicit false
        // passes.
        assertFalse(messages.getBooleanExtra("PARAM_CHAT_CAN_MSG", true));

        TestSupport.tap(groupHome, R.id.ll_ask_question);
        Intent question = TestSupport.nextScreen(ChatActivity.class).getIntent();
        // The question chat is expected to use the chat id ex_usr101 and address the expertHelp
        // recipient.
        assertEquals("ex_usr101", question.getStringExtra("PARAM_CHAT_ID"));
        assertEquals("expertHelp", question.getStringExtra("PARAM_CHAT_TO_USER_ID"));
        assertTrue(question.getBooleanExtra("PARAM_CHAT_CAN_MSG", false));
    }
}
