package com.pelnomex.messagingapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.view.MenuItem;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.group.ChatListFragment;
import com.pelnomex.messagingapp.fragments.group.GroupHomeFragment;
import com.pelnomex.messagingapp.fragments.group.chat.GroupMemberListFragment;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.GrpMeta;
import com.pelnomex.messagingapp.model.group.LPNode;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.GroupFirebaseDataProvider;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Home of one group: hosts GroupHomeFragment (resources and chat tabs), loads the group's members
 * and lesson plans, feeds the chat tab's unread badge, and opens the chats and member lists picked
 * in the chat tab.
 */
public class GroupHomeActivity extends PelnomexBaseActivity implements ChatListFragment.OnChatTypeSelectedListener,
        GroupMemberListFragment.OnMemberSelectedListener, GroupProvider.MemberProfileResultListener,
        GroupProvider.LesPlansResultListener {

    private static final String TAG_MEMBER_LIST = "GroupMemberListFragment";

    public interface OnLesPlanLoadedListener {
        void onLessonPlansLoaded();
    }

    private GroupModel mGroupModel;
    private boolean isFromFCM;
    private ArrayList<LPNode> lessonPlans = new ArrayList<>();
    private OnLesPlanLoadedListener onLesPlanLoadedListener;
    private GroupHomeFragment groupHomeFragment;
    private GroupFirebaseDataProvider groupFirebaseDataProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent keeps the group across re-creation; its JSON carries no members, they are
        // loaded below.
        mGroupModel = GroupModel.fromJson(getIntent().getStringExtra("PARAM_GROUP_DATA_JSON"));
        isFromFCM = getIntent().getBooleanExtra("PARAM_IS_FROM_FCM", false);
        // Read by GroupHomeFragment, the content screens and the chat screen
        PelnomexApp.setSelectedGroupModel(mGroupModel);

        setContentView(R.layout.activity_group_home);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(groupMeta().getName());

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Back from a member list to the group home
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setTitle(groupMeta().getName());
                }
            }
        });
        if (savedInstanceState == null) {
            groupHomeFragment = new GroupHomeFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, groupHomeFragment, GroupHomeFragment.class.getSimpleName())
                    .commit();
        } else {
            groupHomeFragment = (GroupHomeFragment) fragmentManager.findFragmentByTag(GroupHomeFragment.class.getSimpleName());
        }

        loadGroupData();
    }

    /**
     * One loader count per request; each result, success or error, takes its count back.
     */
    private void loadGroupData() {
        showLoader();
        new GroupProvider().setMemberProfileResultListener(this)
                .loadGroupMembers(mGroupModel.getId(), true);

        // Only the resources tab shows lesson plans.
        if (isHaveResouces()) {
            showLoader();
            new GroupProvider().setLesPlansResultListener(this)
                    .loadLessonPlans(mGroupModel.getId());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        pageLoaded(new Pair<String, String>("groupId", mGroupModel.getId()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unread count of the group for the chat tab badge. GroupHomeFragment builds that badge
        // only when there is a user.
        if (groupHomeFragment != null && PelnomexApp.userModel() != null) {
            if (groupFirebaseDataProvider == null) {
                groupFirebaseDataProvider = new GroupFirebaseDataProvider(groupHomeFragment, true);
            }
            groupFirebaseDataProvider.addGroup(mGroupModel.getId(), null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (groupFirebaseDataProvider != null) {
            groupFirebaseDataProvider.reset();
        }
    }

    /**
     * Opened from a notification, back leads to the home screen instead of plain back; a member
     * list on top is closed first.
     */
    @Override
    public void onBackPressed() {
        if (isFromFCM && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public GroupModel groupModel() {
        return mGroupModel;
    }

    public GrpMeta groupMeta() {
        return mGroupModel.getMeta();
    }

    public boolean isHaveResouces() {
        return mGroupModel.isHaveResouces();
    }

    /**
     * Every group has its group chat ("ch_" + group id): each group card shows an unread count and
     * the unread counter is watched for every kind of group.
     */
    public boolean isHaveChat() {
        return true;
    }

    public ArrayList<LPNode> getLessonPlans() {
        return lessonPlans;
    }

    public void setOnLesPlanLoadedListener(OnLesPlanLoadedListener onLesPlanLoadedListener) {
        this.onLesPlanLoadedListener = onLesPlanLoadedListener;
    }

    @Override
    public void onMemberProfileResultSuccess(HashMap<String, UserModel> membersMap) {
        hideLoader();
        for (Map.Entry<String, UserModel> member : membersMap.entrySet()) {
            boolean isAdmin = Arrays.asList(mGroupModel.getAdmins()).contains(member.getKey());
            member.getValue().setAdmin(isAdmin);
        }
        mGroupModel.setMembers(membersMap);
        if (PelnomexApp.userModel() != null) {
            PelnomexApp.userModel().setAdmin(mGroupModel.isUserAdmin());
        }
        // Same instance, now with its members
        PelnomexApp.setSelectedGroupModel(mGroupModel);
    }

    @Override
    public void onMemberProfileResultError(VolleyError error) {
        hideLoader();
        error.printStackTrace();
    }

    @Override
    public void onLesPlansResultSuccess(ArrayList<LPNode> topLPNodes) {
        hideLoader();
        if (topLPNodes != null) {
            lessonPlans = topLPNodes;
        }
        if (onLesPlanLoadedListener != null) {
            onLesPlanLoadedListener.onLessonPlansLoaded();
        }
    }

    @Override
    public void onLesPlansResultError(VolleyError error) {
        hideLoader();
        error.printStackTrace();
    }

    @Override
    public void onChatTypeSelected(ChatListFragment.CHAT_TYPE chatType, int unreadCount) {
        boolean isBroadcast = mGroupModel.isBroadCastGroup();
        switch (chatType) {
            case GROUP_CHAT:
                // Titles, pictures and posting rights as the chat screen gives them (ChatActivity)
                String groupChatId = mGroupModel.getChatId();
                startChat(getString(isBroadcast ? R.string.messages : R.string.group_chat),
                        isBroadcast ? R.drawable.picto_messages : R.drawable.picto_group_chat,
                        groupChatId, PelnomexUtils.getUserIdFromChatId(groupChatId),
                        !isBroadcast || mGroupModel.isUserAdmin(), unreadCount);
                break;
            case ASK_A_QUESTION:
                // The member's own expert-help chat, answered by the group's admins
                startChat(getString(R.string.ask_question), R.drawable.picto_help,
                        PelnomexApp.userModel().getExChatId(), "expertHelp", true, unreadCount);
                break;
            case CONTACTS:
                showMemberList(GroupMemberListFragment.newInstance(GroupMemberListFragment.LIST_TYPE.CONTACTS,
                        mGroupModel.getAllMembers(), this, null), R.string.group_contacts);
                break;
            case INBOX:
                // In broadcast groups the admins' inbox is the members' questions
                GroupMemberListFragment.LIST_TYPE inboxType = isBroadcast ?
                        GroupMemberListFragment.LIST_TYPE.EX_INBOX : GroupMemberListFragment.LIST_TYPE.INBOX;
                showMemberList(GroupMemberListFragment.newInstance(inboxType, null, this, null), R.string.group_inbox);
                break;
        }
    }

    @Override
    public void onMemberSelected(UserModel userModel, GroupMemberListFragment.LIST_TYPE listType) {
        String chatId;
        String toUserId;
        if (listType == GroupMemberListFragment.LIST_TYPE.EX_INBOX) {
            // A member's question chat, addressed to the expertHelp room
            chatId = userModel.getExChatId();
            toUserId = "expertHelp";
        } else {
            chatId = userModel.getChatId();
            toUserId = userModel.getId();
        }
        UsageHandler.eventClickedOn(listType == GroupMemberListFragment.LIST_TYPE.CONTACTS ?
                        UsageHandler.CLICK_EVENT_TITLE.GROUP_CONTACTS_MEMBER : UsageHandler.CLICK_EVENT_TITLE.INBOX_MEMBER,
                new Pair<>("groupId", mGroupModel.getId()),
                new Pair<>("chatId", chatId));
        startChat(userModel.getName(), userModel.getProfileAvatarResource(), chatId, toUserId, true,
                userModel.getUnseenMsgs());
    }

    /**
     * Normal launch of the chat screen: PARAM_CHAT_TITLE marks it, and the whole extras bundle
     * goes on to the chat fragment. ChatActivity takes the group, with members, from the app-wide
     * selection.
     */
    private void startChat(String title, @DrawableRes int icon, String chatId, String toUserId,
                           boolean canMsg, int unreadCount) {
        PelnomexApp.setSelectedGroupModel(mGroupModel);
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("PARAM_CHAT_TITLE", title);
        intent.putExtra("PARAM_CHAT_ICON", icon);
        intent.putExtra("PARAM_GROUP_ID", mGroupModel.getId());
        intent.putExtra("PARAM_CHAT_ID", chatId);
        intent.putExtra("PARAM_CHAT_TO_USER_ID", toUserId);
        intent.putExtra("PARAM_CHAT_CAN_MSG", canMsg);
        intent.putExtra("unreadCount", unreadCount);
        startActivity(intent);
    }

    /**
     * The list goes over the group home, which is only hidden so its tabs and pages stay as they
     * are; back removes the list again.
     */
    private void showMemberList(Fragment memberListFragment, @StringRes int title) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (groupHomeFragment != null) {
            ft.hide(groupHomeFragment);
        }
        ft.add(R.id.fragment_container, memberListFragment, TAG_MEMBER_LIST)
                .addToBackStack(TAG_MEMBER_LIST)
                .commit();
        setTitle(title);
    }
}
