package com.pelnomex.messagingapp.fragments.group;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.base.GroupFragment;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.providers.UsageHandler;

/**
 * The chat tab of a group: a short list of entries, each of which tells the listener what was
 * picked; the host opens the chat or the member list.
 * Learning groups: group chat, contacts and inbox for everyone.
 * Broadcast groups: "messages" (the group chat) for everyone, the inbox of members' questions for
 * admins, and "ask a question" (the member's own chat with the admins) for members.
 */
public class ChatListFragment extends GroupFragment implements View.OnClickListener {

    public enum CHAT_TYPE {
        GROUP_CHAT,
        CONTACTS,
        INBOX,
        ASK_A_QUESTION
    }

    public interface OnChatTypeSelectedListener {
        /**
         * unreadCount is the count shown on the picked entry, 0 when it shows none.
         */
        void onChatTypeSelected(CHAT_TYPE chatType, int unreadCount);
    }

    private OnChatTypeSelectedListener onChatTypeSelectedListener;
    private TextView tvGroupChatUnseen;
    private int groupNotifCount;

    public ChatListFragment() {

    }

    public void setOnChatTypeSelectedListener(OnChatTypeSelectedListener onChatTypeSelectedListener) {
        this.onChatTypeSelectedListener = onChatTypeSelectedListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A page the pager restores after re-creation never had the setter called.
        if (onChatTypeSelectedListener == null && context instanceof OnChatTypeSelectedListener) {
            onChatTypeSelectedListener = (OnChatTypeSelectedListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);

        GroupModel groupModel = groupHomeActivity().groupModel();
        boolean isBroadcast = groupModel.isBroadCastGroup();
        boolean isAdmin = groupModel.isUserAdmin();

        // Same title and picture as the chat screen gives the group chat.
        ImageView ivGroupChat = view.findViewById(R.id.iv_group_chat);
        TextView tvGroupChat = view.findViewById(R.id.tv_group_chat);
        ivGroupChat.setImageResource(isBroadcast ? R.drawable.picto_messages : R.drawable.picto_group_chat);
        tvGroupChat.setText(isBroadcast ? R.string.messages : R.string.group_chat);
        tvGroupChatUnseen = view.findViewById(R.id.tv_group_chat_unseen);

        View viewGroupChat = view.findViewById(R.id.ll_group_chat);
        View viewContacts = view.findViewById(R.id.ll_contacts);
        View viewInbox = view.findViewById(R.id.ll_inbox);
        View viewAskQuestion = view.findViewById(R.id.ll_ask_question);

        viewContacts.setVisibility(!isBroadcast ? View.VISIBLE : View.GONE);
        viewInbox.setVisibility(!isBroadcast || isAdmin ? View.VISIBLE : View.GONE);
        viewAskQuestion.setVisibility(isBroadcast && !isAdmin ? View.VISIBLE : View.GONE);

        viewGroupChat.setOnClickListener(this);
        viewContacts.setOnClickListener(this);
        viewInbox.setOnClickListener(this);
        viewAskQuestion.setOnClickListener(this);

        // A count that arrived before the view existed is shown now.
        showGroupNotifCount();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tvGroupChatUnseen = null;
    }

    @Override
    public void onClick(View view) {
        CHAT_TYPE chatType;
        UsageHandler.CLICK_EVENT_TITLE eventTitle;
        switch (view.getId()) {
            case R.id.ll_group_chat:
                chatType = CHAT_TYPE.GROUP_CHAT;
                eventTitle = UsageHandler.CLICK_EVENT_TITLE.GROUP_CHAT;
                break;
            case R.id.ll_contacts:
                chatType = CHAT_TYPE.CONTACTS;
                eventTitle = UsageHandler.CLICK_EVENT_TITLE.GROUP_CONTACTS;
                break;
            case R.id.ll_inbox:
                chatType = CHAT_TYPE.INBOX;
                eventTitle = UsageHandler.CLICK_EVENT_TITLE.INBOX;
                break;
            case R.id.ll_ask_question:
                chatType = CHAT_TYPE.ASK_A_QUESTION;
                eventTitle = UsageHandler.CLICK_EVENT_TITLE.ASK_A_QUESTION;
                break;
            default:
                return;
        }
        UsageHandler.eventClickedOn(eventTitle, new Pair<>("groupId", groupHomeActivity().groupModel().getId()));
        if (onChatTypeSelectedListener != null) {
            onChatTypeSelectedListener.onChatTypeSelected(chatType,
                    chatType == CHAT_TYPE.GROUP_CHAT ? groupNotifCount : 0);
        }
    }

    /**
     * Unread messages of the group chat (sent for broadcast groups only). Kept, so a view made
     * later shows it too.
     */
    public void onGroupNotifCountChange(int count) {
        groupNotifCount = count;
        showGroupNotifCount();
    }

    private void showGroupNotifCount() {
        if (tvGroupChatUnseen == null) {
            return;
        }
        // Like the tab badge: shown only for a positive count.
        if (groupNotifCount > 0) {
            tvGroupChatUnseen.setVisibility(View.VISIBLE);
            tvGroupChatUnseen.setText(String.valueOf(groupNotifCount));
        } else {
            tvGroupChatUnseen.setVisibility(View.GONE);
        }
    }
}
