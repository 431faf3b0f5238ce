/*
 * Shows one chat screen and the attachment flow that feeds it. A normal launch reads the chat
 * title, icon and ids from the intent and opens the chat fragment at once. A notification launch,
 * or a new intent carrying a chatId, first loads the group (logging in again if needed), then its
 * members, and only then picks the title, avatar and send rights and opens the fragment.
 * Attachments go through two bottom sheets: one picks the kind, the other picks a file, a
 * recording or a YouTube link. That sheet shares its view fields, the current selection and the
 * selected path with the Belvedere results in onActivityResult, and finally hands the result to
 * the listener passed to showAttachmentScreen.
 */
package com.pelnomex.messagingapp.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.group.PelnomexWebviewActivity;
import com.pelnomex.messagingapp.fragments.group.chat.AnalyticsInfoFragment;
import com.pelnomex.messagingapp.fragments.group.chat.ChatDetailFragment;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.AssmtProvider;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.LoginProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.Constants.CHAT_DATA_TYPE;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.zendesk.belvedere.Belvedere;
import com.zendesk.belvedere.BelvedereCallback;
import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.belvedere.BelvedereSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for three async results. A login result leads to a group request, a group
 * result leads to a members request, and a members result opens the fragment. Any error along that
 * chain ends in closeAppIfLoadDataFailed.
 */
