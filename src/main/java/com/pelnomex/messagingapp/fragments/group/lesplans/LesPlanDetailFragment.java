/*
 * Shows a swipeable pager, one item per page, holding either lesson-plan nodes or offline
 * resources. The host activity's intent picks which kind and carries the list as JSON plus the
 * starting index. The parsed list goes to LPContentPagerAdapter, and the other list stays null.
 * Swipes, the next/previous buttons and autoplay all move the ViewPager, and onPageSelected then
 * keeps currentPosition, the activity title, the button visibility and any OnLPNodeChangeListener
 * in step. Autoplay is a per-group switch in the options menu, stored through
 * AutoPlayStatusManager, and it is turned off and hidden for offline resources.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.LesPlanContentActivity;
import com.pelnomex.messagingapp.activities.OfflineContentActivity;
import com.pelnomex.messagingapp.adapters.LPContentPagerAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.AutoPlayStatusManager;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class LesPlanDetailFragment extends Fragment implements ViewPager.OnPageChangeListener, LuContentFragment.VoiceNoteAutoplayEventListener {

    /**
     * Only the list matching contentType is filled; the other of allChildNodes and
     * allOfflineResources stays null.
     */
    private ArrayList<LPMeta> allChildNodes;
    private ArrayList<OfflineResource> allOfflineResources;
    private CONTENT_TYPE contentType = CONTENT_TYPE.LES_PLANS;
    private SwitchCompat menuAutoPlaySwitch;
    private ViewPager viewPager;
    private LPContentPagerAdapter pagerAdapter;
    private View btnNext;
    private View btnPrev;
    /**
     * Index of the page last handled; onPageSelected compares each new position against it to tell
     * a forward step from a backward one before overwriting it.
     */
    private int currentPosition;
    private GroupModel mGroupModel;
    /**
     * Starts true; onActivityCreated replaces it with the stored per-group value for lesson plans,
     * and onCreateOptionsMenu forces it false for offline resources.
     */
    private boolean isAutoplayEnabled = true;
    private OnLPNodeChangeListener mOnLPNodeChangeListener;

    /**
     * Writes the switch state both to the field that onPlaybackCompeted checks and to storage
     * keyed by the selected group's id, so it carries over to later visits.
     */
    CompoundButton.OnCheckedChangeListener onAutoplayChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            isAutoplayEnabled = isChecked;
            AutoPlayStatusManager.updateStatus(getActivity(), mGroupModel.getId(), isChecked);
        }
    };

    private View.OnClickListener onNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // onPageSelected moves currentPosition once the pager has moved, and logs the step.
            viewPager.setCurrentItem(currentPosition + 1);
        }
    };

    /**
     * updatePrevNextButtons hides this button on page 0 and the next button on the last page, so
     * each is only clickable where a neighbouring page exists.
     */
    private View.OnClickListener onPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(currentPosition - 1);
        }
    };

    public void setmOnLPNodeChangeListener(OnLPNodeChangeListener mOnLPNodeChangeListener) {
        this.mOnLPNodeChangeListener = mOnLPNodeChangeListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; the autoplay storage key and the lesson-plan usage events both use this
        // group's id.
        mGroupModel = PelnomexApp.getSelectedGroupModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lesplan_detail, container, false);

        // Must be set before getArgs is first called, because getArgs chooses which activity type
        // to cast to from contentType.
        contentType = (CONTENT_TYPE) getActivity().getIntent().getExtras().getSerializable("PARAM_LP_CONTENT_TYPE");

        // Setup ViewPager and Adapter
        // Reciving JSON data from Intent
        switch (contentType) {
            case LES_PLANS:
                // The TypeToken keeps the generic element type so Gson builds LPMeta objects
                // rather than untyped maps.
                Type listType = new TypeToken<ArrayList<LPMeta>>() {}.getType();
                allChildNodes = PelnomexApp.gson().fromJson(getArgs().getString("PARAM_LP_CHILD_NODES_JSON"), listType);
                break;
            case OFFLINE_RESOURCES:
                listType = new TypeToken<ArrayList<OfflineResource>>() {}.getType();
                allOfflineResources = PelnomexApp.gson().fromJson(getArgs().getString("PARAM_LP_CHILD_NODES_JSON"), listType);
                break;
        }

        // Set before the pager exists so the initial setCurrentItem and updateTitle below both
        // point at the selected node.
        currentPosition = getArgs().getInt("PARAM_LP_SELECTED_NODE_POS");

        btnNext = view.findViewById(R.id.img_btn_next);
        btnNext.setOnClickListener(onNextClickListener);
        btnPrev = view.findViewById(R.id.img_btn_prev);
        btnPrev.setOnClickListener(onPrevClickListener);

        viewPager = view.findViewById(R.id.view_pager);
        pagerAdapter = new LPContentPagerAdapter(getChildFragmentManager(), allChildNodes, allOfflineResources);
        viewPager.setAdapter(pagerAdapter);
        // The page-change listener is added only after this jump, so opening at, say, position 3
        // neither logs a NEXT_LU event nor notifies the node listener; updateTitle is called
        // directly instead.
        viewPager.setCurrentItem(currentPosition);
        viewPager.addOnPageChangeListener(this);
        updateTitle();
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Offline resources skip the stored value, since their autoplay is turned off when the
        // menu is built.
        if (contentType == CONTENT_TYPE.LES_PLANS)
            isAutoplayEnabled = AutoPlayStatusManager.getStatus(getActivity(), mGroupModel.getId());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.content_screen, menu);
        MenuItem autoPlayItem = menu.findItem(R.id.action_autoplay);
        menuAutoPlaySwitch = autoPlayItem.getActionView().findViewById(R.id.switch_autoplay);
        // With the switch hidden and the flag false, onPlaybackCompeted never advances offline
        // pages.
        if(contentType == CONTENT_TYPE.OFFLINE_RESOURCES) {
            menuAutoPlaySwitch.setVisibility(View.GONE);
            isAutoplayEnabled = false;
            menuAutoPlaySwitch.setSelected(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // To prevent auto toggle on switch when it loads
        menuAutoPlaySwitch.setChecked(isAutoplayEnabled);
        // Because the listener is attached only after setChecked, syncing the switch to the stored
        // value does not run onAutoplayChanged and write it back.
        menuAutoPlaySwitch.setOnCheckedChangeListener(onAutoplayChanged);
        super.onPrepareOptionsMenu(menu);
    }

    public enum CONTENT_TYPE {
        LES_PLANS, OFFLINE_RESOURCES
    }

    /**
     * The extras come from the hosting activity's intent, which is cast to LesPlanContentActivity
     * or OfflineContentActivity depending on contentType.
     */
    private Bundle getArgs() {
        if (contentType == CONTENT_TYPE.LES_PLANS)
            return contentActivity().getIntent().getExtras();
        else
            return offlineContentActivity().getIntent().getExtras();
    }

    private LesPlanContentActivity contentActivity() {
        return (LesPlanContentActivity) getActivity();
    }

    private OfflineContentActivity offlineContentActivity() {
        return (OfflineContentActivity) getActivity();
    }

    /**
     * With 5 pages, position 4 hides Next and position 0 hides Prev; with a single page both are
     * hidden.
     */
    private void updatePrevNextButtons() {
        if (currentPosition == pagerAdapter.getCount() - 1)
            btnNext.setVisibility(View.GONE);
        else
            btnNext.setVisibility(View.VISIBLE);

        if (currentPosition == 0)
            btnPrev.setVisibility(View.GONE);
        else
            btnPrev.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // These stay empty for lesson plans when no group is selected, and are sent that way in
        // the event and to the listener.
        String lesplanNodeNid = "";
        String lesplanNodeGroupId = "";
        if (contentType == CONTENT_TYPE.LES_PLANS) {
            lesplanNodeNid = allChildNodes.get(position).getId();
            if (mGroupModel != null)
                lesplanNodeGroupId = mGroupModel.getId();
        } else if (contentType == CONTENT_TYPE.OFFLINE_RESOURCES) {
            lesplanNodeNid = allOfflineResources.get(position).getId();
            // Offline resources carry their own parent group id instead of using the selected
            // group model.
            lesplanNodeGroupId = allOfflineResources.get(position).getParent_group_id();
        }

        // Runs before currentPosition is overwritten below; an equal position logs nothing.
        if (position > currentPosition) {
            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.NEXT_LU,
                    new Pair<String, Object>("groupId", lesplanNodeGroupId),
                    new Pair<String, Object>("luNid", lesplanNodeNid));
        } else if (position < currentPosition) {
            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.PREVIOUS_LU,
                    new Pair<String, Object>("groupId", lesplanNodeGroupId),
                    new Pair<String, Object>("luNid", lesplanNodeNid));
        }

        currentPosition = position;
        updateTitle();

        if (mOnLPNodeChangeListener != null)
            mOnLPNodeChangeListener.onLPNodeChanged(lesplanNodeNid);
    }

    /**
     * Both branches also refresh button visibility, so every change of currentPosition has to be
     * followed by this call.
     */
    private void updateTitle() {
        if (contentType == CONTENT_TYPE.LES_PLANS) {
            contentActivity().setTitle(allChildNodes.get(currentPosition).getName());
            updatePrevNextButtons();
        } else if (contentType == CONTENT_TYPE.OFFLINE_RESOURCES) {
            offlineContentActivity().setTitle(allOfflineResources.get(currentPosition).getName());
            updatePrevNextButtons();
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only the start of a user drag reacts: if the adapter's primary fragment is an
        // LPVideoFragment, its media controller is hidden, while settling and idle states do
        // nothing.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            if (pagerAdapter.getPrimaryFragment() instanceof LPVideoFragment) {
                LPVideoFragment videoFragment = (LPVideoFragment) pagerAdapter.getPrimaryFragment();
                videoFragment.hideMediaController();
            }
        }
    }

    @Override
    public boolean isAutoplayEnabled() {
        return isAutoplayEnabled;
    }

    @Override
    public void onPlaybackCompeted() {
        // Bounded by allChildNodes, so with 4 nodes it advances only from positions 0 to 2;
        // currentPosition is raised first, so onPageSelected sees no change and logs no NEXT_LU
        // event for autoplay steps.
        if (isAutoplayEnabled && currentPosition < allChildNodes.size()-1) {
            currentPosition++;
            viewPager.setCurrentItem(currentPosition, true);
        }
    }

    /**
     * Receives the id of the newly selected node, or an empty string when none was found.
     */
    public interface OnLPNodeChangeListener {
        void onLPNodeChanged(String newLPNodeId);
    }
}
