/*
 * Shows one chat of a group and sends to it, backed by a Firebase Realtime Database location for
 * that group and chat. onCreateView reads the chat id, recipient and send permission from the
 * arguments and the group from ChatActivity. It then attaches this fragment as a child listener on
 * the newest messages. Each added or changed message passes a filter, goes into ChatMsgAdapter,
 * and starts background tasks that stamp it seen and fetch its seen count. Text goes out through
 * sendMessage as a pushed child; attachments push a caption message first and hand its key to
 * ChatProvider for the upload.
 */
package com.pelnomex.messagingapp.fragments.group.chat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.ChatActivity;
import com.pelnomex.messagingapp.adapters.ChatMsgAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.model.chat.ChatMsg;
import com.pelnomex.messagingapp.providers.ChatProvider;
import com.pelnomex.messagingapp.providers.UnreadCountProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.AsyncTaskCompat;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.File;

public class ChatDetailFragment extends Fragment implements TextWatcher, TextView.OnEditorActionListener,
        ChildEventListener, ChatMsgAdapter.OnChatItemClickListner, ChatActivity.OnChatFileAttachedListner {

    private static final String TAG = "ChatDetailFragment";

    private RecyclerView recyclerViewChat;
    private LinearLayoutManager layoutManager;
    private ChatMsgAdapter chatMsgAdapter;
    private ImageButton ibtnAttach;
    private ImageButton ibtnSend;
    private ImageButton ibtnScrollToBottom;
    private EditText etMessage;
    private DatabaseReference chatFbaseDbRef;
    private String chatId;
    private String groupId;
    /**
     * Read from the arguments; false hides the compose block in onViewCreated.
     */
    private boolean canMsg;
    private String toUserId;
    /**
     * Set only when onPause actually removed the listener. onResume therefore re-adds it only
     * then, not on the first resume, where onCreateView already added it.
     */
    private boolean isPaused;

    /**
     * Size of the message window loaded from the database. onCreateView raises it to the unread
     * count when that is 50 or more.
     */
    private int loadMsgCount = 50;

    private View.OnClickListener onAttachClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(chatActivity() == null)
                return;
            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.ATTACH_ICON,
                    new Pair<String, Object>("groupId", groupId),
                    new Pair<String, Object>("chatId", chatId));
            // This fragment is passed as the attach listener, so the chosen file comes back
            // through onChatFileAttached.
            chatActivity().showAttachmentScreen(ChatDetailFragment.this);
        }
    };

    private View.OnClickListener onSendClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Whitespace-only text is ignored here even though afterTextChanged enables the button
            // for any character. The untrimmed text is what gets sent.
            if(etMessage.getText().toString().trim().length() > 0) {
                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.SEND_MESSAGE,
                        new Pair<String, Object>("groupId", groupId),
                        new Pair<String, Object>("chatId", chatId));
                sendMessage(etMessage.getText().toString(), Constants.FBASE_CHAT_TYPE.chat, null);
                etMessage.setText("");
            }
        }
    };

    private View.OnClickListener onScrollClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            scrollToEnd();
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int endPos = layoutManager.findLastVisibleItemPosition();
            // The list counts as at the end when the last visible row is the last item, e.g. 60
            // items with row 59 visible. The jump button is hidden only then.
            boolean scrollEnd = endPos == chatMsgAdapter.getItemCount() - 1;
            showHideScrollButton(scrollEnd);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat_detail, container, false);

        // Without a user or group model, the bare layout is returned with nothing wired up.
        // chatFbaseDbRef stays null, so the listener guards in onPause, onResume and onDestroy do
        // nothing.
        if(PelnomexApp.userModel() == null || chatActivity().groupModel() == null)
            return v;

        ImageView ivUserAvatar = v.findViewById(R.id.iv_user_avatar);
        ivUserAvatar.setImageResource(PelnomexApp.userModel().getProfileAvatarResource());

        //Get the chat information from the args
        chatId = getArguments().getString("PARAM_CHAT_ID");
        toUserId = getArguments().getString("PARAM_CHAT_TO_USER_ID");
        canMsg = getArguments().getBoolean("PARAM_CHAT_CAN_MSG");
        groupId = chatActivity().groupModel().getId();
        // Example: an unreadCount of 80 loads the last 80 messages, so every unread one is in the
        // window. An unreadCount of 12, or a missing key read as 0, loads 50.
        loadMsgCount = getArguments().getInt("unreadCount") >= 50 ?
                getArguments().getInt("unreadCount") : 50;

        //Initilaize recycler view
        recyclerViewChat = v.findViewById(R.id.rv_chat_msgs);
        layoutManager = new LinearLayoutManager(container.getContext());
        // Stacking from the end keeps the newest messages at the bottom and the list anchored
        // there.
        layoutManager.setStackFromEnd(true);
        recyclerViewChat.setLayoutManager(layoutManager);
        chatMsgAdapter = new ChatMsgAdapter(this, chatActivity().groupModel(), PelnomexUtils.isGroupChat(chatId));
        recyclerViewChat.setAdapter(chatMsgAdapter);
        recyclerViewChat.addOnScrollListener(scrollListener);

        //Initilaize attach button
        ibtnAttach = v.findViewById(R.id.ibtn_attach);
        ibtnAttach.setOnClickListener(onAttachClick);

        //Initialize send button
        ibtnSend = v.findViewById(R.id.ibtn_send);
        ibtnSend.setOnClickListener(onSendClick);

        ibtnScrollToBottom = v.findViewById(R.id.ibtn_scroll_to_bottom);
        ibtnScrollToBottom.setOnClickListener(onScrollClick);

        // Must follow setOnClickListener, which makes the view clickable; the button stays off
        // until afterTextChanged sees text.
        ibtnSend.setClickable(false);

        //Initilaize edit text
        etMessage = v.findViewById(R.id.et_message);
        etMessage.setOnEditorActionListener(this);
        etMessage.addTextChangedListener(this);

        //Setup firebase
        setupFirebaseDatabases();

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the listener removed while the screen is hidden, no messages are delivered, stamped
        // seen or counted in that time.
        if(chatFbaseDbRef != null) {
            isPaused = true;
            chatFbaseDbRef.removeEventListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isPaused) {
            if(chatFbaseDbRef != null)
                loadChatMsgs();
        }
        isPaused = false;
        // Runs on every resume, clearing the unread counter for this chat while it is on screen.
        new UnreadCountProvider(chatActivity()).resetCount(groupId, chatId);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If user is not allowed to msg. dont show the block.
        if(!canMsg)
            view.findViewById(R.id.rl_sending_block).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(chatFbaseDbRef != null)
            chatFbaseDbRef.removeEventListener(this);
        if(chatMsgAdapter != null)
            chatMsgAdapter.reset();
    }

    /**
     * Skipped when the activity is gone or finishing, which leaves chatFbaseDbRef null;
     * sendMessage and loadChatMsgs rely on it being set.
     */
    private void setupFirebaseDatabases() {
        if(getActivity() == null || getActivity().isFinishing())
            return;
        chatFbaseDbRef = PelnomexUtils.firebaseForChatMessages(groupId, chatId);
        loadChatMsgs();
    }

    private void loadChatMsgs() {
        // Push keys sort by creation time, so ordering by key and taking the last loadMsgCount
        // gives the newest messages in order. Messages created later still arrive through
        // onChildAdded.
        chatFbaseDbRef.orderByKey().limitToLast(loadMsgCount).addChildEventListener(this);
    }

    /**
     * doInBackground only registers a one-shot read. The value arrives later in the Firebase
     * callback, which updates the adapter.
     */
    private class GetNoOfSeenTask extends AsyncTask<Void, Void, Void> {

        String msgId;
        public GetNoOfSeenTask(String msgId) {
            this.msgId = msgId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            PelnomexUtils.firebaseForChatMsgSeenCount(groupId, msgId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // An absent count node reads as 0.
                    int count = dataSnapshot.getValue() != null ? dataSnapshot.getValue(Integer.class) : 0;
                    chatMsgAdapter.updateMsgSeenCount(msgId, count);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            return null;
        }
    }

    /**
     * Records when the current user first saw a message, and logs the read event with the root
     * chat and message ids, which may be null.
     */
    private class UpdateSeenTimestampTask extends AsyncTask<Void, Void, Void> {

        private String msgId;
        @Nullable
        private String rootChatid;
        @Nullable
        private String rootMessageId;

        public UpdateSeenTimestampTask(@NonNull String msgId, @Nullable String rootChatid, @Nullable String rootMessageId) {
            this.msgId = msgId;
            this.rootChatid = rootChatid;
            this.rootMessageId = rootMessageId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            PelnomexUtils.firebaseForSeenTimestampUpdate(PelnomexApp.userId(), msgId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Written only when no seenTimestamp exists yet, so an already-seen
                            // message keeps its first time and is not logged as read again.
                            // ServerValue.TIMESTAMP has the server fill in its own clock.
                            if(dataSnapshot.getValue() == null || !dataSnapshot.hasChild("seenTimestamp")) {
                                dataSnapshot.getRef().child("seenTimestamp").setValue(ServerValue.TIMESTAMP);
                                UsageHandler.eventCommunication(UsageHandler.COMM_EVENT_TITLE.MESSAGE_READ,
                                        new Pair<String, Object>("groupId", groupId),
                                        new Pair<String, Object>("chatId", chatId),
                                        new Pair<String, Object>("messageId", msgId),
                                        new Pair<String, Object>("rootChatId", rootChatid),
                                        new Pair<String, Object>("rootMessageId", rootMessageId)
                                );
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
            return null;
        }
    }

    private ChatActivity chatActivity() {
        // Returns null once the fragment is detached from its activity.
        return ((ChatActivity) getActivity());
    }

    private void scrollToEnd() {
        recyclerViewChat.smoothScrollToPosition(chatMsgAdapter.getItemCount()-1);
    }

    private void showHideScrollButton(boolean isEnd) {
        ibtnScrollToBottom.setVisibility(isEnd ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        final String msgId = dataSnapshot.getKey();
        ChatMsg msg = dataSnapshot.getValue(ChatMsg.class);

        // Messages lacking a type or sender, or not visible to this user, are dropped before they
        // reach the adapter.
        if(msg.getType() == null || msg.getBy() == null || !msg.isVisibleToMe())
            return;

        //Save message at last.
        chatMsgAdapter.insertMsg(msgId, msg);

        // The subtitle follows the most recently delivered message, which after the ordered
        // initial load is the newest one.
        chatActivity().setSubTitle(String.format(getString(R.string.last_msg_at), msg.getMsgTime()));

        // Only incoming messages with status value 1 are stamped seen.
        if(!msg.isFromMe() && msg.getMessageStatus() == 1) {
            AsyncTaskCompat.executeParallel(new UpdateSeenTimestampTask(msgId, msg.getRootChatId(), msg.getRootMessageId()));
        }

        // Seen counts are fetched for every delivered message, including this user's own.
        AsyncTaskCompat.executeParallel(new GetNoOfSeenTask(msgId));

        // Every delivered message scrolls the list to the bottom and hides the activity's loader.
        scrollToEnd();

        chatActivity().hideLoader();
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        final String msgId = dataSnapshot.getKey();
        ChatMsg msg = dataSnapshot.getValue(ChatMsg.class);

        // Same filter as onChildAdded. A change that makes a message invisible to this user is
        // skipped, leaving the adapter's earlier copy as it was.
        if(msg.getType() == null || msg.getBy() == null || !msg.isVisibleToMe())
            return;

        //Update the existing message.
        chatMsgAdapter.updateMsg(msgId, msg);

        // Changes are stamped and re-counted like new messages, but they do not scroll the list or
        // touch the subtitle.
        if(!msg.isFromMe() && msg.getMessageStatus() == 1) {
            AsyncTaskCompat.executeParallel(new UpdateSeenTimestampTask(msgId, msg.getRootChatId(), msg.getRootMessageId()));
        }

        AsyncTaskCompat.executeParallel(new GetNoOfSeenTask(msgId));
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {

    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any character, spaces included, switches the send button on and its icon to the active
        // one.
        if(etMessage.getText().length() > 0) {
            ibtnSend.setClickable(true);
            ibtnSend.setImageResource(R.drawable.ic_picto_send);
        }
        else {
            ibtnSend.setClickable(false);
            ibtnSend.setImageResource(R.drawable.ic_picto_send_disabled);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // With no key event, as from an IME action button, the action is left to the system.
        if(keyEvent == null)
            return false;
        // Every key event is consumed, but only Enter's ACTION_DOWN sends, so one press (down then
        // up) sends once. onSendClick ignores its view argument, so null is fine.
        if (keyEvent != null &&(keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            onSendClick.onClick(null);
        }
        return true;
    }

    /**
     * The caption message is pushed first so that its key exists for ChatProvider to tie the
     * upload to that message. The same ChatData goes into both.
     */
    @Override
    public void onChatFileAttached(String path, String caption, ChatActivity.ATTACHMENT_TYPE attachment_type) {
        // Build CharData
        ChatData chatData = buildChatData(attachment_type, path);

        // Send message with just caption text
        String msgId = sendMessage(caption, Constants.FBASE_CHAT_TYPE.attachment, chatData);

        // Upload file
        new ChatProvider().uploadFile(attachment_type, path, msgId, groupId, chatId, chatData, caption);
    }

    /**
     * Starts from an image with the amazon source type, named after the file's last path segment.
     * For example, a DOCUMENT at x/report.pdf gives report.pdf, pdf, amazon. A YOUTUBE attachment
     * keeps its path as the data's path, has its name emptied, and is marked uploaded at once.
     */
    private ChatData buildChatData(ChatActivity.ATTACHMENT_TYPE attachment_type, String path) {
        String fileName = "";

        Constants.CHAT_DATA_TYPE dataType = Constants.CHAT_DATA_TYPE.image;
        Constants.CHAT_DATA_SOURCE_TYPE sourceType = Constants.CHAT_DATA_SOURCE_TYPE.amazon;

        File f = new File(path);
        fileName = f.getName();

        switch (attachment_type) {
            case IMAGE:
                dataType = Constants.CHAT_DATA_TYPE.image;
                break;
            case VIDEO:
                dataType = Constants.CHAT_DATA_TYPE.video;
                break;
            case YOUTUBE:
                dataType = Constants.CHAT_DATA_TYPE.video;
                sourceType = Constants.CHAT_DATA_SOURCE_TYPE.youtube;
                fileName = "";
                break;
            case DOCUMENT:
                dataType = Constants.CHAT_DATA_TYPE.pdf;
                break;
            case AUDIO:
                dataType = Constants.CHAT_DATA_TYPE.audio;
                break;
        }

        ChatData data = new ChatData(fileName, dataType, sourceType);

        if(attachment_type == ChatActivity.ATTACHMENT_TYPE.YOUTUBE) {
            data.setPath(path);
            data.setIsUploaded(true);
        }

        return  data;
    }

    /**
     * push() creates a new child with a unique, time-ordered key before anything is written, so
     * the key can be returned and used for the upload. Only plain-text messages log the creation
     * event.
     */
    private String sendMessage(String text, Constants.FBASE_CHAT_TYPE chatType, @Nullable ChatData attachedData) {
        ChatMsg message = new ChatMsg(chatType, toUserId, PelnomexApp.userModel().getId(), text);
        if(attachedData != null)
            message.insertChatData(attachedData);

        // chatFbaseDbRef must already be set by setupFirebaseDatabases before any send.
        DatabaseReference ref = chatFbaseDbRef.push();
        ref.setValue(message);

        if(attachedData == null) {
            UsageHandler.eventCommunication(UsageHandler.COMM_EVENT_TITLE.NEW_MESSAGE_CREATED,
                    new Pair<String, Object>("chatId", chatId),
                    new Pair<String, Object>("messageId", ref.getKey()),
                    new Pair<String, Object>("groupId", groupId),
                    new Pair<String, Object>("messageText", text),
                    new Pair<String, Object>("source", "compose"),
                    new Pair<String, Object>("luType", ""),
                    new Pair<String, Object>("luNid", "")
            );
        }

        return ref.getKey();
    }

    @Override
    public void onChatDataClick(String msgId, ChatData chatData, View v, boolean forced) {
        // Without forced, content opens only when the activity is attached and the data is
        // uploaded and not failed; forced skips every check.
        if(!forced && (chatActivity() == null || chatData.isFailed() || !chatData.isUploaded())) {
            return;
        }
        chatActivity().showChatContent(msgId, chatData, forced);
    }

    @Override
    public void onChatFileTrendClick(ChatData chatData) {
        if(chatActivity() != null)
            chatActivity().showChatFileTrendFragment(chatData);
    }

    @Override
    public void onChatMsgInfoClick(String msgId, String msgText) {
        if(chatActivity() != null)
            chatActivity().showChatMsgInfoFragment(msgId, msgText);
    }
}
