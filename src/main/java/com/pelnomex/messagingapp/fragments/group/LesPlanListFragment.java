/*
 * Shows a group's lesson plans as an expandable tree and passes taps on leaf items to a registered
 * listener. The tree is built from the list held by the group home activity, both when the view is
 * created and whenever the activity reports that plans have loaded. Each build walks the nodes
 * recursively, drops admin-only forms for non-admins, and collects every non-folder item in
 * depth-first order into a flat list. A tapped leaf is reported as that list plus its index. The
 * selection is stored by id so that rows created later can highlight themselves. Confirming the
 * share dialog pushes a share message into the group's chat in Firebase.
 */
package com.pelnomex.messagingapp.fragments.group;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.GroupHomeActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.GroupFragment;
import com.pelnomex.messagingapp.fragments.group.chat.AnalyticsInfoFragment;
import com.pelnomex.messagingapp.fragments.group.chat.ShareDialogFragment;
import com.pelnomex.messagingapp.model.chat.ChatMsg;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.model.group.LPNode;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DatabaseReference;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;

public class LesPlanListFragment extends GroupFragment implements GroupHomeActivity.OnLesPlanLoadedListener,
        ShareDialogFragment.ShareConfirmListener {

    /**
     * Receives the whole flat list of leaf metadata and the tapped item's position in it, so the
     * receiver can page through neighbouring items.
     */
    public interface OnLesPlanSelectedListener {
        void onLesPlanSelected(ArrayList<LPMeta> lessonPlans, int position);
    }

    private static final String TAG = LesPlanListFragment.class.getSimpleName();

    private OnLesPlanSelectedListener onLesPlanSelectedListener;
    /**
     * Metadata of every non-folder node kept in the tree, in depth-first order. It is cleared on
     * each rebuild, so an index into it is only valid for the current tree.
     */
    private ArrayList<LPMeta> allChildNodes = new ArrayList<>();
    /**
     * Top-level nodes taken from the activity; folders carry their own sub-nodes.
     */
    private ArrayList<LPNode> mLesPlans = new ArrayList<>();
    private TreeNode rootNode;
    private AndroidTreeView treeView;
    /**
     * Expansion state saved when a leaf is opened and restored when the view is recreated. Because
     * the instance is retained, it survives configuration changes.
     */
    private String treeViewState;
    /**
     * Id of the selected item, kept even when its row has no view yet, so createNodeView can
     * highlight the row once it is built.
     */
    private String selectedNodeId = "";
    /**
     * Holder currently highlighted. Each new selection first clears it.
     */
    private LesPlanHolder currentNodeHolder;
    private LinearLayout rootView;
    private boolean isUserAdmin;
    private ShareDialogFragment mShareDialogFragment;

    /**
     * Leaf items with a known type are opened. For other nodes, the view scrolls to the row only
     * when the node is not currently marked expanded.
     */
    private TreeNode.TreeNodeClickListener onNodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {

            LPNode clickedNode = (LPNode) value;

            // An empty folder also has no children, so the isFolder check keeps it from being
            // treated as content. Items whose type is null are ignored.
            if (node.isLeaf() && !clickedNode.isFolder() && clickedNode.getMeta().getType() != null) {
                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.LU,
                        new Pair<>("groupId", groupHomeActivity().groupModel().getId()),
                        new Pair<>("luNid", clickedNode.getMeta().getId()),
                        new Pair<>("source", Constants.LU_SOURCE_TYPE.RESOURCES.toString()),
                        new Pair<>("type", clickedNode.getMeta().getType()));

                // The expansion state is saved before the content screen replaces this one, so the
                // same folders are open when the user comes back.
                treeViewState = treeView.getSaveState();
                showContentScreen(clickedNode);
                setSelection(clickedNode.getMeta().getId(), node);
            } else if (!node.isExpanded()) {

                // The 250 ms delay gives the layout time to settle before the row's top is read
                // for scrolling.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The cast expects the first child of rootView, the only view
                        // generateTreeView adds, to be a ScrollView.
                        ScrollView rootScrollView = (ScrollView) rootView.getChildAt(0);
                        rootScrollView.smoothScrollTo(0, node.getViewHolder().getView().getTop());
                    }
                }, 250);
            }
        }
    };

    public void setOnLesPlanSelectedListener(OnLesPlanSelectedListener onLesPlanSelectedListener) {
        this.onLesPlanSelectedListener = onLesPlanSelectedListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as the tree state and selected id across configuration changes, while
        // the view itself is rebuilt.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new LinearLayout(getActivity());
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Without a user model, no tree is built and the fragment shows an empty layout.
        if (PelnomexApp.userModel() != null) {
            isUserAdmin = groupHomeActivity().groupModel().isUserAdmin();
            // Registering here means later plan loads rebuild the tree through
            // onLessonPlansLoaded.
            groupHomeActivity().setOnLesPlanLoadedListener(this);
            generateTreeView();
        }

        if (treeViewState != null && treeView != null) {
            // Animation is off during the restore so saved expansions appear at once. It is turned
            // back on for user taps.
            treeView.setDefaultAnimation(false);
            treeView.restoreState(treeViewState);
            treeView.setDefaultAnimation(true);
        }
        return rootView;
    }

    @Override
    public void onLessonPlansLoaded() {
        generateTreeView();
    }

    /**
     * Returns early, leaving any earlier tree in place, when the activity is gone or has no plans.
     */
    private void generateTreeView() {
        if (groupHomeActivity() == null) {
            return;
        }
        mLesPlans = groupHomeActivity().getLessonPlans();
        if (mLesPlans.isEmpty()) {
            return;
        }
        // A rebuild replaces the tree and its leaves rather than adding a second set.
        allChildNodes.clear();
        rootView.removeAllViews();
        rootNode = TreeNode.root();
        for (LPNode node : mLesPlans) {
            TreeNode childNode = generateTreeNode(node);
            if (childNode != null) {
                rootNode.addChild(childNode);
            }
        }

        treeView = new AndroidTreeView(groupHomeActivity(), rootNode);
        treeView.setDefaultAnimation(true);
        treeView.setDefaultViewHolder(LesPlanHolder.class);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyle);
        treeView.setDefaultNodeClickListener(onNodeClickListener);
        rootView.addView(treeView.getView());
    }

    /**
     * Recursion example for a non-admin: folder A holds video V and admin-only form F. F returns
     * null, so A gets only V, and allChildNodes gains V's metadata. A folder whose children are
     * all dropped is still kept.
     */
    private TreeNode generateTreeNode(LPNode node) {
        TreeNode treeNode = new TreeNode(node);
        // The holder is attached before the admin check, so a node that is dropped still gets a
        // holder.
        treeNode.setViewHolder(new LesPlanHolder(getActivity()));

        if (node.isForm() && node.onlyForAdmin() && !isUserAdmin) {
            return null;
        }

        if (node.isFolder()) {
            for (LPNode subNode : node.getSubNodes()) {
                TreeNode childTreeNode = generateTreeNode(subNode);
                if (childTreeNode != null) {
                    treeNode.addChild(childTreeNode);
                }
            }
        } else {
            allChildNodes.add(node.getMeta());
        }

        return treeNode;
    }

    /**
     * Looks the node up by id, since outside callers hold only the id.
     */
    public void setSelection(String nodeId) {
        setSelection(nodeId, null);
    }

    private void setSelection(String nodeId, @Nullable TreeNode node) {
        // The id is stored first, so a row that is not yet inflated still picks up the selection
        // in createNodeView.
        selectedNodeId = nodeId;

        if (currentNodeHolder != null) {
            currentNodeHolder.setSelected(false);
        }

        if (node == null) {
            node = getNodeForId(rootNode, nodeId);
        }

        // Only a holder whose view exists is highlighted. Rows inside collapsed folders wait until
        // createNodeView runs.
        if (node != null && node.getViewHolder().isInitialized()) {
            currentNodeHolder = (LesPlanHolder) node.getViewHolder();
            currentNodeHolder.setSelected(true);
        }
    }

    /**
     * Depth-first, pre-order search that returns the first match, or null if there is none. Every
     * child value must be an LPNode with a non-null meta id.
     */
    private TreeNode getNodeForId(TreeNode node, String nodeId) {
        TreeNode found = null;
        if (node == null) {
            return null;
        }

        for (TreeNode n : node.getChildren()) {
            LPNode lpNode = (LPNode) n.getValue();
            if (lpNode.getMeta().getId().equals(nodeId)) {

                return n;
            } else {
                found = getNodeForId(n, nodeId);

                if (found != null) {
                    break;
                }
            }
        }

        return found;
    }

    private void showContentScreen(LPNode node) {
        // The position comes from indexOf, so it is -1 if the metadata is not in the flat list.
        int position = allChildNodes.indexOf(node.getMeta());

        if (onLesPlanSelectedListener != null) {
            onLesPlanSelectedListener.onLesPlanSelected(allChildNodes, position);
        }
    }

    /**
     * Row view for one node. It builds the title, icons and disabled look, and reflects selection
     * and expansion.
     */
    private class LesPlanHolder extends TreeNode.BaseNodeViewHolder<LPNode> {

        private TextView tvTitle;
        private TextView tvSubTitle;
        private ImageView imgTrend;
        private ImageView imgShare;
        private ImageView imgPicto;
        private ImageView imgArrow;
        private boolean selected;

        LesPlanHolder(Context context) {
            super(context);
        }

        @Override
        public View createNodeView(TreeNode node, final LPNode value) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.item_les_plan, null, false);

            tvTitle = view.findViewById(R.id.tv_title);
            tvTitle.setText(value.getMeta().getName());
            tvSubTitle = view.findViewById(R.id.tv_sub_title);

            imgPicto = ((ImageView) view.findViewById(R.id.iv_picto));
            imgArrow = ((ImageView) view.findViewById(R.id.iv_arrow));
            imgTrend = ((ImageView) view.findViewById(R.id.iv_trend));
            imgShare = ((ImageView) view.findViewById(R.id.iv_share));
            // The icons (shown to admins only) share the item into the group chat and show its
            // trends.
            imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareDialogFragment.newInstance(value.getMeta(), LesPlanListFragment.this)
                            .show(getChildFragmentManager(), ShareDialogFragment.class.getSimpleName());
                }
            });
            imgTrend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsInfoFragment.newInstance(value.getMeta())
                            .show(getChildFragmentManager(), AnalyticsInfoFragment.class.getSimpleName());
                }
            });

            // Folder picture and background are the defaults, replaced below for typed leaves.
            int backgroundResId = R.drawable.shape_color_primary_circle;
            int pictoResId = R.drawable.ic_picto_folder;

            Constants.LP_TYPE lpType = value.getMeta().getLpType();
            // A typed leaf hides the arrow and shows share to admins only. Trends are offered to
            // admins for video, form, document and image. Survey and assessment leave the trend
            // icon as inflated.
            if (!value.isFolder() && lpType != null) {
                imgArrow.setVisibility(View.INVISIBLE);
                imgShare.setVisibility(isUserAdmin ? View.VISIBLE : View.GONE);
                backgroundResId = R.drawable.selector_res_picto_bg;

                switch (lpType) {
                    case VIDEO:
                        pictoResId = R.drawable.selector_res_picto_video;
                        imgTrend.setVisibility(isUserAdmin ? View.VISIBLE : View.GONE);
                        break;
                    case FORM:
                        pictoResId = R.drawable.selector_res_picto_form;
                        imgTrend.setVisibility(isUserAdmin ? View.VISIBLE : View.GONE);
                        break;
                    case DOCUMENT:
                        pictoResId = R.drawable.selector_res_picto_document;
                        imgTrend.setVisibility(isUserAdmin ? View.VISIBLE : View.GONE);
                        break;
                    case IMAGE:
                        pictoResId = R.drawable.selector_res_picto_image;
                        imgTrend.setVisibility(isUserAdmin ? View.VISIBLE : View.GONE);
                        break;
                    case SURVEY:
                        pictoResId = R.drawable.selector_res_picto_survey;
                        break;
                    case ASSESSMENT:
                        pictoResId = R.drawable.selector_res_picto_assessment;
                        break;
                }
            } else {
                // The arrow is shown only for folders that have sub-nodes; otherwise it keeps its
                // inflated visibility.
                if (value.getSubNodes().size() > 0) {
                    imgArrow.setVisibility(View.VISIBLE);
                }

                // Display published date if self learning group
                if (groupHomeActivity().groupModel().isSelfLearningGroup()
                        && !isUserAdmin
                        && groupHomeActivity().groupModel().isPublishByDay()) {
                    // For non-admins in self-learning groups published by day, the folder title
                    // becomes the publish date worked out from the user's join date.
                    tvTitle.setText(value.getMeta().getPublishDateForUser(groupHomeActivity().groupModel().getUserJoinOn()));
                }
            }

            imgPicto.setBackgroundResource(backgroundResId);
            imgPicto.setImageResource(pictoResId);

            // Restores the highlight for the stored id when its row is rebuilt, such as after a
            // folder expands.
            if (value.getMeta().getId().equals(selectedNodeId)) {
                currentNodeHolder = (LesPlanHolder) node.getViewHolder();
                currentNodeHolder.setSelected(true);
            } else {
                // Clears the highlight on this holder, which has just been bound to this node.
                setSelected(false);
            }

            if (value.getMeta().isDisabled(isUserAdmin, groupHomeActivity().groupMeta().isSelfLearningGroup(),
                    groupHomeActivity().groupModel().getUserJoinOn())) {

                // Items that are not yet available are shown at half opacity, with a subtitle
                // giving their publish date.
                view.setAlpha(0.5f);
                tvSubTitle.setVisibility(View.VISIBLE);
                tvSubTitle.setText(PelnomexApp.getPelnomexString(
                        R.string.will_be_published_on_,
                        value.getMeta()
                                .getPublishDate(groupHomeActivity().groupMeta().isSelfLearningGroup(),
                                        groupHomeActivity().groupModel().getUserJoinOn())));
            }

            return view;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
            updateNode();
        }

        /**
         * Before the views are inflated, this only keeps the flag; there is nothing to update yet.
         */
        private void updateNode() {
            if (imgPicto != null) {
                this.imgPicto.setSelected(selected);
                this.tvTitle.setSelected(selected);
            }
        }

        @Override
        public void toggle(boolean active) {
            // Shows an up arrow while expanded and a down arrow while collapsed.
            imgArrow.setImageResource(active ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        }
    }

    @Override
    public void onLessonPlanShared(LPMeta meta, String msg) {
        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.DONE_SHARING,
                new Pair<>("groupId", groupHomeActivity().groupModel().getId()),
                new Pair<>("luNid", meta.getId()),
                new Pair<>("chatId", groupHomeActivity().groupModel().getChatId()));
        shareLesPlan(meta, msg);
    }

    private void shareLesPlan(LPMeta meta, String msg) {

        String chatId = groupHomeActivity().groupModel().getChatId();
        // Chat ids starting with "ex_" are sent to the fixed recipient "expertHelp"; otherwise the
        // recipient is derived from the chat id.
        String expertUid = chatId.startsWith("ex_") ? "expertHelp" : PelnomexUtils.getUserIdFromChatId(chatId);
        ChatMsg chatMsg = new ChatMsg(Constants.FBASE_CHAT_TYPE.share, expertUid, PelnomexApp.userModel().getId(), msg);
        chatMsg.insertChatData(meta.generateChatData());

        DatabaseReference chatFirebase = PelnomexUtils.firebaseForChatMessages(groupHomeActivity().groupModel().getId(),
                chatId);

        // push creates a new child key, which is logged below as the message id.
        DatabaseReference pushChat = chatFirebase.push();
        pushChat.setValue(chatMsg);

        UsageHandler.eventCommunication(UsageHandler.COMM_EVENT_TITLE.NEW_MESSAGE_CREATED,
                new Pair<>("chatId", chatId),
                new Pair<>("messageId", pushChat.getKey()),
                new Pair<>("groupId", groupHomeActivity().groupModel().getId()),
                new Pair<>("messageText", msg),
                new Pair<>("source", "share"),
                new Pair<>("luType", meta.getLuType()),
                new Pair<>("luNid", meta.getId()));

        // The snackbar appears right after setValue is called, without waiting for the write to
        // complete.
        Snackbar snackbar = Snackbar.make(rootView, R.string.shared_resource, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    @Override
    public void onLessonPlanShareCancelled(LPMeta meta){
        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.CANCEL_SHARING,
                new Pair<>("groupId", groupHomeActivity().groupModel().getId()),
                new Pair<>("luNid", meta.getId()),
                new Pair<>("chatId", groupHomeActivity().groupModel().getChatId()));
    }
}
