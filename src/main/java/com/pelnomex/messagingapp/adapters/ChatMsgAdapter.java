/*
 * Shows a chat conversation as a RecyclerView list, keeping one message per key in two lists that
 * share the same index order, and picking a layout from the message type and whether the current
 * user sent it. insertMsg appends new messages, and for assessment, survey or feedback data it
 * registers the ids with the two info providers and records which message keys show them. The
 * providers call back into this adapter, which looks up the affected keys and redraws those rows,
 * whose holders read the providers' info at bind time. Clicks go to the OnChatItemClickListner
 * given at construction, and the milestone row validates and submits its own feedback form.
 */
package com.pelnomex.messagingapp.adapters;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.model.chat.AdminMilestoneInfo;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.model.chat.ChatMsg;
import com.pelnomex.messagingapp.model.chat.MemberMilestoneInfo;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.providers.ChatProvider;
import com.pelnomex.messagingapp.providers.MilestoneInfoProviders;
import com.pelnomex.messagingapp.providers.SharedAssmtInfoProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.ShareDataView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements both provider listener interfaces so the providers built in the constructor can call
 * onAssmtInfoChanged and onMilestoneInfoChanged on this adapter.
 */
public class ChatMsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SharedAssmtInfoProvider.OnSharedAssmtInfoChangeListener, MilestoneInfoProviders.OnMilestoneInfoChangeListener {

    private static final String TAG = "ChatMsgAdapter";

    /**
     * View types 0 to 2 are for messages from others and 3 to 5 for the user's own messages; 6 is
     * for milestones whatever the sender. getItemViewType, onCreateViewHolder and onBindViewHolder
     * must agree on each value, or the holder casts in onBindViewHolder fail.
     */
    private static final int VIEW_TYPE_CHAT = 0;
    private static final int VIEW_TYPE_ATTACHMENT = 1;
    private static final int VIEW_TYPE_SHARE = 2;

    private static final int VIEW_TYPE_CHAT_ME = 3;
    private static final int VIEW_TYPE_ATTACHMENT_ME = 4;
    private static final int VIEW_TYPE_SHARE_ME = 5;

    private static final int VIEW_TYPE_MILESTONE = 6;

    private GroupModel mGroupModel;
    private SharedAssmtInfoProvider sharedAssmtInfoProvider;
    private MilestoneInfoProviders milestoneInfoProviders;

    /**
     * mKeys and mChatMsgs are index-aligned: the key at index i belongs to the message at i, and
     * that index is also the adapter position. Entries are only appended, never removed, and a key
     * appears at most once because insertMsg sends known keys to updateMsg.
     */
    private ArrayList<String> mKeys = new ArrayList<>();
    private ArrayList<ChatMsg> mChatMsgs = new ArrayList<>();
    /**
     * Maps an assessment or survey id to every message key whose first data item has that id, so
     * one change can redraw several rows. Only the first data item's id is indexed here, although
     * every item's id is registered with the provider.
     */
    private HashMap<String, ArrayList<String>> mAssmtIdMsgIdsHashMap = new HashMap<>();
    /**
     * Maps a milestone id to the key of the first message that carried it; later messages with the
     * same id are not recorded.
     */
    private HashMap<String, String> mMlsIdMsgIdHashMap = new HashMap<>();

    private OnChatItemClickListner onChatItemClickListner;
    private boolean isGroupChat;
    private boolean isAdmin;

    /**
     * isAdmin is read once from the group here and handed to both providers, so changes to the
     * user's admin role are not picked up until a new adapter is built.
     */
    public ChatMsgAdapter(OnChatItemClickListner onChatItemClickListner, GroupModel groupModel, boolean isGroupChat) {
        this.onChatItemClickListner = onChatItemClickListner;
        this.mGroupModel = groupModel;
        this.isGroupChat = isGroupChat;
        this.isAdmin = groupModel.isUserAdmin();
        this.sharedAssmtInfoProvider = new SharedAssmtInfoProvider(isAdmin, groupModel.getId(), this);
        this.milestoneInfoProviders = new MilestoneInfoProviders(isAdmin, this);
    }

