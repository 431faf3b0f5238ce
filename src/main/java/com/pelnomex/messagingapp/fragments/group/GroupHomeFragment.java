/*
 * Shows a group's home screen as a tab strip over a ViewPager holding a resources (lesson-plan
 * list) page, a chat page, or both, depending on what the hosting group activity reports the group
 * has. The fragment listens to the resources list: picking an entry either opens an assessment in
 * a web view, after fetching a redirect URL, or opens the content screen with the sibling entries.
 * The content screen's result is passed back to the list so it can restore its selection.
 * Unseen-message counts from the group data provider update a badge on the chat tab and, for
 * broadcast groups, the chat list.
 */
package com.pelnomex.messagingapp.fragments.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.activities.LesPlanContentActivity;
import com.pelnomex.messagingapp.adapters.PelnomexPagerAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.GroupFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LesPlanDetailFragment;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.providers.AssmtProvider;
import com.pelnomex.messagingapp.providers.GroupFirebaseDataProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.util.ArrayList;

public class GroupHomeFragment extends GroupFragment implements LesPlanListFragment.OnLesPlanSelectedListener,
        GroupFirebaseDataProvider.OnGroupDataChangeListener {

    private static final String TAG = "GroupHomeFragment";


    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Badge on the custom chat tab view; it is only assigned when the group has chat.
     */
    private TextView tvTabNotifCount;

    private LesPlanListFragment lesPlanListFragment;
    private ChatListFragment chatListFragment;

    private PelnomexPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_group_home, container, false);

        // Without a signed-in user the bare layout is returned, so no tabs, pager or title are set
        // up.
        if (PelnomexApp.userModel() == null) {
            return view;
        }

        setupTabs(view);
        groupHomeActivity().setTitle(groupHomeActivity().groupMeta().getName());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * After a configuration change the pager shows the retained resources page, not a new one:
     * setupTabs keeps it and makes this fragment its listener.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (childFragment instanceof LesPlanListFragment)
            lesPlanListFragment = (LesPlanListFragment) childFragment;
    }

    private void setupTabs(View view) {

        tabLayout = view.findViewById(R.id.tab_layout);
        // The resources tab label formats the group's resource count into its string.
        if (groupHomeActivity().isHaveResouces()) {
            tabLayout.addTab(tabLayout.newTab().setText(String.format(getString(R.string.resources),
                    groupModel().getResCount())));

            // Reuses the list fragment captured in onAttachFragment when there is one, and only
            // creates a new one otherwise.
            if (lesPlanListFragment == null)
                lesPlanListFragment = new LesPlanListFragment();
            lesPlanListFragment.setOnLesPlanSelectedListener(this);
        }

        if (groupHomeActivity().isHaveChat()) {

            // The chat tab uses a custom view so it can carry the unseen-message badge next to its
            // title.
            View chatTabView = View.inflate(getActivity(), R.layout.tab_chat, null);
            tvTabNotifCount = chatTabView.findViewById(R.id.tv_unseen_msg);

            // Broadcast groups label this tab "help desk" instead of "chat", and onTabSelected has
            // to recognise both labels.
            tabLayout.addTab(tabLayout.newTab().setCustomView(chatTabView).setText(groupModel().isBroadCastGroup() ?
                    R.string.help_desk : R.string.chat));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            chatListFragment = new ChatListFragment ();
            chatListFragment.setOnChatTypeSelectedListener(groupHomeActivity());

        }

        // The page order matches the order the tabs were added above: chat only when there are no
        // resources, resources only when there is no chat, otherwise resources then chat.
        if (!groupHomeActivity().isHaveResouces()) {
            pagerAdapter = new PelnomexPagerAdapter(getChildFragmentManager(), chatListFragment);
        } else if (!groupHomeActivity().isHaveChat()) {
            pagerAdapter = new PelnomexPagerAdapter(getChildFragmentManager(), lesPlanListFragment);
        } else {
            pagerAdapter = new PelnomexPagerAdapter(getChildFragmentManager(), lesPlanListFragment, chatListFragment);
        }

        viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // Tab and page syncing is wired only when both pages exist; with a single page the tab
        // strip is hidden.
        if (groupHomeActivity().isHaveChat() && groupHomeActivity().isHaveResouces()) {
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    // The click event is chosen by comparing the tab text with the chat and
                    // help-desk strings, so any other tab counts as the resources tab.
                    UsageHandler.CLICK_EVENT_TITLE tabTitle = tab.getText().equals(getString(R.string.chat)) ||
                            tab.getText().equals(getString(R.string.help_desk)) ?
                            UsageHandler.CLICK_EVENT_TITLE.CHAT_TAB : UsageHandler.CLICK_EVENT_TITLE.RESOURCES_TAB;
                    UsageHandler.eventClickedOn(tabTitle, new Pair<>("groupId", groupModel().getId()));
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

        } else {
            tabLayout.setVisibility(View.GONE);
        }

    }

    private GroupModel groupModel() {
        return groupHomeActivity().groupModel();
    }

    @Override
    public void onLesPlanSelected(final ArrayList<LPMeta> nodes, final int position) {

        // Ignores selections that arrive after the fragment is detached, or with an empty list or
        // a negative position.
        if (!isAdded() || nodes.size() == 0 || position < 0) {
            return;
        }

        final LPMeta lpMeta = nodes.get(position);


        // Assessments uploaded as PDFs open in a web view, and every other entry opens the
        // lesson-plan content screen.
        if (lpMeta.isAssmt() && lpMeta.isPdfUpload()) {

            if (lpMeta.isDisabled(groupModel().isUserAdmin(), PelnomexApp.getSelectedGroupModel().isSelfLearningGroup(),
                    PelnomexApp.getSelectedGroupModel().getUserJoinOn())) {
                // The entry is not published yet for this user, so the toast shows its publish
                // date, which depends on self-learning mode and the user's join date.
                PelnomexUtils.showToast(PelnomexApp.getPelnomexString(R.string.this_res_will_be_published_on_,
                        lpMeta.getPublishDate(groupModel().isSelfLearningGroup() , groupModel().getUserJoinOn())), true);
            } else {

                ((PelnomexBaseActivity) getActivity()).showLoader();

                // Captured as a final local so the asynchronous callback can set the web view
                // title.
                final String assmtNameForTitle = lpMeta.getName();

                AssmtProvider assmtProvider = AssmtProvider.newInstance(new
                                                                                AssmtProvider
                                                                                        .AssmtGenerateUrlListener() {
                    @Override
                    public void onAssmtGenerateUrlSuccess(String redirectUrl) {
                        // A screen left before the answer has nothing to hide or open.
                        if (!isAdded()) return;
                        ((PelnomexBaseActivity) getActivity()).hideLoader();

                        Intent intent = new Intent(getActivity(), PelnomexWebviewActivity.class);
                        intent.putExtra("PARAM_WEBVIEW_TITLE", assmtNameForTitle);
                        intent.putExtra("PARAM_WEBVIEW_URL", redirectUrl);
                        startActivity(intent);
                    }

                    @Override
                    public void onAssmtGenerateUrlError(VolleyError error) {
                        if (!isAdded()) return;
                        ((PelnomexBaseActivity) getActivity()).hideLoader();

                        // A failed URL request only hides the loader and logs the error, and the
                        // user gets no message.
                        error.printStackTrace();

                    }
                });

                assmtProvider.getAssmtRedirectionUrl(lpMeta.getId(), false, null, null, null);
            }
        } else {

            // The content screen gets only the non-PDF entries, so the position has to be
            // recomputed within that filtered list. For example, with nodes [A, P (PDF), B],
            // picking B gives childNodes [A, B] and selectedPosition 1.
            ArrayList<LPMeta> childNodes = new ArrayList<>();
            for (LPMeta childNode : nodes) {
                if (!childNode.isPdfUpload()) {
                    childNodes.add(childNode);
                }
            }

            int selectedPosition = childNodes.indexOf(lpMeta);

            Bundle extras = new Bundle();
            // The list travels as a Gson JSON string, with the selected ID sent alongside the
            // position.
            extras.putString("PARAM_LP_CHILD_NODES_JSON", PelnomexApp.gson().toJson(childNodes));
            extras.putInt("PARAM_LP_SELECTED_NODE_POS", selectedPosition);
            extras.putString("PARAM_LP_SELECTED_NODE_ID", lpMeta.getId());
            extras.putSerializable("PARAM_LP_CONTENT_TYPE", LesPlanDetailFragment.CONTENT_TYPE.LES_PLANS);

            Intent intent = new Intent(getActivity(), LesPlanContentActivity.class);
            intent.putExtras(extras);
            // Request code 4001 is matched in onActivityResult to read back the node the user
            // ended on.
            startActivityForResult(intent, 4001);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The ID returned by the content screen re-selects that entry in the list, if the list
        // fragment exists.
        if (requestCode == 4001 && resultCode == Activity.RESULT_OK) {
            String selectedLPId = data.getStringExtra("PARAM_LP_SELECTED_NODE_ID");
            if (lesPlanListFragment != null) {
                lesPlanListFragment.setSelection(selectedLPId);
            }
        }
    }

    @Override
    public void onGroupNotifCountChange(String groupId, int count) {
        // A positive count shows the badge with the number, and zero or a negative count hides it.
        if (count > 0) {
            tvTabNotifCount.setVisibility(View.VISIBLE);
            tvTabNotifCount.setText(String.valueOf(count));
        } else {
            tvTabNotifCount.setVisibility(View.GONE);
        }
        // Only broadcast groups pass the count on to the chat list fragment.
        if(groupModel().isBroadCastGroup() && chatListFragment!=null){
            chatListFragment.onGroupNotifCountChange(count);
        }
    }

    /**
     * The remaining provider callbacks are not used by this screen and are left empty.
     */
    @Override
    public void onConferenceAttendedChange(String groupId, int count) {

    }

    @Override
    public void onGroupDAUCountChange(String groupId, int count) {

    }

    @Override
    public void onGroupProgressChange(String groupId, int count) {

    }

    @Override
    public void onGroupTimeSpendChange(String groupId, int count) {

    }
}
