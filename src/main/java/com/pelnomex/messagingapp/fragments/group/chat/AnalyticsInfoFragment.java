/*
 * Shows a frameless dialog reporting who has seen a chat message or a shared file, with tabs for
 * readers, for those remaining and, when chat data is present, a file overview page. The info type
 * set by the factory picks one of two data paths: a FILE dialog listens to a Firebase trend node
 * whose snapshots arrive in onDataChange, while a CHAT_MSG dialog asks ChatProvider for seen and
 * unseen user ids and gets them in onChatMsgUsersInfoResultSuccess. Both paths fill seenUsers,
 * unseenUsers and the two list types, then call setupTabs, which rebuilds the tabs and pager from
 * those fields. The group comes from the hosting activity, so the dialog needs a ChatActivity or
 * GroupHomeActivity host. From the unseen list, follow-up opens a confirm dialog and, on confirm,
 * logs one event naming every unseen user.
 */
package com.pelnomex.messagingapp.fragments.group.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.ChatActivity;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.activities.GroupHomeActivity;
import com.pelnomex.messagingapp.adapters.PelnomexPagerAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.FileOverviewFragment;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.model.chat.ChatMsgUsersInfo;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.model.group.LuTrendModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.ChatProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import org.json.JSONArray;

public class AnalyticsInfoFragment extends PelnomexBaseDialogFragment implements View.OnClickListener, ChatProvider.OnChatMsgUsersInfoResultListener, ValueEventListener, GroupMemberListFragment.OnFollowUpClickListener, FollowUpDialogFragment.FollowUpConfirmListener {

    /**
     * Message id and sender are stored only by the chat message factory; chat data only by the
     * ChatData and LPMeta factories.
     */
    private static final String ARG_MSG_ID = "msgId";
    private static final String ARG_SEND_BY = "sendBy";
    private static final String ARG_CHAT_DATA = "chatData";
    private static final String ARG_IS_CHAT_FILE = "isChatFile";
    private static final String ARG_INFO_TYPE = "infoType";

    /**
     * Decides which data source onCreateView starts and which overview fragment setupTabs builds.
     */
    private INFO_TYPE analyticsInfoType;

    private ChatMsgUsersInfo chatMsgUsersInfo;
    /**
     * Starts as an empty model, so a trend node with no value still lets onDataChange build the
     * lists.
     */
    private LuTrendModel luTrendModel = new LuTrendModel();
    private DatabaseReference firebaseRef;

    private TextView tvTitle;
    private PelnomexPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private GroupMemberListFragment seenMembersFragment;
    private GroupMemberListFragment unseenMembersFragment;
    private FileOverviewFragment analyticFragment;
    private ArrayList<UserModel> seenUsers;
    private ArrayList<UserModel> unseenUsers;
    private String msgId;
    private String sendBy;
    private GroupMemberListFragment.LIST_TYPE memListTypeSeen;
    private GroupMemberListFragment.LIST_TYPE memListTypeUnseen;
    private ChatData chatData;
    /**
     * Is false only when the LPMeta factory built the dialog; it picks the title text.
     */
    private boolean isChatFile = true;

    /**
     * Reuses the ChatData factory, then writes into the same argument bundle to mark it as not a
     * chat file, so the title becomes the plan's name instead of the resource trends label.
     */
    public static AnalyticsInfoFragment newInstance(LPMeta lpMeta) {
        AnalyticsInfoFragment analyticsInfoFragment = newInstance(lpMeta.generateChatData());
        analyticsInfoFragment.getArguments().putBoolean(ARG_IS_CHAT_FILE, false);
        return analyticsInfoFragment;
    }