    /**
     * Only the providers are reset; the message lists and lookup maps keep their contents.
     */
    public void reset() {
        sharedAssmtInfoProvider.reset();
        milestoneInfoProviders.reset();
    }

    /**
     * A key that is already present becomes an in-place update and its data ids are not registered
     * again. A new message goes to the end: with 3 messages stored, it lands at index 3 and
     * notifyItemInserted(3) is sent.
     */
    public void insertMsg(String key, ChatMsg chatMsg) {

        if (mKeys.contains(key)) {
            updateMsg(key, chatMsg);
            return;
        }

        mChatMsgs.add(chatMsg);
        mKeys.add(key);
        notifyItemInserted(mChatMsgs.size() - 1);

        // Messages with no data need no provider lookups, so nothing more is done for them.
        if (!chatMsg.hasData()) {
            return;
        }

        // The branch is chosen from the first data item's type only; the mixed types that may
        // follow it do not change the choice.
        if (chatMsg.firstData().getType() == Constants.CHAT_DATA_TYPE.assessment || chatMsg.firstData().getType() == Constants.CHAT_DATA_TYPE.survey) {
            String assmtId = chatMsg.firstData().getNid();
            if (mAssmtIdMsgIdsHashMap.containsKey(assmtId)) {
                mAssmtIdMsgIdsHashMap.get(assmtId).add(key);
            } else {
                // The double-brace initialiser builds an ArrayList that already holds this key
                // when it enters the map.
                mAssmtIdMsgIdsHashMap.put(assmtId, new ArrayList<String>() {{
                    add(key);
                }});
            }

            // Every data item in the message is registered with the assessment provider, not only
            // the first one.
            for (ChatData chatData : chatMsg.getData()) {
                sharedAssmtInfoProvider.addAssmt(chatData.getNid());
            }
        } else if (chatMsg.firstData().getType() == Constants.CHAT_DATA_TYPE.feedback) {
            String mlsId = chatMsg.firstData().getNid();
            if (!mMlsIdMsgIdHashMap.containsKey(mlsId)) {
                mMlsIdMsgIdHashMap.put(mlsId, key);
            }
            // The milestone is registered with the provider even when its id is already mapped to
            // an earlier message key.
            milestoneInfoProviders.addMilestone(chatMsg.firstData().getNid());
        }
    }

    /**
     * Unknown keys are ignored. Swapping in the new object lets getItemViewType recompute the
     * type, so an updated message can change its layout.
     */
    public void updateMsg(String key, ChatMsg chatMsg) {
        int idx = mKeys.indexOf(key);
        if (idx != -1) {
            mChatMsgs.set(idx, chatMsg);
            notifyItemChanged(idx);
        }
    }

