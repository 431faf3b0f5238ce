/*
 * Lists group members in a RecyclerView. Members come from a Gson-encoded list in the arguments,
 * or, for the two inbox types, from Firebase child events on a chat node. The LIST_TYPE argument
 * chooses the source in onCreateView, the header and empty-state texts, and the row layout and
 * caption in MemberAdapter. mMembers and mKeys are kept as parallel lists, so a Firebase child key
 * maps back to the row it fills; addMember and updateMember keep them aligned and notify the
 * adapter. Row taps and the follow-up button go to the optional listeners passed to newInstance,
 * and the Firebase listener is removed in onDetach.
 */
package com.pelnomex.messagingapp.fragments.group.chat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.GroupFragment;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GroupMemberListFragment extends GroupFragment implements ChildEventListener, View.OnClickListener {

    private Button btnFollowUp;

    /**
     * Chooses the data source and the row look; INBOX and EX_INBOX read Firebase, and every other
     * type reads the member list from the arguments.
     */
    public enum LIST_TYPE {
        CONTACTS,
        INBOX,
        EX_INBOX,
        CHAT_INFO_SEEN,
        CHAT_INFO_UNSEEN,
        RES_SEEN,
        RES_UNSEEN,
        ADD_MEMBER_CONTACTS
    }

    /**
     * Word filled into the header and empty-state strings: the resource string by default, and the
     * message string for the two CHAT_INFO types.
     */
    private String msgOrResText;
    private LIST_TYPE listType = LIST_TYPE.CONTACTS;
    private RecyclerView recyclerView;
    private ArrayList<UserModel> mMembers = new ArrayList<>();
    /**
     * Parallel to mMembers, so entry i is the key of member i. Inbox lists store Firebase chat
     * keys and the seen lists store user ids; the other types leave it empty.
     */
    private ArrayList<String> mKeys = new ArrayList<>();
    /**
     * Non-null once the inbox listener is attached; onCreateView uses it to avoid attaching twice,
     * and onDetach uses it to remove the listener.
     */
    private DatabaseReference inboxFbaseDbRef;
    private MemberAdapter memberAdapter;
    private OnMemberSelectedListener memberSelectedListener;
    private TextView tvHeader;
    private OnFollowUpClickListener followUpClickListener;
    private View viewMemList;
    private TextView tvEmptyView;


    public interface OnMemberSelectedListener {
        void onMemberSelected(UserModel userModel, LIST_TYPE listType);
    }

    public interface OnFollowUpClickListener {
        void onClickedFollowUp();
    }

    public static GroupMemberListFragment newInstance(LIST_TYPE listType,
                                                      @Nullable ArrayList<UserModel> groupMembers,
                                                      @Nullable OnMemberSelectedListener memberSelectedListener,
                                                      @Nullable OnFollowUpClickListener followUpClickListener) {
        GroupMemberListFragment fragment = new GroupMemberListFragment();
        Bundle args = new Bundle();
        // The members are stored as JSON and the list type as a Serializable enum; both listeners
        // are kept only in fields.
        args.putString("PARAM_GROUP_MEMBERS", PelnomexApp.gson().toJson(groupMembers));
        args.putSerializable("PARAM_LIST_TYPE", listType);

        fragment.setArguments(args);
        fragment.setMemberSelectedListener(memberSelectedListener);
        fragment.setFollowUpClickListener(followUpClickListener);
        return fragment;
    }

    private void setMemberSelectedListener(OnMemberSelectedListener memberSelectedListener) {
        this.memberSelectedListener = memberSelectedListener;
    }

    public void setFollowUpClickListener(OnFollowUpClickListener followUpClickListener) {
        this.followUpClickListener = followUpClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Gson needs the full generic type so the decoded elements become UserModel objects rather
        // than maps.
        Type listTypeToken = new TypeToken<ArrayList<UserModel>>() {
        }.getType();
        msgOrResText = getString(R.string.resource);

        listType = (LIST_TYPE) getArguments().getSerializable("PARAM_LIST_TYPE");
        View inflatedView = inflater.inflate(R.layout.fragment_group_member_list, container, false);

        viewMemList = inflatedView.findViewById(R.id.rl_mem_list_block);
        btnFollowUp = inflatedView.findViewById(R.id.btn_follow_up);
        btnFollowUp.setOnClickListener(this);
        recyclerView = inflatedView.findViewById(R.id.rv_members);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        tvHeader = inflatedView.findViewById(R.id.tv_header);
        tvEmptyView = inflatedView.findViewById(R.id.tv_empty);

        switch (listType) {
            // A re-created view keeps the listener and the members it has already listed.
            case EX_INBOX:
                if (inboxFbaseDbRef == null)
                    loadExpertHelpInbox();
                break;
            case INBOX:
                if (inboxFbaseDbRef == null)
                    loadInbox();
                break;
            case CONTACTS:
            case ADD_MEMBER_CONTACTS:
                // Contact lists skip updateScreenBasedOnMemberList, so the header and the empty
                // view keep their layout state.
                mMembers = PelnomexApp.gson().fromJson(getArguments().getString("PARAM_GROUP_MEMBERS", ""), listTypeToken);
                break;
            case CHAT_INFO_UNSEEN:
                msgOrResText = getString(R.string.message);
                mMembers = PelnomexApp.gson().fromJson(getArguments().getString("PARAM_GROUP_MEMBERS", ""), listTypeToken);
                updateScreenBasedOnMemberList(false);
                break;
            case RES_UNSEEN:
                mMembers = PelnomexApp.gson().fromJson(getArguments().getString("PARAM_GROUP_MEMBERS", ""), listTypeToken);
                updateScreenBasedOnMemberList(false);
                // The follow-up button appears only when at least one member has not seen the
                // resource.
                if (mMembers.size() > 0) {
                    btnFollowUp.setVisibility(View.VISIBLE);
                }
                break;
            // No break here: CHAT_INFO_SEEN sets the message word and then shares the RES_SEEN
            // code, which records each user id as that row's key.
            case CHAT_INFO_SEEN:
                msgOrResText = getString(R.string.message);
            case RES_SEEN:
                mMembers = PelnomexApp.gson().fromJson(getArguments().getString("PARAM_GROUP_MEMBERS", ""), listTypeToken);
                for (UserModel userModel : mMembers) {
                    mKeys.add(userModel.getId());
                }
                updateScreenBasedOnMemberList(true);
                break;
        }
        // The adapter reads mMembers directly, so rows appended later by addMember appear through
        // its notify calls.
        memberAdapter = new MemberAdapter();
        recyclerView.setAdapter(memberAdapter);
        return inflatedView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_follow_up:
                if (followUpClickListener != null) {
                    followUpClickListener.onClickedFollowUp();
                }
                break;
        }
    }

    /**
     * Reads mMembers only when called and is not run again on later additions. For example, an
     * unseen list with 0 members hides the list block and shows the all-read text with the
     * visibility icon. An unseen list with 2 members shows the header instead.
     */
    void updateScreenBasedOnMemberList(boolean isSeenList) {
        if (isSeenList) {
            tvHeader.setText(getString(R.string.seen_member_header_info, msgOrResText));
            tvEmptyView.setText(getString(R.string.no_members_read_this_message, msgOrResText));
            Drawable imgIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_visibility_off_big);
            tvEmptyView.setCompoundDrawablesWithIntrinsicBounds(null, imgIcon, null, null);
        } else {
            tvHeader.setText(getString(R.string.unseen_member_header_info, msgOrResText));
            tvEmptyView.setText(getString(R.string.all_members_read_this_message, msgOrResText));
            Drawable imgIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_visibility_big);
            tvEmptyView.setCompoundDrawablesWithIntrinsicBounds(null, imgIcon, null, null);
        }
        if (mMembers.size() <= 0) {
            viewMemList.setVisibility(View.GONE);
            tvEmptyView.setVisibility(View.VISIBLE);
        } else {
            tvHeader.setVisibility(View.VISIBLE);
        }
    }

    private void loadInbox() {
        // This chat node is keyed by the group and the signed-in user, while the expert-help node
        // is keyed by the group only. Firebase reports each existing child through onChildAdded
        // once the listener is added.
        inboxFbaseDbRef = PelnomexUtils.firebaseForUserChats(groupHomeActivity().groupMeta().getId(), PelnomexApp.userModel().getId());
        inboxFbaseDbRef.addChildEventListener(this);
    }

    private void loadExpertHelpInbox() {
        inboxFbaseDbRef = PelnomexUtils.firebaseForExpertHelp(groupHomeActivity().groupMeta().getId());
        inboxFbaseDbRef.addChildEventListener(this);
    }

    @Override
    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
        // Add events always append a row; change events replace the tracked row in place.
        loadInboxMember(snapshot, true);
    }

    @Override
    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        loadInboxMember(snapshot, false);
    }

    /**
     * Child keys are chat ids. Children whose user is not a member of the group are skipped; a
     * changed child that was skipped so far is added once its user is a member.
     */
    private void loadInboxMember(DataSnapshot snapshot, boolean added) {
        String chatSubNode = snapshot.getKey();
        UserModel userModel = getUserForInbox(snapshot, chatSubNode);
        if (userModel == null) {
            return;
        }
        if (added || !mKeys.contains(chatSubNode)) {
            addMember(chatSubNode, userModel);
        } else {
            // The key is already in mKeys on this branch, so updateMember gets a valid index.
            updateMember(chatSubNode, userModel);
        }
    }

    @Nullable
    private UserModel getUserForInbox(DataSnapshot snapshot, String chatId) {
        // The member is looked up by the user id that PelnomexUtils derives from the chat key;
        // null means the user is not in the group, and the child is skipped.
        String userId = PelnomexUtils.getUserIdFromChatId(chatId);
        UserModel userModel = groupHomeActivity().groupModel().getMember(userId);

        if (userModel == null) {
            return null;
        }
        if (snapshot.child("rp/lastMsgAt").getValue() != null) {
            // Only fields present in the snapshot are written onto the model, so missing ones keep
            // their earlier values.
            userModel.setLastMsgAt((Long) snapshot.child("rp/lastMsgAt").getValue());
        }
        // broadcast groups keep the unseen count under a different node
        String unseenMsg;
        if (groupHomeActivity().groupModel().isBroadCastGroup()) {
            unseenMsg = "tr/userUnseenMsgs";
        } else {
            unseenMsg = "tr/unseenMsgs";
        }

        if (snapshot.child(unseenMsg).getValue() != null) {
            // The count is parsed from the value's text, so a stored number or string 3 both give
            // 3; text that is not an integer throws NumberFormatException.
            userModel.setUnseenMsgs(Integer.parseInt((snapshot.child(unseenMsg).getValue().toString())));
        }
        return userModel;
    }

    /**
     * Removals and moves are ignored, so a chat removed from the node stays listed.
     */
    @Override
    public void onChildRemoved(DataSnapshot snapshot) {
    }

    @Override
    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }

    @Override
    public void onDetach() {
        // Stops Firebase from calling into this fragment after it has left its activity.
        if (inboxFbaseDbRef != null)
            inboxFbaseDbRef.removeEventListener(this);
        super.onDetach();
    }

    public void addMember(String keyFirebaseDbRef, UserModel userModel) {
        // Both lists grow together to keep index i aligned; with 2 rows already listed, the new
        // one is inserted at position 2.
        mMembers.add(userModel);
        mKeys.add(keyFirebaseDbRef);
        if (memberAdapter != null) {
            memberAdapter.notifyItemInserted(mMembers.size() - 1);
        }
    }

    public void updateMember(String keyFirebaseDbRef, UserModel userModel) {
        // The key must already be in mKeys, because indexOf returns -1 otherwise and set would
        // throw; loadInboxMember only calls this for tracked keys.
        final int index = mKeys.indexOf(keyFirebaseDbRef);
        mMembers.set(index, userModel);
        if (memberAdapter != null) {
            memberAdapter.notifyItemChanged(index);
        }
    }

    private class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvTitle, tvCaption, tvUnseenMsgs, tvAdminBadge;
        public ImageView ivPicto;

        MemberViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tv_title);
            tvCaption = view.findViewById(R.id.tv_sub_title);

            tvUnseenMsgs = view.findViewById(R.id.tv_unseen_msg);
            tvAdminBadge = view.findViewById(R.id.tv_badge);
            ivPicto = view.findViewById(R.id.iv_picto);
            // Zero padding and FIT_XY stretch the avatar over the whole image view.
            ivPicto.setPadding(0, 0, 0, 0);
            ivPicto.setScaleType(ImageView.ScaleType.FIT_XY);
            // Rows are clickable only if a selection listener existed when the holder was built.
            // getAdapterPosition maps the tap back into mMembers, and listType tells the receiver
            // which list the tap came from.
            if (memberSelectedListener != null) {
                view.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (memberSelectedListener != null) {
                memberSelectedListener.onMemberSelected(mMembers.get(getAdapterPosition()), listType);
            }
        }
    }

    private boolean isTypeInboxList() {
        return (listType == LIST_TYPE.INBOX || listType == LIST_TYPE.EX_INBOX);
    }

    /**
     * Only CHAT_INFO_SEEN counts here, so RES_SEEN rows take the generic branch in the adapter.
     */
    private boolean isTypeSeenList() {
        return (listType == LIST_TYPE.CHAT_INFO_SEEN);
    }

    /**
     * Only CHAT_INFO_UNSEEN counts here, so RES_UNSEEN rows still get the admin badge.
     */
    private boolean isTypeUnseenList() {
        return (listType == LIST_TYPE.CHAT_INFO_UNSEEN);
    }

    private boolean isAddMemberList() {
        return (listType == LIST_TYPE.ADD_MEMBER_CONTACTS);
    }

    private class MemberAdapter extends RecyclerView.Adapter<MemberViewHolder> {
        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View inflatedView;
            // Inbox and CHAT_INFO_SEEN rows use item_group_member, and every other type uses
            // item_les_plan; the single & evaluates both checks with the same result as &&.
            if (!isTypeInboxList() & !isTypeSeenList()) {
                inflatedView = inflater.inflate(R.layout.item_les_plan, parent, false);
            } else {
                inflatedView = inflater.inflate(R.layout.item_group_member, parent, false);
            }
            return new MemberViewHolder(inflatedView);
        }

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {
            UserModel userModel = mMembers.get(position);
            holder.ivPicto.setImageResource(userModel.getProfileAvatarResource());
            holder.tvTitle.setText(userModel.getName());

            // Each branch sets visibility in both directions because a recycled holder still
            // carries the state of its previous row.
            if (isTypeInboxList()) {
                String lastMsgFormat = getString(R.string.last_msg_at);
                // The last-message time goes to the format string as the raw Long read in
                // getUserForInbox.
                holder.tvCaption.setText(String.format(lastMsgFormat, userModel.getLastMsgAt()));
                if (userModel.getUnseenMsgs() > 0) {
                    holder.tvUnseenMsgs.setText(userModel.getUnseenMsgs() + "");
                    holder.tvUnseenMsgs.setVisibility(View.VISIBLE);
                } else {
                    holder.tvUnseenMsgs.setVisibility(View.GONE);
                }
            } else if (isTypeSeenList()) {
                if (!TextUtils.isEmpty(userModel.getMsgSeenAt())) {
                    holder.tvCaption.setVisibility(View.VISIBLE);
                    holder.tvCaption.setText(userModel.getMsgSeenAt());
                } else {

                    holder.tvCaption.setVisibility(View.GONE);
                }
            } else {
                // The admin badge is set for every type on this branch except CHAT_INFO_UNSEEN.
                // The login id caption appears only in the add-member list, and only for users
                // that have a name.
                if (!isTypeUnseenList()) {
                    holder.tvAdminBadge.setVisibility(userModel.isAdmin() ? View.VISIBLE : View.GONE);
                }
                if (isAddMemberList() && userModel.haveName()) {
                    holder.tvCaption.setText(userModel.getLoginId());
                    holder.tvCaption.setVisibility(View.VISIBLE);
                } else {
                    holder.tvCaption.setVisibility(View.GONE);
                }

            }
        }

        @Override
        public int getItemCount() {
            return mMembers.size();
        }
    }
}