public class ChatActivity extends PelnomexBaseActivity implements LoginProvider.LoginResultListener, GroupProvider.SingleGroupResultListener,
        GroupProvider.MemberProfileResultListener {

    private static final String TAG = "ChatActivity";

    /**
     * True when the screen was opened without PARAM_CHAT_TITLE, which marks a notification launch.
     * Back then rebuilds GroupHomeActivity instead of simply popping.
     */
    private boolean isFromFCM;
    private String groupId;
    private String chatId;
    private GroupModel mGroupModel;
    /**
     * Unread count from the notification extras. Defaults to 0 when absent and is passed on to the
     * fragment as "unreadCount".
     */
    private int unseenCount;
    /**
     * Set after a successful re-login, so that a second group-load failure closes the screen
     * instead of logging in again forever.
     */
    private boolean isLoggedInAgain;

    private ImageView ivAvatar;
    private TextView tvTitle;
    private TextView tvCaption;
    private ChatDetailFragment mChatDetailFragment;
    /**
     * Absolute path of the picked or recorded file. The empty string means nothing is selected;
     * clearFileSelection resets it to that.
     */
    private String selectedFilePath = "";

    private BottomSheetDialog mAttachBottomSheetDialog;
    private Dialog audioSourceDialog;
    private BottomSheetDialog mPickerBottomSheetDialog;
    /**
     * Kind chosen in the picker sheet. It is null between sheets, because the picker's dismiss
     * listener resets it.
     */
    private ATTACHMENT_TYPE currentSelection;
    private TextView tvAttachError;
    private TextView tvAttachFilename;
    private EditText etAttachMessage;
    private EditText etYTUrl;
    private RadioGroup rgType;
    private Button btnUpload;
    private Button btnSend;
    private OnChatFileAttachedListner onChatFileAttachedListner;
    /**
     * Behavior of whichever sheet was built last. showFilePickerScreen overwrites it, so expanding
     * after a file is chosen always acts on the picker sheet.
     */
    private BottomSheetBehavior mDialogBehavior;
    /**
     * Rebuilt on each upload tap. onActivityResult needs it to turn the Belvedere request codes
     * into files, and returns early if it is null.
     */
    private Belvedere belvedere;

    /**
     * Registered in onResume and unregistered in onPause, so it only runs while the chat is in
     * front. Each broadcast it gets clears the notification tagged with this chat's group and chat
     * ids.
     */
    private BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancel the notification of the chat that is currently open
            String notifTag = PelnomexUtils.generateNotifTag(groupId, chatId);
            PelnomexUtils.cancelNotification(ChatActivity.this, PelnomexUtils.CHAT_NOTIFICATION_ID, notifTag);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the group is rebuilt from the JSON saved in onSaveInstanceState rather
        // than read from the app-wide holder, and is then pushed back into that holder.
        if (savedInstanceState != null) {
            mGroupModel = GroupModel.fromJson(savedInstanceState.getString("PARAM_GROUP_DATA_JSON"));
            if (mGroupModel != null) {
                // Keep the app wide selected group model in sync
                PelnomexApp.setSelectedGroupModel(mGroupModel);
            }
        } else {
            mGroupModel = PelnomexApp.getSelectedGroupModel();
        }

        // A normal launch always carries PARAM_CHAT_TITLE, so its absence is taken as a launch
        // from a notification.
        isFromFCM = !getIntent().hasExtra("PARAM_CHAT_TITLE");

        if (!isFromFCM && mGroupModel == null) {
            // Group model is missing, the app may have crashed
            restartAppOnCrash(true);
        }

        // The views must be bound before either load path runs, because both write to ivAvatar and
        // tvTitle.
        setContentView(R.layout.activity_chat);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ivAvatar = findViewById(R.id.iv_avatar);
        tvTitle = findViewById(R.id.tv_title);
        tvCaption = findViewById(R.id.tv_sub_title);

        if (isFromFCM) {
            loadChatScreenFromFCM();
        } else {
            loadChatScreen();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets loadChatScreenFromFCM read groupId, chatId and
        // unreadCount from the new notification rather than the old one.
        setIntent(intent);
        // A new intent carrying a chatId comes from a notification while
        // this Activity is already running
        if (getIntent().hasExtra("chatId")) {
            isFromFCM = true;
            loadChatScreenFromFCM();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // On a notification launch the group may still be loading, so the app-wide model is used
        // as a fallback. If both are null, nothing is saved and onCreate takes the fresh-start
        // path.
        if (mGroupModel == null) {
            mGroupModel = PelnomexApp.getSelectedGroupModel();
        }
        if (mGroupModel != null) {
            // Stores the group JSON string under the same key that onCreate reads back with
            // getString.
            outState.putSerializable("PARAM_GROUP_DATA_JSON", mGroupModel.toJson());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An IllegalArgumentException from the unregister call is printed and otherwise ignored.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.gurukul.messagingapp.OPEN_CHAT");
        intentFilter.setPriority(1);
        LocalBroadcastManager.getInstance(this).registerReceiver(fcmReceiver, intentFilter);
    }

    @Override
    public void onBackPressed() {
        // A notification launch may have no GroupHomeActivity under it, so Back opens one for this
        // group and finishes the chat. Until the group has loaded, Back does nothing at all.
        if (isFromFCM) {
            if (mGroupModel == null) {
                return;
            }
            Intent intent = new Intent(this, GroupHomeActivity.class);
            intent.putExtra("PARAM_GROUP_DATA_JSON", mGroupModel.toJson());
            intent.putExtra("PARAM_IS_FROM_FCM", true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void loadChatScreen() {
        // Show avatar, title
        ivAvatar.setImageResource(getIntent().getIntExtra(
                "PARAM_CHAT_ICON", R.drawable.picto_group_chat));
        tvTitle.setText(getIntent().getStringExtra("PARAM_CHAT_TITLE"));

        // getExtras is non-null here, because this path is only taken when PARAM_CHAT_TITLE was
        // present.
        groupId = getIntent().getExtras().getString("PARAM_GROUP_ID");
        chatId = getIntent().getExtras().getString("PARAM_CHAT_ID");
        PelnomexUtils.cancelChatNotification(this, groupId, chatId);

        loadChatFragment(getIntent().getExtras());
    }

    /**
     * Starts the chain: loader, then either the group request (if a user is cached) or a login.
     * The group request leads to onSingleGroupResultSuccess, which requests members.
     * onMemberProfileResultSuccess then hides the loader and opens the fragment.
     */
    private void loadChatScreenFromFCM() {
        groupId = getIntent().getExtras().getString("groupId");
        chatId = getIntent().getExtras().getString("chatId");
        // getInt returns 0 when the notification carries no "unreadCount".
        unseenCount = getIntent().getExtras().getInt("unreadCount");
        PelnomexUtils.cancelChatNotification(this, groupId, chatId);

        showLoader();

        if (PelnomexApp.userModel() != null) {
            // User details are available, Load data
            new GroupProvider().setSingleGroupResultListener(this)
                    .loadSingleGroup(PelnomexApp.userId(), groupId);
        } else {
            loginUser(this);
        }
    }

    @Override
    public void onLoginResultSuccess(@Nullable String userId, @NonNull String status, @Nullable UserModel userModel) {
        // Enum.valueOf throws on a status string that is not a LoginStatus name. Any status other
        // than SUCCESS closes the screen.
        if (LoginActivity.LoginStatus.valueOf(status) == LoginActivity.LoginStatus.SUCCESS) {
            PelnomexApp.setUserModel(userModel);
            // Marks that the one allowed re-login has happened, for onSingleGroupResultError.
            isLoggedInAgain = true;
            // Login success, so load group once again
            new GroupProvider().setSingleGroupResultListener(this)
                    .loadSingleGroup(PelnomexApp.userId(), groupId);
        } else {
            closeAppIfLoadDataFailed();
        }
    }

    @Override
    public void onLoginResultError(VolleyError volleyError) {
        volleyError.printStackTrace();
        closeAppIfLoadDataFailed();
    }

    /**
     * Shows the load error and ends this Activity. Every failure path in the loading chain ends
     * here.
     */
    private void closeAppIfLoadDataFailed() {
        PelnomexUtils.showToast(R.string.load_data_error, true);
        finish();
    }

    @Override
    public void onSingleGroupResultSuccess(GroupModel groupModel) {
        // Stores the group here and in the app-wide holder before the members request, since later
        // code reads both.
        mGroupModel = groupModel;
        PelnomexApp.setSelectedGroupModel(mGroupModel);

        // Logged here as well as in onStart, because on a notification launch onStart may run
        // before the group exists.
        pageLoaded(new Pair<String, String>("groupId", mGroupModel.getId()),
                new Pair<String, String>("chatId", chatId));

        // Group Model Loaded ? Now Load Members Profile
        new GroupProvider().setMemberProfileResultListener(this)
                .loadGroupMembers(mGroupModel.getId(), true);
    }

    /**
     * A failed group load goes back through login once. A successful login requests the group
     * again, and a failed login, or a group that still fails after it, closes the screen.
     */
    @Override
    public void onSingleGroupResultError(VolleyError error) {
        error.printStackTrace();
        if (isLoggedInAgain) {
            closeAppIfLoadDataFailed();
        } else {
            loginUser(this);
        }
    }

    @Override
    public void onMemberProfileResultSuccess(HashMap<String, UserModel> membersMap) {
        // Rebuilds each member's admin flag by checking the member's key against the group's admin
        // id array. For example, admins {"u1"} marks "u1" as admin and every other key as
        // non-admin.
        for (Map.Entry<String, UserModel> member : membersMap.entrySet()) {
            boolean isAdmin = Arrays.asList(groupModel().getAdmins()).contains(member.getKey());
            member.getValue().setAdmin(isAdmin);
        }
        mGroupModel.setMembers(membersMap);
        boolean isCurrentUserAdmin = groupModel().isUserAdmin();
        // The signed-in user's admin flag comes from the group. showChatContent later reads it to
        // decide content access.
        PelnomexApp.userModel().setAdmin(isCurrentUserAdmin);

        // Update selected group model since its has active members
        PelnomexApp.setSelectedGroupModel(mGroupModel);

        // Now load details of this chat id
        String toUserId = PelnomexUtils.getUserIdFromChatId(chatId);
        // Defaults used when the other member cannot be found: an empty title and the svg_1
        // avatar.
        String chatTitle = "";
        int chatPicRes = R.drawable.svg_1;
        boolean canMsg = true;
        // Four cases decide the title, avatar and send rights. A group chat in a broadcast group
        // shows "messages", and only admins may write. A group chat in any other group shows
        // "group chat". A one-to-one chat in a broadcast group shows the member to an admin and
        // "ask question" to everyone else. Any other one-to-one chat shows the other member.
        if (PelnomexUtils.isGroupChat(chatId)) {
            if(mGroupModel.isBroadCastGroup() && !isCurrentUserAdmin){
                canMsg = false;
            }
            chatTitle = getString(mGroupModel.isBroadCastGroup() ? R.string.messages : R.string.group_chat);
            chatPicRes = mGroupModel.isBroadCastGroup() ? R.drawable.picto_messages : R.drawable.picto_group_chat;
        } else {
            // Case for broadCast Group
            if (mGroupModel.isBroadCastGroup()) {
                if (isCurrentUserAdmin) {
                    UserModel otherMember = mGroupModel.getMember(toUserId);
                    if (otherMember != null) {
                        chatTitle = otherMember.getName();
                        chatPicRes = otherMember.getProfileAvatarResource();
                    }
                } else {
                    chatTitle = getString(R.string.ask_question);
                    chatPicRes = R.drawable.picto_help;
                }
            } else {
                UserModel otherMember = mGroupModel.getMember(toUserId);
                if (otherMember != null) {
                    chatTitle = otherMember.getName();
                    chatPicRes = otherMember.getProfileAvatarResource();
                }
            }
        }

        // Show avatar, title
        ivAvatar.setImageResource(chatPicRes);
        tvTitle.setText(chatTitle);

        // Overrides the recipient id taken from the chat id for chats whose id starts with "ex_".
        // For example, a chat id of "ex_…" sends to "expertHelp".
        if (chatId.startsWith("ex_")) {
            // Expert chats are addressed to the expertHelp room
            toUserId = "expertHelp";
        }
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CHAT_ID", chatId);
        bundle.putString("PARAM_CHAT_TO_USER_ID", toUserId);
        bundle.putBoolean("PARAM_CHAT_CAN_MSG", canMsg);
        // The fragment reads the chat id, recipient, send permission and unread count from these
        // arguments.
        bundle.putInt("unreadCount", unseenCount);
        // A chat without messages never reaches the fragment's hideLoader
        hideLoader();
        loadChatFragment(bundle);
    }

    /**
     * The chat fragment is loaded only from the success path; a failure closes the screen, as a
     * failed group load does.
     */
    @Override
    public void onMemberProfileResultError(VolleyError error) {
        error.printStackTrace();
        closeAppIfLoadDataFailed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When mGroupModel is still null, as during a notification launch, no event is logged
        // here; onSingleGroupResultSuccess logs it once the group arrives.
        if (mGroupModel != null) {
            pageLoaded(new Pair<String, String>("groupId", mGroupModel.getId()),
                    new Pair<String, String>("chatId", chatId));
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

    public void setTitle(String title) {
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    public void setSubTitle(String subTitle) {
        // A null or empty subtitle is ignored, leaving any caption already shown. The caption is
        // only ever made visible here, never hidden.
        if (tvCaption != null && subTitle != null && !subTitle.isEmpty()) {
            tvCaption.setVisibility(View.VISIBLE);
            tvCaption.setText(subTitle);
        }
    }

    public void setAvatar(@DrawableRes int avatarRes) {
        if (ivAvatar != null) {
            ivAvatar.setImageResource(avatarRes);
            // Clears the view's background so only the given drawable shows.
            ivAvatar.setBackground(null);
        }
    }

    /**
     * Each call builds a new fragment and replaces the one in the container under the class-name
     * tag. A new notification intent therefore swaps in a fresh chat.
     */
    private void loadChatFragment(Bundle bundle) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        mChatDetailFragment = new ChatDetailFragment();
        mChatDetailFragment.setArguments(bundle);

        ft.replace(R.id.fragment_container, mChatDetailFragment, ChatDetailFragment.class.getSimpleName());
        // Network callbacks can arrive after state is saved or after the screen closes. So the
        // commit allows state loss and is skipped once the Activity is finishing or destroyed.
        if (!isFinishing() && !isDestroyed()) {
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Both this and showChatMsgInfoFragment open the same dialog fragment under the same tag,
     * built either from chat data or from a message id and body.
     */
    public void showChatFileTrendFragment(ChatData chatData) {
        AnalyticsInfoFragment.newInstance(chatData)
                .show(getSupportFragmentManager(), AnalyticsInfoFragment.class.getSimpleName());
    }

    public void showChatMsgInfoFragment(String msgId, String msgBody) {
        AnalyticsInfoFragment.newInstance(msgId, msgBody)
                .show(getSupportFragmentManager(), AnalyticsInfoFragment.class.getSimpleName());
    }

    /**
     * Needs mGroupModel and PelnomexApp.userModel() to be non-null, since both are read without
     * checks.
     */
    public void showChatContent(final String msgId, final ChatData chatData, final boolean isForGroupShare) {
        // Logs the content click with the group, item, source, type, chat and message ids before
        // deciding where to go.
        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.LU,
                new Pair<>("groupId", mGroupModel.getId()),
                new Pair<>("luNid", chatData.getNid()),
                new Pair<>("source", Constants.LU_SOURCE_TYPE.CHAT.toString()),
                new Pair<String, String>("type", chatData.getType().toString()),
                new Pair<>("chatId", chatId),
                new Pair<>("messageId", msgId)
        );

        // Check Package support and user access
        if (chatData.getType() == Constants.CHAT_DATA_TYPE.assessment || chatData.getType() == Constants.CHAT_DATA_TYPE.survey) {
            // Assessments and surveys open AssmtActivity, unless they are a PDF upload; those need
            // a server URL first.
            if (!chatData.isPdfUpload()) {
                boolean isSurvey = chatData.getType() == Constants.CHAT_DATA_TYPE.survey;

                Intent assmtIntent = new Intent(this, AssmtActivity.class);
                assmtIntent.putExtra("PARAM_GROUP_ID", groupId);
                assmtIntent.putExtra("PARAM_IS_MOCK_TEST", groupModel().isMockTest());
                assmtIntent.putExtra("PARAM_CONTENT_NID", chatData.getNid());
                assmtIntent.putExtra("PARAM_MSG_ID", msgId);
                assmtIntent.putExtra("PARAM_CHAT_ID", chatId);
                assmtIntent.putExtra("PARAM_IS_SURVEY", isSurvey);
                startActivity(assmtIntent);
            } else {
                //upload pdf type assessment
                showLoader();
                final String assmtNameForTitle = chatData.getName();
                // The loader shown above is hidden in both callbacks. On error nothing else is
                // shown to the user; the screen just stays on the chat.
                AssmtProvider.newInstance(new AssmtProvider.AssmtGenerateUrlListener() {
                    @Override
                    public void onAssmtGenerateUrlSuccess(String url) {
                        hideLoader();
                        Intent intent = new Intent(ChatActivity.this, PelnomexWebviewActivity.class);
                        intent.putExtra("PARAM_WEBVIEW_TITLE", assmtNameForTitle);
                        intent.putExtra("PARAM_WEBVIEW_URL", url);
                        startActivity(intent);
                    }

                    @Override
                    public void onAssmtGenerateUrlError(VolleyError volleyError) {
                        hideLoader();
                        volleyError.printStackTrace();
                    }
                }).getAssmtRedirectionUrl(chatData.getNid(), true, chatId, msgId, Constants.FBASE_CHAT_TYPE.share.toString());
            }
        } else {
            // Access depends on the user's admin flag set in onMemberProfileResultSuccess. When
            // the item is unavailable, admins get member_form_error and members get
            // admin_form_error.
            if (chatData.isAvailableForUser(PelnomexApp.userModel().isAdmin())) {
                Intent dataIntent = new Intent(this, ChatContentActivity.class);
                dataIntent.putExtra("PARAM_CHAT_DATA_JSON", chatData.toJson());
                dataIntent.putExtra("PARAM_GROUP_ID", groupId);
                dataIntent.putExtra("PARAM_MSG_ID", msgId);
                dataIntent.putExtra("PARAM_CHAT_ID", chatId);
                dataIntent.putExtra("PARAM_LP_PUBLISHED_ON", chatData.getPublishOn());
                dataIntent.putExtra("PARAM_LP_DEADLINE", chatData.getDeadline());
                dataIntent.putExtra("PARAM_IS_SHARE", isForGroupShare);
                startActivity(dataIntent);
            } else if (PelnomexApp.userModel().isAdmin()) {
                PelnomexUtils.showToast(R.string.member_form_error, true);
            } else {
                PelnomexUtils.showToast(R.string.admin_form_error, true);
            }
        }
    }

    /**
     * Audio picking needs read storage permission. When it is already granted, the picker opens
     * directly; otherwise the request uses code 1003, and onRequestPermissionsResult continues
     * from there.
     */
    private void askStoragePermission() {
        int hasStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1003);
        } else {
            showFilePickerScreen(ATTACHMENT_TYPE.AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1003) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showFilePickerScreen(ATTACHMENT_TYPE.AUDIO);
            } else {
                // After a denial, a false rationale means the system will not show the prompt
                // again. The settings dialog is then posted 100 ms later on a new Handler. When a
                // rationale is allowed, nothing is shown and the user can simply tap audio again.
                boolean showDeniedRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                if (!showDeniedRationale) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PelnomexUtils.showStorageDeniedDialog(ChatActivity.this);
                        }
                    }, 100L);
                }
            }
        }
    }

    public GroupModel groupModel() {
        return mGroupModel;
    }

    /**
     * The listener is kept for the whole attach flow and called from the picker's send button. The
     * sheet's parent only exists after setContentView, so the behavior lookup must come after it.
     */
    @SuppressLint("InflateParams")
    public void showAttachmentScreen(OnChatFileAttachedListner listener) {
        this.onChatFileAttachedListner = listener;

        final View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_attachment_selection, null);
        setupAttachmentSheet(sheetView);

        mAttachBottomSheetDialog = new BottomSheetDialog(this);
        mAttachBottomSheetDialog.setContentView(sheetView);
        mDialogBehavior = BottomSheetBehavior.from((View) sheetView.getParent());
        mAttachBottomSheetDialog.show();

        mAttachBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Cleared so the kind-selection click only dismisses a sheet that is still open.
                mAttachBottomSheetDialog = null;
            }
        });

    }


    /**
     * Handles a tap on one of the four kinds. It closes the selection sheet and maps the view id
     * to an attachment kind and a logged data type; an unknown id keeps IMAGE and image. Audio is
     * routed through the permission check; every other kind opens the picker at once.
     */
    View.OnClickListener selectionSheetControllClick = new View.OnClickListener() {
        @Override
        public void onClick(View actionView) {
            if (mAttachBottomSheetDialog != null) {
                mAttachBottomSheetDialog.dismiss();
            }

            ATTACHMENT_TYPE selectedType = ATTACHMENT_TYPE.IMAGE;
            CHAT_DATA_TYPE chatDataType = CHAT_DATA_TYPE.image;
            switch (actionView.getId()) {
                case R.id.ll_attachment_doc:
                    selectedType = ATTACHMENT_TYPE.DOCUMENT;
                    chatDataType = CHAT_DATA_TYPE.pdf;
                    break;

                case R.id.ll_attachment_image:
                    selectedType = ATTACHMENT_TYPE.IMAGE;
                    chatDataType = CHAT_DATA_TYPE.image;
                    break;

                case R.id.ll_attachment_video:
                    selectedType = ATTACHMENT_TYPE.VIDEO;
                    chatDataType = CHAT_DATA_TYPE.video;

                    break;

                case R.id.ll_attachment_audio:
                    selectedType = ATTACHMENT_TYPE.AUDIO;
                    chatDataType = CHAT_DATA_TYPE.audio;
                    break;
            }

            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.ATTACH_TYPE,
                    new Pair<>("groupId", mGroupModel.getId()),
                    new Pair<>("chatId", chatId),
                    new Pair<>("type", chatDataType.toString())
            );

            if (selectedType != ATTACHMENT_TYPE.AUDIO) {
                showFilePickerScreen(selectedType);
            } else {
                askStoragePermission();
            }
        }
    };

    /**
     * Both options close the source dialog. Recording returns a path under request code 1067.
     * Picking returns under 1066, which is the gallery code the audio Belvedere was built with, so
     * onActivityResult hands it to Belvedere.
     */
    private View.OnClickListener onAudioSourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (audioSourceDialog != null && audioSourceDialog.isShowing()) {
                audioSourceDialog.dismiss();
            }
            switch (view.getId()) {
                case R.id.ll_record_audio:
                    Intent recordIntent = new Intent(ChatActivity.this, AudioRecorderActivity.class);
                    startActivityForResult(recordIntent, 1067);
                    break;
                case R.id.ll_pick_audio:
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 1066);
                    break;
            }
        }
    };


    private void setupAttachmentSheet(View rootView) {
        rootView.findViewById(R.id.ll_attachment_doc).setOnClickListener(selectionSheetControllClick);
        rootView.findViewById(R.id.ll_attachment_image).setOnClickListener(selectionSheetControllClick);
        rootView.findViewById(R.id.ll_attachment_video).setOnClickListener(selectionSheetControllClick);
        rootView.findViewById(R.id.ll_attachment_audio).setOnClickListener(selectionSheetControllClick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled result ends handling here, whichever request it answers.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            // On return from the storage settings screen, the permission is checked again and the
            // audio picker opens only if it is now granted.
            case PelnomexUtils.REQUEST_STORAGE_SETTINGS:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    showFilePickerScreen(ATTACHMENT_TYPE.AUDIO);
                }
                break;

            case 1067:
                if (resultCode == RESULT_OK) {
                    // AudioRecorderActivity returns the recorded file path in
                    // PARAM_AUDIO_RECORDED_PATH.
                    String recordedPath = data.getStringExtra("PARAM_AUDIO_RECORDED_PATH");
                    updateViewForUploadFile(new File(recordedPath));
                }
                break;
            case 1066:
            // 1065 is the gallery code for document, image and video. 1066 is the audio gallery
            // code. 1603 and 1653 are the camera codes given to the image Belvedere.
            case 1603:
            case 1653:
            case 1065:
                if (belvedere == null) {
                    return;
                }
                belvedere.getFilesFromActivityOnResult(requestCode, resultCode, data,
                        new BelvedereCallback<List<BelvedereResult>>() {
                            @Override
                            public void success(List<BelvedereResult> result) {
                                if (result != null && !result.isEmpty()) {
                                    // Only the first returned file is used, matching
                                    // withAllowMultiple(false).
                                    BelvedereResult file = result.get(0);
                                    // Files above 8 MB are rejected
                                    if (file.getFile().length() > 8388608L) {
                                        tvAttachError.setText(R.string.file_size_must_be_less_then_8_mb);
                                        tvAttachError.setVisibility(View.VISIBLE);
                                        tvAttachFilename.setText("");
                                        tvAttachFilename.setVisibility(View.GONE);
                                        btnSend.setEnabled(false);
                                    } else {
                                        tvAttachError.setVisibility(View.GONE);
                                        updateViewForUploadFile(file.getFile());
                                    }
                                }
                            }
                        });
                break;
        }
    }

    /**
     * Stores the path read later by the send button, shows the file name, enables send and expands
     * the picker sheet so the name is visible.
     */
    private void updateViewForUploadFile(File selectedFile) {
        this.selectedFilePath = selectedFile.getAbsolutePath();
        tvAttachFilename.setText(selectedFile.getName());
        tvAttachFilename.setVisibility(View.VISIBLE);
        btnSend.setEnabled(true);
        mDialogBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }


    @SuppressLint("InflateParams")
    private void showFilePickerScreen(ATTACHMENT_TYPE type) {
        // Notes have no file picker
        if (type == ATTACHMENT_TYPE.NOTES) {
            return;
        }
        final View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_attachment_picker, null);
        setupPickerSheet(sheetView, type);

        mPickerBottomSheetDialog = new BottomSheetDialog(this);
        mPickerBottomSheetDialog.setContentView(sheetView);
        // Replaces the shared behavior with this sheet's. updateViewForUploadFile and the show
        // listener then act on the picker, not the selection sheet.
        mDialogBehavior = BottomSheetBehavior.from((View) sheetView.getParent());
        mPickerBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Show the sheet fully expanded
                mDialogBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        mPickerBottomSheetDialog.show();

        // Closing the picker, by cancel, send or swipe, resets the kind to null and clears the
        // chosen file. The next picker therefore starts empty.
        mPickerBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                mPickerBottomSheetDialog = null;
                currentSelection = null;
                clearFileSelection();
            }
        });

        // Expanded both here and in onShow, since the show listener only runs once the dialog is
        // actually shown.
        mDialogBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Rebinds the shared view fields to this sheet's views, so clearFileSelection, the text
     * watcher and the Belvedere result all update the sheet now open. It also wires the buttons
     * and sets header and button text for the kind.
     */
    private void setupPickerSheet(View rootView, ATTACHMENT_TYPE type) {
        this.currentSelection = type;

        TextView header = rootView.findViewById(R.id.tv_header);
        tvAttachError = rootView.findViewById(R.id.tv_error);
        tvAttachFilename = rootView.findViewById(R.id.tv_filename);
        rgType = rootView.findViewById(R.id.rg_video_type);
        etYTUrl = rootView.findViewById(R.id.et_yt_url);
        etAttachMessage = rootView.findViewById(R.id.et_message);
        btnUpload = rootView.findViewById(R.id.btn_upload);
        Button btnCancel = rootView.findViewById(R.id.btn_cancel);
        btnSend = rootView.findViewById(R.id.btn_send);

        etYTUrl.addTextChangedListener(textWatcher);

        btnUpload.setOnClickListener(pickerSheetControllClick);
        btnCancel.setOnClickListener(pickerSheetControllClick);
        btnSend.setOnClickListener(pickerSheetControllClick);

        // Switching between file video and YouTube clears any chosen file each time. In YouTube
        // mode, send is re-enabled only if a URL is already typed.
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.rb_video_type_youtube) {
                    currentSelection = ATTACHMENT_TYPE.YOUTUBE;
                    btnUpload.setVisibility(View.GONE);
                    etYTUrl.setVisibility(View.VISIBLE);
                    clearFileSelection();

                    if (etYTUrl.getText().length() > 0) {
                        btnSend.setEnabled(true);
                    }
                } else {
                    currentSelection = ATTACHMENT_TYPE.VIDEO;
                    btnUpload.setVisibility(View.VISIBLE);
                    etYTUrl.setVisibility(View.GONE);
                    clearFileSelection();
                }
            }
        });

        // Check if selection came as video and make it as youtube
        if (type == ATTACHMENT_TYPE.VIDEO) {
            currentSelection = ATTACHMENT_TYPE.YOUTUBE;
            btnUpload.setVisibility(View.GONE);
            etYTUrl.setVisibility(View.VISIBLE);
        }

        String headerText = "";
        String uploadButtonText = "";
        // Only VIDEO shows the type radio group. YOUTUBE and NOTES leave the header and button
        // text empty.
        switch (type) {
            case DOCUMENT:
                headerText = String.format(getString(R.string.attach_), getString(R.string.document));
                uploadButtonText = String.format(getString(R.string.upload_), getString(R.string.document));
                break;

            case IMAGE:
                headerText = String.format(getString(R.string.attach_), getString(R.string.image));
                uploadButtonText = String.format(getString(R.string.upload_), getString(R.string.image));
                break;

            case VIDEO:
                rgType.setVisibility(View.VISIBLE);
                headerText = String.format(getString(R.string.attach_), getString(R.string.video));
                uploadButtonText = String.format(getString(R.string.upload_), getString(R.string.video));

                break;
            case AUDIO:
                headerText = String.format(getString(R.string.attach_), getString(R.string.audio));
                uploadButtonText = String.format(getString(R.string.upload_), getString(R.string.audio));
                break;
        }

        header.setText(headerText);
        btnUpload.setText(uploadButtonText);
    }

    /**
     * Disables send, hides and empties the file name, resets the path to empty and hides any
     * error. Callers use it whenever the current choice is no longer valid.
     */
    private void clearFileSelection() {
        btnSend.setEnabled(false);
        tvAttachFilename.setVisibility(View.GONE);
        tvAttachFilename.setText("");
        selectedFilePath = "";
        tvAttachError.setVisibility(View.GONE);
    }

    /**
     * Handles cancel, send and upload in the picker sheet. Gallery is always a source; only images
     * add the camera.
     */
    View.OnClickListener pickerSheetControllClick = new View.OnClickListener() {
        @Override
        public void onClick(View actionView) {
            // Gallery is always a source
            List<BelvedereSource> attachmentSources = new ArrayList();
            attachmentSources.add(BelvedereSource.Gallery);

            CHAT_DATA_TYPE chatDataType = CHAT_DATA_TYPE.image;
            // Picks the type used in the cancel and upload events. YOUTUBE has no case here, so
            // those events log it as image. The send branch maps YOUTUBE to video on its own.
            switch (currentSelection) {
                case DOCUMENT:
                    chatDataType = CHAT_DATA_TYPE.pdf;
                    break;

                case IMAGE:
                    chatDataType = CHAT_DATA_TYPE.image;
                    break;

                case VIDEO:
                    chatDataType = CHAT_DATA_TYPE.video;
                    break;

                case AUDIO:
                    chatDataType = CHAT_DATA_TYPE.audio;
                    break;
            }

            switch (actionView.getId()) {
                case R.id.btn_cancel:
                    UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.ATTACH_CANCEL,
                            new Pair<>("groupId", mGroupModel.getId()),
                            new Pair<>("chatId", chatId),
                            new Pair<>("type", chatDataType.toString())
                    );

                    if (mPickerBottomSheetDialog != null) {
                        mPickerBottomSheetDialog.dismiss();
                    }
                    break;

                case R.id.btn_send:
                    CHAT_DATA_TYPE sendType = CHAT_DATA_TYPE.image;
                    switch (currentSelection) {
                        case DOCUMENT:
                            sendType = CHAT_DATA_TYPE.pdf;
                            break;

                        case IMAGE:
                            sendType = CHAT_DATA_TYPE.image;
                            break;

                        case VIDEO:
                            sendType = CHAT_DATA_TYPE.video;
                            break;
                        case AUDIO:
                            sendType = CHAT_DATA_TYPE.audio;
                            break;
                        case YOUTUBE:
                            sendType = CHAT_DATA_TYPE.video;
                            break;
                    }

                    String description = etAttachMessage.getText().toString();
                    String uploadPath;
                    String fileSubType;
                    // The URL is sent only when the kind is YOUTUBE and the YouTube radio is
                    // checked. Every other case sends the stored file path with an empty subtype.
                    if (currentSelection == ATTACHMENT_TYPE.YOUTUBE && rgType.getCheckedRadioButtonId() == R.id.rb_video_type_youtube) {
                        uploadPath = etYTUrl.getText().toString();
                        fileSubType = "youtube";
                    } else {
                        uploadPath = selectedFilePath;
                        fileSubType = "";
                    }

                    // If is for youtube, do check and then post to screen
                    if (currentSelection == ATTACHMENT_TYPE.YOUTUBE && !PelnomexUtils.isValidYoutubeUrl(uploadPath)) {
                        tvAttachError.setVisibility(View.VISIBLE);
                        tvAttachError.setText(R.string.invalid_youtube_url);
                        return;
                    } else {
                        if (onChatFileAttachedListner != null) {
                            // The listener gets the path and kind before the sheet closes. Closing
                            // later sets currentSelection to null and clears the stored path
                            // through the dismiss listener.
                            onChatFileAttachedListner.onChatFileAttached(uploadPath, description, currentSelection);
                        }

                        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.ATTACH_SEND,
                                new Pair<>("groupId", mGroupModel.getId()),
                                new Pair<>("chatId", chatId),
                                new Pair<>("type", sendType.toString()),
                                new Pair<>("fileSubType", fileSubType)
                        );

                        if (mPickerBottomSheetDialog != null) {
                            mPickerBottomSheetDialog.dismiss();
                        }
                    }
                    break;

                case R.id.btn_upload:
                    // Each kind rebuilds belvedere with a content type and request codes that
                    // onActivityResult recognises. Documents and videos open the first Belvedere
                    // intent with 1065; images use Belvedere's own chooser dialog with gallery
                    // 1065 and camera 1603 and 1653.
                    switch (currentSelection) {
                        case DOCUMENT:
                            BelvedereSource[] documentSources = new BelvedereSource[attachmentSources.size()];
                            attachmentSources.toArray(documentSources);
                            belvedere = Belvedere.from(ChatActivity.this)
                                    .withContentType("application/pdf")
                                    .withSource(documentSources)
                                    .withAllowMultiple(false)
                                    .withGalleryRequestCode(1065)
                                    .build();
                            startActivityForResult(belvedere.getBelvedereIntents().get(0).getIntent(), 1065);
                            break;

                        case IMAGE:
                            // Images may also come from the camera
                            attachmentSources.add(BelvedereSource.Camera);
                            BelvedereSource[] imageSources = new BelvedereSource[attachmentSources.size()];
                            attachmentSources.toArray(imageSources);
                            belvedere = Belvedere.from(ChatActivity.this)
                                    .withContentType("image/*")
                                    .withSource(imageSources)
                                    .withAllowMultiple(false)
                                    .withGalleryRequestCode(1065)
                                    .withCameraRequestCode(1603, 1653)
                                    .build();
                            belvedere.showDialog(getSupportFragmentManager());
                            break;

                        case VIDEO:

                            BelvedereSource[] videoSources = new BelvedereSource[attachmentSources.size()];
                            attachmentSources.toArray(videoSources);
                            belvedere = Belvedere.from(ChatActivity.this)
                                    .withContentType("video/mp4")
                                    .withSource(videoSources)
                                    .withAllowMultiple(false)
                                    .withGalleryRequestCode(1065)
                                    .build();
                            startActivityForResult(belvedere.getBelvedereIntents().get(0).getIntent(), 1065);
                            break;

                        case AUDIO:
                            // Let the user choose between recording and picking audio
                            belvedere = Belvedere.from(ChatActivity.this)
                                    .withGalleryRequestCode(1066)
                                    .build();

                            audioSourceDialog = new Dialog(ChatActivity.this);
                            audioSourceDialog.setContentView(R.layout.dialog_audio_picker);
                            audioSourceDialog.findViewById(R.id.ll_record_audio).setOnClickListener(onAudioSourceClickListener);
                            audioSourceDialog.findViewById(R.id.ll_pick_audio).setOnClickListener(onAudioSourceClickListener);
                            audioSourceDialog.show();
                            break;
                    }

                    // Logged as a first upload when no file name is shown yet, and as a change of
                    // file otherwise.
                    UsageHandler.eventClickedOn(tvAttachFilename.getText().toString().isEmpty() ? UsageHandler.CLICK_EVENT_TITLE.ATTACH_UPLOAD_FILE
                            : UsageHandler.CLICK_EVENT_TITLE.ATTACH_CHANGE_FILE,
                            new Pair<>("groupId", mGroupModel.getId()),
                            new Pair<>("chatId", chatId),
                            new Pair<>("type", chatDataType.toString())
                    );
                    break;
            }
        }
    };

    /**
     * Receives the path of the chosen file, or the YouTube URL; the typed description; and the
     * kind at the moment send was pressed.
     */
    public interface OnChatFileAttachedListner {
        void onChatFileAttached(String filePath, String description, ATTACHMENT_TYPE type);
    }

    /**
     * NOTES opens no picker. YOUTUBE is never picked directly: the picker sets it for a video
     * until the radio group switches to a file.
     */
    public enum ATTACHMENT_TYPE {
        NOTES,
        DOCUMENT,
        IMAGE,
        VIDEO,
        AUDIO,
        YOUTUBE
    }


    /**
     * Attached to the YouTube URL field. Send is enabled while the URL has text or a file name is
     * shown, and disabled once both are empty.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            boolean isDataAvailable = editable.toString().length() > 0 ||
                    tvAttachFilename.getText().length() > 0;

            btnSend.setEnabled(isDataAvailable);
        }
    };

}