    /**
     * Mutates the stored message in place rather than replacing it, then redraws only that row.
     */
    public void updateMsgSeenCount(String key, int noOfSeen) {
        int idx = mKeys.indexOf(key);
        if (idx != -1) {
            mChatMsgs.get(idx).setNoOfSeen(noOfSeen);
            notifyItemChanged(idx);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The "me" and "other" variants share a holder class and differ only in layout. An unknown
        // type falls back to the plain chat layout, which matches the default branch of
        // onBindViewHolder.
        LayoutInflater li = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case VIEW_TYPE_CHAT:
                return new ChatViewHolder(li.inflate(R.layout.item_chat_message, parent, false));
            case VIEW_TYPE_ATTACHMENT:
                return new AttachmentViewHolder(li.inflate(R.layout.item_chat_message_attachment, parent, false));
            case VIEW_TYPE_SHARE:
                return new ShareViewHolder(li.inflate(R.layout.item_chat_message_share, parent, false));

            case VIEW_TYPE_CHAT_ME:
                return new ChatViewHolder(li.inflate(R.layout.item_chat_message_me, parent, false));
            case VIEW_TYPE_ATTACHMENT_ME:
                return new AttachmentViewHolder(li.inflate(R.layout.item_chat_message_attachment_me, parent, false));
            case VIEW_TYPE_SHARE_ME:
                return new ShareViewHolder(li.inflate(R.layout.item_chat_message_share_me, parent, false));

            case VIEW_TYPE_MILESTONE:
                return new MilestoneViewHolder(li.inflate(R.layout.item_chat_message_milestone, parent, false));

            default:
                return new ChatViewHolder(li.inflate(R.layout.item_chat_message, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below depend on the holder type created for this view type in
        // onCreateViewHolder.
        ChatMsg chatMsg = mChatMsgs.get(position);

        switch (holder.getItemViewType()) {
            case VIEW_TYPE_CHAT:
            case VIEW_TYPE_CHAT_ME:
                ((ChatViewHolder) holder).bindData(chatMsg);
                break;
            case VIEW_TYPE_ATTACHMENT:
            case VIEW_TYPE_ATTACHMENT_ME:
                ((AttachmentViewHolder) holder).bindData(chatMsg);
                break;
            case VIEW_TYPE_SHARE:
            case VIEW_TYPE_SHARE_ME:
                ((ShareViewHolder) holder).bindData(chatMsg);
                break;
            case VIEW_TYPE_MILESTONE:
                ((MilestoneViewHolder) holder).bindData(chatMsg);
                break;
            default:
                ((ChatViewHolder) holder).bindData(chatMsg);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Milestone messages are not split by sender. Unknown message types are drawn as plain
        // chat.
        ChatMsg chatMsg = mChatMsgs.get(position);

        switch (chatMsg.getType()) {
            case milestone:
                return VIEW_TYPE_MILESTONE;
            case chat:
                return chatMsg.isFromMe() ? VIEW_TYPE_CHAT_ME : VIEW_TYPE_CHAT;
            case attachment:
                return chatMsg.isFromMe() ? VIEW_TYPE_ATTACHMENT_ME : VIEW_TYPE_ATTACHMENT;
            case share:
                return chatMsg.isFromMe() ? VIEW_TYPE_SHARE_ME : VIEW_TYPE_SHARE;
            default:
                return chatMsg.isFromMe() ? VIEW_TYPE_CHAT_ME : VIEW_TYPE_CHAT;
        }
    }

    @Override
    public int getItemCount() {
        return mChatMsgs.size();
    }

    /**
     * A null entry means no message showing this assessment has been inserted, so nothing is
     * redrawn.
     */
    @Override
    public void onAssmtInfoChanged(String assmtId) {
        if (mAssmtIdMsgIdsHashMap.get(assmtId) != null) {
            for (String msgId : mAssmtIdMsgIdsHashMap.get(assmtId)) {
                updateMsgCard(msgId);
            }
        }
    }

    @Override
    public void onMilestoneInfoChanged(String mlsId) {
        // Only the first message recorded for the milestone id is redrawn.
        String msgId = mMlsIdMsgIdHashMap.get(mlsId);
        if (msgId != null) {
            updateMsgCard(msgId);
        }
    }

    /**
     * Every key in the lookup maps was added to mKeys first by insertMsg and is never removed, so
     * the index lookup finds the row.
     */
    void updateMsgCard(String msgId) {
        notifyItemChanged(mKeys.indexOf(msgId));
    }

    /**
     * isShare is true when the message's chat type is share. The view argument is the tapped
     * thumbnail for attachments and null for share items.
     */
    public interface OnChatItemClickListner {
        void onChatDataClick(String key, ChatData chatData, View view, boolean isShare);

        void onChatFileTrendClick(ChatData chatData);

        void onChatMsgInfoClick(String key, String by);
    }

    /**
     * Base holder for all row kinds. Subclasses call super.bindData first and then bind their own
     * extra views.
     */
    private class ChatViewHolder extends RecyclerView.ViewHolder {

        private View cardView;
        private TextView from;
        private TextView time;
        private TextView content;
        /**
         * for chat info
         */
        private View containerView;
        private TextView chatInfoViews;
        private View chatInfoTrends;
        private View chatInfoFooter;
        protected ChatMsg chatMsg;
        protected Context context;
        /**
         * Reads the message from the adapter list at the holder's current position at click time,
         * not from the chatMsg field.
         */
        private View.OnClickListener onChatInfoTrendClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onChatItemClickListner != null) {
                    ChatMsg chatMsg = mChatMsgs.get(getAdapterPosition());
                    onChatItemClickListner.onChatFileTrendClick(chatMsg.firstData());
                }
            }
        };

        private View.OnClickListener onChatInfoSeenClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onChatItemClickListner != null) {
                    // Passes the message key and sender so the listener can show who has seen this
                    // message.
                    String key = mKeys.get(getAdapterPosition());
                    ChatMsg chatMsg = mChatMsgs.get(getAdapterPosition());
                    onChatItemClickListner.onChatMsgInfoClick(key, chatMsg.getBy());
                }
            }
        };

        /**
         * Every row layout must contain the trends and views ids, because click listeners are
         * attached to them unconditionally here for all holder subclasses.
         */
        ChatViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();
            this.cardView = itemView;
            containerView = cardView.findViewById(R.id.ll_container);
            chatInfoFooter = itemView.findViewById(R.id.ll_chat_info_footer);

            from = itemView.findViewById(R.id.tv_from);
            time = itemView.findViewById(R.id.tv_time);
            content = itemView.findViewById(R.id.tv_content);
            chatInfoTrends = itemView.findViewById(R.id.tv_chat_info_trends);
            chatInfoTrends.setOnClickListener(onChatInfoTrendClickListener);

            chatInfoViews = itemView.findViewById(R.id.tv_chat_info_views);
            chatInfoViews.setOnClickListener(onChatInfoSeenClickListener);
        }

        void bindData(ChatMsg chatMsg) {
            this.chatMsg = chatMsg;
            // The time is always set, and the content view is hidden when there is no text, so a
            // recycled holder does not keep the text of the previous message.
            time.setText(chatMsg.getMsgTime());

            if (chatMsg.hasContent()) {
                content.setVisibility(View.VISIBLE);
                content.setText(chatMsg.getContent());
            } else {
                content.setVisibility(View.GONE);
            }

            // The trends link is shown only for messages whose first data item is neither an
            // assessment nor a survey.
            if (chatMsg.hasData() && chatMsg.firstData().getType() != Constants.CHAT_DATA_TYPE.assessment && chatMsg.firstData().getType() != Constants.CHAT_DATA_TYPE.survey) {
                chatInfoTrends.setVisibility(View.VISIBLE);
            } else {
                chatInfoTrends.setVisibility(View.GONE);
            }

            // The sender name is looked up only for others' messages; own messages leave the from
            // view as it was.
            if (!chatMsg.isFromMe()) {
                from.setText(mGroupModel.getMemberName(chatMsg.getBy()));
            }

            // isAdmin
            if (canShowChatInfoFooter(chatMsg)) {
                chatInfoFooter.setVisibility(View.VISIBLE);
            } else {
                chatInfoFooter.setVisibility(View.GONE);
            }

            // Shows seen count over total members; for example, 4 seen in a group of 10 members
            // gives "4/10".
            chatInfoViews.setText(chatMsg.getNoOfSeen() + "/" + mGroupModel.getAllMembers().size());
        }
    }

    /**
     * The footer appears only in group chats when the current user is an admin and the message's
     * sender is also an admin in the group.
     */
    private boolean canShowChatInfoFooter(ChatMsg chatMsg) {
        return isGroupChat && isAdmin && mGroupModel.isUserAdmin(chatMsg.getBy());
    }

    /**
     * Adds file name, type icon, upload progress and error state to the base chat row, and handles
     * taps on the thumbnail.
     */
    private class AttachmentViewHolder extends ChatViewHolder implements View.OnClickListener {

        private ImageView picto;
        private TextView filename;
        private ProgressBar progressBar;
        private ImageView thumb;
        private View errorView;
        private View thumbView;

        AttachmentViewHolder(View itemView) {
            super(itemView);

            filename = itemView.findViewById(R.id.tv_filename);
            thumb = itemView.findViewById(R.id.iv_thumb);
            picto = itemView.findViewById(R.id.iv_picto);
            progressBar = itemView.findViewById(R.id.progress_bar);
            errorView = itemView.findViewById(R.id.ll_upload_error);
            thumbView = itemView.findViewById(R.id.rl_thumb);

            thumb.setOnClickListener(this);
        }

        @Override
        void bindData(ChatMsg chatMsg) {
            super.bindData(chatMsg);

            // Binding stops after the base fields when there is no data item, leaving the
            // attachment views as they were.
            if (chatMsg.firstData() == null) {
                return;
            }

            filename.setText(chatMsg.firstData().getName());

            // Types not named in the switch keep this default icon.
            int pictoId = R.drawable.ic_picto_image_white;

            switch (chatMsg.firstData().getType()) {
                case image:
                    pictoId = R.drawable.ic_picto_images;
                    break;
                case video:
                    pictoId = R.drawable.ic_picto_video_white;
                    break;
                case audio:
                    pictoId = R.drawable.ic_picto_audio_white;
                    break;
                case pdf:
                    pictoId = R.drawable.ic_picto_pdf_white;
                    break;
                case form:
                    pictoId = R.drawable.ic_picto_form_white;
                    break;
            }

            picto.setImageResource(pictoId);

            // Upload state and failure state are checked separately: the icon or progress bar
            // follows isUploaded, and the error block or thumbnail follows isFailed.
            if (chatMsg.firstData().isUploaded()) {
                picto.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                picto.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            if (chatMsg.firstData().isFailed()) {
                errorView.setVisibility(View.VISIBLE);
                thumbView.setVisibility(View.GONE);
            } else {
                errorView.setVisibility(View.GONE);
                thumbView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            if (onChatItemClickListner != null) {
                // The key and message are read by current adapter position, so the tap reports the
                // row as it is now.
                String key = mKeys.get(getAdapterPosition());
                ChatMsg chatMsg = mChatMsgs.get(getAdapterPosition());
                onChatItemClickListner.onChatDataClick(key, chatMsg.firstData(), v, chatMsg.getType() == Constants.FBASE_CHAT_TYPE.share);
            }
        }
    }

    /**
     * Draws one ShareDataView per data item of a share message and routes taps on them to the chat
     * listener.
     */
    private class ShareViewHolder extends ChatViewHolder implements ShareDataView.OnShareDataCLickListener {

        private ViewGroup shareDataContainer;

        ShareViewHolder(View itemView) {
            super(itemView);
            shareDataContainer = itemView.findViewById(R.id.ll_share_block);
        }

        @Override
        void bindData(ChatMsg chatMsg) {
            super.bindData(chatMsg);
            // Clearing first is needed because a recycled holder still contains the share views of
            // its previous message. Each rebuilt view gets the provider info as it stands now, and
            // a later provider change rebinds the row through onAssmtInfoChanged.
            shareDataContainer.removeAllViews();
            for (ChatData chatData : chatMsg.getData()) {
                ShareDataView shareDataView = new ShareDataView(context)
                        .setChatData(isAdmin, chatData, sharedAssmtInfoProvider.getAdminAssmtInfo(chatData.getNid()), sharedAssmtInfoProvider.getMemberAssmtInfo(chatData.getNid()), mGroupModel.getMembersCount())
                        .setOnShareDataCLickListener(this);
                shareDataContainer.addView(shareDataView);
            }
        }

        @Override
        public void onShareDataClicked(ChatData chatData) {
            if (onChatItemClickListner != null) {
                String key = mKeys.get(getAdapterPosition());
                ChatMsg chatMsg = mChatMsgs.get(getAdapterPosition());

                // Assessment and survey taps also log a usage event before the tap is forwarded.
                boolean is_assmt = (chatData.getType() == Constants.CHAT_DATA_TYPE.assessment);
                boolean is_survey = (chatData.getType() == Constants.CHAT_DATA_TYPE.survey);

                if (is_assmt || is_survey) {

                    String assmtId = chatData.getNid();
                    // VIEW_ATTEMPT is kept for admins and for members whose attempt is completed;
                    // members with no info log START_ATTEMPT and members with an incomplete
                    // attempt log RESUME_ATTEMPT.
                    UsageHandler.CLICK_EVENT_TITLE clk_ev_title = UsageHandler.CLICK_EVENT_TITLE.VIEW_ATTEMPT;

                    if (!isAdmin) {
                        MemberAssmtInfo memberAssmtInfo = sharedAssmtInfoProvider.getMemberAssmtInfo(assmtId);
                        if (memberAssmtInfo == null) {                  // has not attempted yet
                            clk_ev_title = UsageHandler.CLICK_EVENT_TITLE.START_ATTEMPT;
                        } else if (!memberAssmtInfo.isCompleted()) {    // has attempted but pending
                            clk_ev_title = UsageHandler.CLICK_EVENT_TITLE.RESUME_ATTEMPT;
                        }
                    }

                    UsageHandler.eventClickedOn(clk_ev_title,
                            new Pair<>("groupId", mGroupModel.getId()),
                            new Pair<>("luNid", assmtId),
                            new Pair<>("luType", Constants.getAssmtType(is_survey))
                    );
                }


                // Every tap is forwarded, whatever the data type, with a null view.
                onChatItemClickListner.onChatDataClick(key, chatData, null, chatMsg.getType() == Constants.FBASE_CHAT_TYPE.share);
            }
        }
    }

    /**
     * Shows milestone feedback: admins see aggregated results, and members see a completion-status
     * choice and rating form, which is locked once their feedback exists.
     */
    private class MilestoneViewHolder extends ChatViewHolder implements View.OnClickListener {

        private View viewAdmin;
        private View viewUser;
        private TextView tvCompletionQuestion;
        private RadioGroup rgTopicStatus;
        private RatingBar ratingBar;
        private TextView tvInfoText1;
        private TextView tvInfoText2;
        private Button btnSubmit;

        /**
         * topicStatus -1 means no status is chosen; both fields are filled by validateFeedbackForm
         * just before submission.
         */
        int topicStatus = -1;
        int rating = 0;

        MilestoneViewHolder(View itemView) {
            super(itemView);

            viewAdmin = itemView.findViewById(R.id.ll_feedback_block_admin);
            viewUser = itemView.findViewById(R.id.ll_feedback_block_user);
            tvCompletionQuestion = itemView.findViewById(R.id.tv_syllabus_completion_question);

            rgTopicStatus = itemView.findViewById(R.id.rg_topic_status);
            ratingBar = itemView.findViewById(R.id.rating_bar);
            tvInfoText1 = itemView.findViewById(R.id.tv_info_text1);
            tvInfoText2 = itemView.findViewById(R.id.tv_info_text2);
            btnSubmit = itemView.findViewById(R.id.btn_submit);
            btnSubmit.setOnClickListener(this);
        }

        @Override
        void bindData(ChatMsg chatMsg) {
            super.bindData(chatMsg);

            ChatData chatData = chatMsg.firstData();

            // Both blocks get an explicit visibility, so a recycled holder shows the block for the
            // current role.
            if (isAdmin) {
                viewAdmin.setVisibility(View.VISIBLE);
                viewUser.setVisibility(View.GONE);
                AdminMilestoneInfo info = milestoneInfoProviders.getAdminMilestoneInfo(chatData.getNid());
                tvInfoText1.setText(
                        context.getString(R.string.feedback_result_admin_,
                                info.getCompletedPercentage(),
                                info.getPartiallyCompletedPercentage(),
                                info.getNotStartedPercentage()
                        ));
                tvInfoText2.setText(context.getString(R.string._students_rate_admin, info.getAvgRating()));
            } else {
                viewUser.setVisibility(View.VISIBLE);
                viewAdmin.setVisibility(View.GONE);
                tvCompletionQuestion.setText(context.getString(R.string.was_thi_syllabus_completed_on_, chatData.getCompletionDateString()));
                // A non-null member info means this user already gave feedback, so the form is
                // shown read-only with the saved values.
                MemberMilestoneInfo info = milestoneInfoProviders.getMemberMilestoneInfo(chatData.getNid());
                if (info != null) {
                    btnSubmit.setVisibility(View.GONE);
                    ratingBar.setIsIndicator(true);
                    rgTopicStatus.setClickable(false);
                    for (int i = 0; i < rgTopicStatus.getChildCount(); i++) {
                        rgTopicStatus.getChildAt(i).setClickable(false);
                    }
                    ratingBar.setRating(info.getRating());
                    // Saved statuses "0", "1" and "2" select the matching radio button; any other
                    // value leaves the group's check unchanged.
                    switch (info.getTopicStatus()) {
                        case "0":
                            rgTopicStatus.check(R.id.rb_topic_status_0);
                            break;
                        case "1":
                            rgTopicStatus.check(R.id.rb_topic_status_1);
                            break;
                        case "2":
                            rgTopicStatus.check(R.id.rb_topic_status_2);
                            break;
                    }
                } else {
                    // A recycled holder may have been locked or filled by a previous row, so the
                    // form is explicitly re-enabled and cleared.
                    btnSubmit.setVisibility(View.VISIBLE);
                    ratingBar.setIsIndicator(false);
                    ratingBar.setRating(0);
                    rgTopicStatus.clearCheck();
                    rgTopicStatus.setClickable(true);
                    for (int i = 0; i < rgTopicStatus.getChildCount(); i++) {
                        rgTopicStatus.getChildAt(i).setClickable(true);
                    }
                }
            }
        }

        /**
         * Uses the message stored by bindData rather than a lookup by position. Submission is only
         * attempted when both fields pass validation.
         */
        @Override
        public void onClick(View v) {
            if (validateFeedbackForm()) {
                // The status is sent as its string form, for example 1 becomes "1", matching the
                // strings read back in bindData.
                new ChatProvider().insertMilestoneFeedback(chatMsg.firstData().getNid(), String.valueOf(topicStatus), rating);
                UsageHandler.eventAdmin(UsageHandler.ADMIN_EVENT_TITLE.FEEDBACK_SUBMITTED,
                        new Pair<String, String>("mlsId", chatMsg.firstData().getNid()),
                        new Pair<String, String>("topicStatus", String.valueOf(topicStatus)),
                        new Pair<String, String>("rating", String.valueOf(rating)),
                        new Pair<String, String>("groupId", mGroupModel.getId()));
            }
        }

        /**
         * Turns the checked radio button into a status of 0, 1 or 2, with -1 when none is checked,
         * and shows a toast and returns false when a field is missing.
         */
        private boolean validateFeedbackForm() {
            switch (rgTopicStatus.getCheckedRadioButtonId()) {
                case R.id.rb_topic_status_0:
                    topicStatus = 0;
                    break;
                case R.id.rb_topic_status_1:
                    topicStatus = 1;
                    break;
                case R.id.rb_topic_status_2:
                    topicStatus = 2;
                    break;
                default:
                    topicStatus = -1;
                    break;
            }

            if (topicStatus == -1) {
                PelnomexUtils.showToast(R.string.alert_select_completion_status, true);
                return false;
            }

            // Fractional stars are truncated: 3.5 becomes 3, and 0.5 becomes 0, which fails the
            // check below.
            rating = (int) ratingBar.getRating();

            if (rating < 1) {
                PelnomexUtils.showToast(R.string.alert_give_ratings, true);
                return false;
            }

            return true;
        }
    }
}