    /**
     * Chat data travels as JSON in the arguments, next to the info type, so a re-created dialog
     * keeps both.
     */
    public static AnalyticsInfoFragment newInstance(ChatData generatedChatData) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CHAT_DATA, generatedChatData.toJson());
        bundle.putSerializable(ARG_INFO_TYPE, INFO_TYPE.FILE);
        AnalyticsInfoFragment fragment = new AnalyticsInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * No chat data is stored here, so chatData stays null and setupTabs builds only the two member
     * tabs.
     */
    public static AnalyticsInfoFragment newInstance(String msgId, String sendBy) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MSG_ID, msgId);
        bundle.putString(ARG_SEND_BY, sendBy);
        bundle.putSerializable(ARG_INFO_TYPE, INFO_TYPE.CHAT_MSG);
        AnalyticsInfoFragment fragment = new AnalyticsInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
        // Every key is read whatever the type; a key the chosen factory did not store gives null.
        msgId = getArguments().getString(ARG_MSG_ID);
        sendBy = getArguments().getString(ARG_SEND_BY);
        analyticsInfoType = (INFO_TYPE) getArguments().getSerializable(ARG_INFO_TYPE);
        // Defaults to true, so only the LPMeta factory, which stores false, changes it.
        isChatFile = getArguments().getBoolean(ARG_IS_CHAT_FILE, true);
        // The empty default makes a missing key count as empty, which leaves chatData null for
        // chat messages.
        if (!TextUtils.isEmpty(getArguments().getString(ARG_CHAT_DATA, ""))) {
            chatData = ChatData.fromJson(getArguments().getString(ARG_CHAT_DATA));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_chat_msg_info, container, false);
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);

        tvTitle = rootView.findViewById(R.id.tv_title);
        tabLayout = rootView.findViewById(R.id.tab_layout);
        viewPager = rootView.findViewById(R.id.view_pager);

        // The loader goes up before either request; each result and failure callback hides it.
        showLoader();

        switch (analyticsInfoType) {

            case FILE:
                // addValueEventListener keeps listening, so each later change to the trend node
                // calls onDataChange again and rebuilds the tabs.
                firebaseRef = PelnomexUtils.firebaseForLuAnalytics(groupModel().getId(), chatData.getNid());

                firebaseRef.addValueEventListener(this);
                tvTitle.setText(isChatFile ? getString(R.string.resource_trends) : chatData.getName());
                break;

            case CHAT_MSG:
                // A one-shot request; the result or failure comes back through the two
                // ChatProvider callbacks below.
                ChatProvider chatProvider = new ChatProvider();
                chatProvider.setOnChatMsgUsersInfoResultListener(this)
                        .loadChatMsgInfo(msgId, groupModel().getId(), sendBy);

                break;
        }


        return rootView;
    }

    /**
     * A closed dialog has no group to build its lists from, so it stops watching the trends.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (firebaseRef != null) {
            firebaseRef.removeEventListener(this);
        }
    }

    @Override
    public void onClickedFollowUp() {
        // Passes this fragment as the confirm listener and the unseen count to display;
        // unseenUsers was filled before the list fragment that calls this existed.
        FollowUpDialogFragment
                .newInstance(chatData, this, unseenUsers.size())
                .show(getChildFragmentManager(), FollowUpDialogFragment.class.getSimpleName());
    }

    @Override
    public void onFollowUpConfirmed(ChatData data, String message) {
        // Sends one usage event whose recipients are the unseen user ids, then shows the count in
        // a snackbar anchored to the pager. It reads the field chatData, not the data argument.
        UsageHandler.eventFollowUp(UsageHandler.COMM_EVENT_TITLE.FOLLOW_UP,
                getUnseenUsersId(),
                new Pair<>("followUpType", "fileFollowUp"),
                new Pair<>("groupId", groupModel().getId()),
                new Pair<>("message", message),
                new Pair<>("luType", chatData.getType().toString()),
                new Pair<>("luNid", chatData.getNid())
        );
        Snackbar.make(viewPager, getString(R.string.followe_up_submitted, unseenUsers.size()), Snackbar.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onFollowUpCancelled(ChatData chatData) {

    }

    private JSONArray getUnseenUsersId() {
        // Ids keep the list order; an empty unseen list gives an empty array.
        JSONArray jsonArray = new JSONArray();
        for (UserModel user : unseenUsers) {
            jsonArray.put(user.getId());
        }
        return jsonArray;
    }

    /**
     * Page order matches tab order: with chatData set, index 0 is the overview, 1 is read by and 2
     * is remaining, so with 3 seen and 5 unseen tapping the third tab moves the pager to item 2;
     * without chatData the member tabs sit at 0 and 1.
     */
    private void setupTabs() {

        // A later change replaces the tabs, the pages and their listeners rather than adding more
        viewPager.clearOnPageChangeListeners();
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        if (chatData != null) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.file_overview));
        }

        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.read_by_, seenUsers.size())));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.remaining_, unseenUsers.size())));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // CHAT_MSG builds an overview that loads itself from group id and nid; FILE hands over the
        // trend model already received.
        if (chatData != null)
            switch (analyticsInfoType) {
                case CHAT_MSG:
                    analyticFragment = FileOverviewFragment.newInstance(groupModel().getId(), chatData.getNid());
                    break;
                case FILE:
                    analyticFragment = FileOverviewFragment.newInstance(luTrendModel);
                    break;
            }
        seenMembersFragment = GroupMemberListFragment.newInstance(memListTypeSeen, seenUsers, null, this);
        unseenMembersFragment = GroupMemberListFragment.newInstance(memListTypeUnseen, unseenUsers, null, this);

        if (chatData != null) {
            pagerAdapter = new PelnomexPagerAdapter(getChildFragmentManager(), analyticFragment, seenMembersFragment, unseenMembersFragment);
        } else {
            pagerAdapter = new PelnomexPagerAdapter(getChildFragmentManager(), seenMembersFragment, unseenMembersFragment);
        }
        viewPager.setAdapter(pagerAdapter);
        // Links both ways: a pager swipe moves the tab indicator and a tab tap moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Any other host gets null, so every caller here needs one of these two activities as host.
     */
    private GroupModel groupModel() {
        if (getActivity() instanceof ChatActivity) {
            return ((ChatActivity) getActivity()).groupModel();
        } else if (getActivity() instanceof GroupHomeActivity) {
            return ((GroupHomeActivity) getActivity()).groupModel();
        } else {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onChatMsgUsersInfoResultSuccess(ChatMsgUsersInfo chatMsgUsersInfo) {
        hideLoader();
        // The loader is hidden first, then a result that arrives with no logged-in user or after
        // the activity has gone changes nothing.
        if (PelnomexApp.userModel() == null ||
                getActivity() == null ||
                getActivity().isFinishing()) {
            return;
        }
        this.chatMsgUsersInfo = chatMsgUsersInfo;
        // Both lists are mapped from returned ids to the group's member models before the tabs are
        // built.
        seenUsers = groupModel().getMembers(chatMsgUsersInfo.getSeenUsers());
        unseenUsers = groupModel().getMembers(chatMsgUsersInfo.getUnseenUsers());
        memListTypeSeen = GroupMemberListFragment.LIST_TYPE.CHAT_INFO_SEEN;
        memListTypeUnseen = GroupMemberListFragment.LIST_TYPE.CHAT_INFO_UNSEEN;
        setupTabs();

        // fetch seen timestamp of individual user
        for (final String userId : chatMsgUsersInfo.getSeenUsers()) {
            PelnomexUtils
                    .firebaseForChatMsgUserInfo(userId, msgId)
                    .child("rp")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if (dataSnapshot.getValue() == null ||
                                    !dataSnapshot.hasChild("seenTimestamp") ||
                                    getActivity() == null ||
                                    getActivity().isFinishing()) {
                                return;
                            }
                            // The cast expects Firebase to return the whole-number timestamp as a
                            // Long.
                            long seenTimestamp = (long) dataSnapshot.child("seenTimestamp").getValue();
                            final UserModel user = groupModel().getMember(userId);
                            if (user == null)
                                return;
                            user.setMsgSeenAt(seenTimestamp);
                            if (seenMembersFragment != null)
                                seenMembersFragment.updateMember(userId, user);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }

                    });
        }
    }

    @Override
    public void onChatMsgUsersInfoResultFailure(VolleyError error) {
        // A failed request closes the dialog after a toast, so no tabs are ever built.
        hideLoader();
        error.printStackTrace();
        PelnomexUtils.showToast(R.string.unable_to_connect_server, true);
        dismiss();
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        hideLoader();
        // An empty node keeps the previous model, at first the empty one from the field.
        if (dataSnapshot.getValue() != null) {
            luTrendModel = dataSnapshot.getValue(LuTrendModel.class);
        }
        // Unseen is all members minus seen: members A, B and C with A in seen_by give seen [A] and
        // unseen [B, C]; removeAll matches entries through UserModel equality.
        seenUsers = groupModel().getOnlyMembers(luTrendModel.getSeen_by());
        unseenUsers = groupModel().getOnlyMembers();
        unseenUsers.removeAll(seenUsers);
        memListTypeSeen = GroupMemberListFragment.LIST_TYPE.RES_SEEN;
        memListTypeUnseen = GroupMemberListFragment.LIST_TYPE.RES_UNSEEN;
        setupTabs();
    }

    @Override
    public void onCancelled(DatabaseError error) {
        hideLoader();
    }

    /**
     * Assumes the host is a PelnomexBaseActivity; when detached the call is skipped.
     */
    private void showLoader() {
        if (getActivity() != null) {
            ((PelnomexBaseActivity) getActivity()).showLoader();
        }
    }

    private void hideLoader() {
        if (getActivity() != null) {
            ((PelnomexBaseActivity) getActivity()).hideLoader();
        }
    }

    /**
     * FILE comes from the ChatData and LPMeta factories, CHAT_MSG from the message id factory.
     */
    public enum INFO_TYPE {
        FILE, CHAT_MSG
    }
}
