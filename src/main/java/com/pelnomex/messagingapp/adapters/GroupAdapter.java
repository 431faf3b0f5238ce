/*
 * Binds a list of group models to card rows in a RecyclerView, each card showing a name, an unseen
 * message count, a type icon, three progress circles and expiry state. The caller hands in
 * parallel lists of ids and models through setGroups. The per-field setters then find a row by id
 * in the id list, change the model at that same index and redraw just that row. onBindViewHolder
 * picks a circle layout from the admin flag and the group kind, then applies expiry and mock test
 * styling. Taps on the card and its boxes look up the row's model in the current list and pass it
 * to a GroupClickListener.
 */
package com.pelnomex.messagingapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.TeamModel;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

/**
 * Every row uses the same card layout, so a single view type is reported and onCreateViewHolder
 * ignores the type it is given.
 */
public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_GROUP_CARD = 1;

    /**
     * Index-aligned with groupIds: the model at index i belongs to the id at index i, and the
     * update setters rely on this pairing.
     */
    private ArrayList<GroupModel> groups;
    /**
     * Used only for the id-to-index lookup in the update setters, so its order must match groups.
     */
    private ArrayList<String> groupIds;
    /**
     * May be null. In that case the box and add member taps do nothing, and the card tap only
     * records the usage event.
     */
    private GroupClickListener groupClickListener;
    /**
     * Replaced on each setGroups call and may be null.
     */
    private TeamModel selectedTeam;

    /**
     * Starts with empty lists, so getItemCount returns 0 and the update setters return early until
     * data arrives.
     */
    public GroupAdapter(GroupClickListener groupClickListener) {
        groups = new ArrayList<>();
        groupIds = new ArrayList<>();
        this.groupClickListener = groupClickListener;
    }

    /**
     * Keeps the caller's list objects instead of copying them, so later changes the caller makes
     * to those lists reach the adapter; then every row is redrawn. Both lists must have the same
     * length and order, because rows are read from groups but found through groupIds.
     */
    public void setGroups(ArrayList<String> groupIds, ArrayList<GroupModel> groups, @Nullable TeamModel selectedTeam) {
        this.groups = groups;
        this.groupIds = groupIds;
        this.selectedTeam = selectedTeam;
        notifyDataSetChanged();
    }

    /**
     * Sets the unseen message count for one group and redraws only its row. An unknown id makes
     * indexOf return -1 and is ignored; with duplicate ids only the first match is updated.
     */
    public void setNotification(String groupId, int notification) {
        if(groups.isEmpty()) {
            return;
        }
        // Get the index for the gropuId to be updated
        int updateIndex = groupIds.indexOf(groupId);
        if(updateIndex >= 0) {
            groups.get(updateIndex).setUnseenMsgs(notification);
            notifyItemChanged(updateIndex);
        }
    }

    /**
     * Uses the same lookup as setNotification to write the DAU count; the matching row is rebound
     * so its circle shows the new value.
     */
    public void setDAU(String groupId, int dauCount) {
        if(groups.isEmpty()) {
            return;
        }
        // Get the index for the gropuId to be updated
        int updateIndex = groupIds.indexOf(groupId);
        if(updateIndex >= 0) {
            groups.get(updateIndex).setDauCount(dauCount);
            notifyItemChanged(updateIndex);
        }
    }

    /**
     * Uses the same id lookup to write the member progress value, which the progress circles show
     * against the resource count.
     */
    public void setProgress(String groupId, int progress) {
        if(groups.isEmpty()) {
            return;
        }
        // Get the index for the gropuId to be updated
        int updateIndex = groupIds.indexOf(groupId);
        if(updateIndex >= 0) {
            groups.get(updateIndex).setProgress(progress);
            notifyItemChanged(updateIndex);
        }
    }

    /**
     * Uses the same id lookup; the value is stored as minutes on the model and appears through its
     * minutes string in the time spent circles.
     */
    public void setTimeSpend(String groupId, int timeSpend) {
        if(groups.isEmpty()) {
            return;
        }
        // Get the index for the gropuId to be updated
        int updateIndex = groupIds.indexOf(groupId);
        if(updateIndex >= 0) {
            groups.get(updateIndex).setTimeSpendMins(timeSpend);
            notifyItemChanged(updateIndex);
        }
    }

    /**
     * Uses the same id lookup; the count becomes the numerator of the virtual class circle in the
     * conference member layout.
     */
    public void setConfAttended(String groupId, int confAttended) {
        if(groups.isEmpty()) {
            return;
        }
        // Get the index for the gropuId to be updated
        int updateIndex = groupIds.indexOf(groupId);
        if(updateIndex >= 0) {
            groups.get(updateIndex).setConfAttended(confAttended);
            notifyItemChanged(updateIndex);
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself. The layout's
     * root must be a CardView, since the holder casts it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_group_new, parent, false);
        return new GroupViewHolder(view, groupClickListener);
    }

    /**
     * Binds in a fixed order: text and type colour, visibility reset, circle layout, expiry state,
     * then caption styling. The caption reset must come before the circle layout, because
     * self-learning layouts turn the caption on and the mock test step may override it.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        GroupViewHolder groupHolder = (GroupViewHolder) holder;
        // Rows map one-to-one to list indexes, so row 3 reads groups.get(3).
        int listPosition = getItemPosition(position);
        GroupModel model = groups.get(listPosition);
        boolean isAdmin = model.isUserAdmin();
        groupHolder.tvName.setText(model.getMeta().getName());
        // Concatenating with an empty string turns the count into text. Passing the int straight
        // to setText would make it be read as a string resource id.
        groupHolder.tvUnseenCount.setText(""+model.getUnseenMsgs());
        groupHolder.ivGroupType.setImageResource(model.getGroupIcon());
        // Only an admin of a conference or operations group gets the accent colour; every other
        // case uses the dark primary colour.
        if(model.isConferenceGroup() || model.isOperationsGroup()) {
            if(isAdmin) {
                groupHolder.viewGroupTypeBox.setBackgroundColor(ContextCompat.getColor(groupHolder.context, R.color.colorAccent));
            } else {
                groupHolder.viewGroupTypeBox.setBackgroundColor(ContextCompat.getColor(groupHolder.context, R.color.colorPrimaryDark));
            }
        } else {
            groupHolder.viewGroupTypeBox.setBackgroundColor(ContextCompat.getColor(groupHolder.context, R.color.colorPrimaryDark));
        }


        // Rows are recycled: the circles and caption that some variants hide or show start plain.
        groupHolder.viewCircleTwo.setVisibility(View.VISIBLE);
        groupHolder.viewCircleThree.setVisibility(View.VISIBLE);
        groupHolder.tvCaption.setVisibility(View.GONE);

        //generate and set analytics box data
        if(PelnomexUtils.isSriChaitanyaApp()) {
            // When the first app variant check in PelnomexUtils is true, the analytics box is made
            // invisible, keeping its space, and no circles are bound.
            groupHolder.viewAnalyticsBox.setVisibility(View.INVISIBLE);
        } else {
            // The admin and member layouts differ in what each of the three circles counts; both
            // choose their variant by group kind.
            if (isAdmin) {
                generateAdminCircles(groupHolder, model);
            } else {
                generateMemberCircles(groupHolder, model);
            }
        }

        //check for subscription expiry
        if(model.isSubsExpire()) {
            // Expired rows show the expiry box and the disable overlay; the card tap still fires
            // but does not select the group. The expiry box is set to INVISIBLE rather than GONE,
            // so it keeps its space either way.
            groupHolder.viewBottomBoxExpiry.setVisibility(View.VISIBLE);
            groupHolder.viewDisableOverlay.setVisibility(View.VISIBLE);
        } else {
            groupHolder.viewBottomBoxExpiry.setVisibility(View.INVISIBLE);
            groupHolder.viewDisableOverlay.setVisibility(View.GONE);
        }

        //for mock tests show the time spent caption highlighted
        if(model.isMockTest()) {
            // Mock tests show the caption in bold red with fixed text, replacing any self-learning
            // caption set above. For other groups only the colour and typeface are reset, so a
            // caption turned on by a self-learning layout stays visible in plain black.
            groupHolder.tvCaption.setVisibility(View.VISIBLE);
            groupHolder.tvCaption.setTextColor(ContextCompat.getColor(groupHolder.context, R.color.error_red));
            groupHolder.tvCaption.setTypeface(Typeface.DEFAULT_BOLD);
            groupHolder.tvCaption.setText(R.string.mock_test_time_spent);
        } else {
            groupHolder.tvCaption.setTextColor(Color.BLACK);
            groupHolder.tvCaption.setTypeface(Typeface.DEFAULT);
        }

    }

    /**
     * Identity mapping from adapter position to list index. Binding and every click listener go
     * through it, so a change here reaches all of them.
     */
    private int getItemPosition(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // One card per model; groupIds is not counted.
        return groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_GROUP_CARD;
    }


    /**
     * An inner class rather than a static one, so its click listeners read the adapter's current
     * groups list at tap time, not the list that existed when the holder was created.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder {

        private CircularProgressBar circleProgressOne, circleProgressTwo, circleProgressThree;
        private TextView tvName, tvCaption, tvCircleTitleOne, tvCircleTitleTwo, tvCircleTitleThree;
        private TextView tvCircleCountOne, tvCircleCountTwo, tvCircleCountThree;
        private TextView tvUnseenCount;
        private ImageView ivGroupType, iBtnAddMember;
        private View viewAnalyticsBox, viewCircleTwo, viewCircleThree, viewGroupTypeBox, viewBottomBoxTwo, viewBottomBoxThree, viewBottomBoxFour, viewBottomBoxFive, viewBottomBoxExpiry, viewBottomBoxDownloadTcc, viewDisableOverlay;
        private GroupClickListener groupClickListener;
        /**
         * Taken from the card so that colour lookups in onBindViewHolder can resolve resources.
         */
        private Context context;

        GroupViewHolder(View itemView, GroupClickListener groupClickListener) {
            super(itemView);
            this.groupClickListener = groupClickListener;
            // Views are found once here and reused each time the holder is rebound.
            CardView cardView = (CardView) itemView;
            context = cardView.getContext();
            viewAnalyticsBox = cardView.findViewById(R.id.ll_analytics_box);
            viewGroupTypeBox = cardView.findViewById(R.id.rl_group_type_block);

            viewBottomBoxTwo = cardView.findViewById(R.id.rl_bottom_box_two);
            viewBottomBoxThree = cardView.findViewById(R.id.rl_bottom_box_three);
            viewBottomBoxFive = cardView.findViewById(R.id.rl_bottom_box_five);
            viewBottomBoxFour = cardView.findViewById(R.id.rl_bottom_box_four);
            viewBottomBoxDownloadTcc = cardView.findViewById(R.id.rl_download_tcc_box);
            viewBottomBoxExpiry = cardView.findViewById(R.id.rl_bottom_box_expiry);
            viewDisableOverlay = cardView.findViewById(R.id.view_disable_overlay);

            viewCircleTwo = cardView.findViewById(R.id.rl_cirlce_two);
            viewCircleThree = cardView.findViewById(R.id.rl_cirlce_three);

            tvName = cardView.findViewById(R.id.tv_grp_name);
            tvCaption = cardView.findViewById(R.id.tv_grp_caption);
            tvUnseenCount = cardView.findViewById(R.id.tv_unseen_msg);
            ivGroupType = cardView.findViewById(R.id.iv_group_type);
            iBtnAddMember = cardView.findViewById(R.id.iv_add_member);
            // Instance field initialisers run before the rest of the constructor body, so the
            // listener fields below are already non-null when attached here.
            iBtnAddMember.setOnClickListener(addMemClickListener);

            circleProgressOne = cardView.findViewById(R.id.cpb_one);
            circleProgressTwo = cardView.findViewById(R.id.cpb_two);
            circleProgressThree = cardView.findViewById(R.id.cpb_three);
            tvCircleTitleOne = cardView.findViewById(R.id.cpb_title_one);
            tvCircleTitleTwo = cardView.findViewById(R.id.cpb_title_two);
            tvCircleTitleThree = cardView.findViewById(R.id.cpb_title_three);
            tvCircleCountOne = cardView.findViewById(R.id.cpb_count_one);
            tvCircleCountTwo = cardView.findViewById(R.id.cpb_count_two);
            tvCircleCountThree = cardView.findViewById(R.id.cpb_count_three);

            cardView.setOnClickListener(cardClickListener);
            viewBottomBoxFour.setOnClickListener(boxFourClickLisetner);
            viewBottomBoxFive.setOnClickListener(boxFiveClickLisetner);
            viewBottomBoxDownloadTcc.setOnClickListener(downloadTccClickListener);
        }

        /**
         * Bottom box four opens attendance for the row's model.
         */
        private View.OnClickListener boxFourClickLisetner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(groupClickListener != null) {
                    // getAdapterPosition returns the row's position at tap time, and that position
                    // is read against the current groups list.
                    GroupModel model = groups.get(getItemPosition(getAdapterPosition()));
                    groupClickListener.onClickAttendanceBox(model);
                }
            }
        };

        /**
         * Bottom box five opens the message box for the row's model.
         */
        private View.OnClickListener boxFiveClickLisetner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(groupClickListener != null) {
                    GroupModel model = groups.get(getItemPosition(getAdapterPosition()));
                    groupClickListener.onClickMessageBox(model);
                }
            }
        };

        /**
         * Records a usage event with the group id on every tap, even with no listener or an
         * expired subscription. Selection is passed on only when a listener is set and the group
         * has not expired.
         */
        private View.OnClickListener cardClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                GroupModel model = groups.get(getItemPosition(getAdapterPosition()));
                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.GROUP_CARD, new Pair<String, String>("groupId", model.getId()));
                if(groupClickListener != null && !model.isSubsExpire()) {
                    groupClickListener.onGroupSelected(model);
                }
            }
        };

        /**
         * The add member icon passes the row's model to the listener.
         */
        private View.OnClickListener addMemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(groupClickListener != null) {
                    GroupModel model = groups.get(getItemPosition(getAdapterPosition()));
                    groupClickListener.onGroupClickAddMember(model);
                }
            }
        };

        /**
         * The download box passes the row's model through onDownloadTccClickLister.
         */
        private View.OnClickListener downloadTccClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(groupClickListener != null) {
                    GroupModel model = groups.get(getItemPosition(getAdapterPosition()));
                    groupClickListener.onDownloadTccClickLister(model);
                }
            }
        };
    }

    /**
     * Checks self-learning before conference, so a model that reports both gets the self-learning
     * layout; anything else falls through to the classroom layout.
     */
    private void generateAdminCircles(GroupViewHolder holder, GroupModel model) {
        if(model.isSelfLearningGroup()) {
            setSelfLearningAdminCircle(holder, model);
        } else if(model.isConferenceGroup()) {
            setConferenceAdminCircle(holder, model);
        } else {
            setClassroomAdminCircle(holder, model);
        }
    }

    /**
     * Uses the same order of checks as generateAdminCircles to choose the member variants.
     */
    private void generateMemberCircles(GroupViewHolder holder, GroupModel model) {
        if(model.isSelfLearningGroup()) {
            setSelfLearningMemberCircle(holder, model);
        } else if(model.isConferenceGroup()) {
            setConferenceMemberCircle(holder, model);
        } else {
            setClassroomMemberCircle(holder, model);
        }
    }

    /**
     * Admin self-learning view: a caption built from the required time and the user max age, then
     * active users against total users, completions against total users, and the DAU count against
     * active users.
     */
    private void setSelfLearningAdminCircle(GroupViewHolder holder, GroupModel model) {

        holder.tvCaption.setText(PelnomexApp.getPelnomexString(R.string.group_completion_info_admin,
                model.getRequiredTimeSpent(), model.getUserMaxAge()));
        holder.tvCaption.setVisibility(View.VISIBLE);

        holder.tvCircleTitleOne.setText(R.string.active_users);
        holder.tvCircleCountOne.setText(Integer.toString(model.getActiveUsersCount()));
        holder.circleProgressOne.setProgress(PelnomexUtils.percentageOrZero(model.getActiveUsersCount(), model.getTotalUserCount()));

        holder.viewCircleTwo.setVisibility(View.VISIBLE);

        holder.tvCircleTitleTwo.setText(R.string.completion);
        // When isIiiApp is true, completion counts those who finished the training hours;
        // otherwise it counts training completions. Both use the total user count as the
        // denominator.
        if(PelnomexUtils.isIiiApp()) {
            holder.tvCircleCountTwo.setText(Integer.toString(model.getTrainingHrCompletedByCount()));
            holder.circleProgressTwo.setProgress(PelnomexUtils.percentageOrZero(model.getTrainingHrCompletedByCount(), model.getTotalUserCount()));
        } else {
            holder.tvCircleCountTwo.setText(Integer.toString(model.getTrainingCompletedCount()));
            holder.circleProgressTwo.setProgress(PelnomexUtils.percentageOrZero(model.getTrainingCompletedCount(), model.getTotalUserCount()));
        }

        // When isIiiApp is true the third circle is hidden with GONE; the next bind makes it
        // visible again in onBindViewHolder.
        if(PelnomexUtils.isIiiApp()) {
            holder.viewCircleThree.setVisibility(View.GONE);
        } else {
            holder.viewCircleThree.setVisibility(View.VISIBLE);
            holder.tvCircleTitleThree.setText(R.string.dau);
            holder.tvCircleCountThree.setText(Integer.toString(model.getDauCount()));
            holder.circleProgressThree.setProgress(PelnomexUtils.percentageOrZero(model.getDauCount(), model.getActiveUsersCount()));
        }
    }

    /**
     * Member self-learning view: a caption built from the required time and the training expiry
     * date, then the day circle, the progress circle and the time spent circle.
     */
    private void setSelfLearningMemberCircle(GroupViewHolder holder, GroupModel model) {

        holder.tvCaption.setText(PelnomexApp.getPelnomexString(R.string.group_completion_info_member,
                model.getRequiredTimeSpent(), model.getTrainingExpiryDate()));
        holder.tvCaption.setVisibility(View.VISIBLE);

        holder.tvCircleTitleOne.setText(R.string.day);
        //if expired then set the values to zero
        if(!model.isSubsExpire()) {
            holder.tvCircleCountOne.setText(Integer.toString(model.getUserAge()));
            holder.circleProgressOne.setProgress(PelnomexUtils.percentageOrZero(model.getUserAge(), model.getUserMaxAge()));
        } else {
            holder.tvCircleCountOne.setText("0");
            holder.circleProgressOne.setProgress(0);
        }

        // When isIiiApp is true the progress circle is dropped. Otherwise the count text is the
        // same value the ring uses plus a percent sign, so a helper result of 40 shows "40%".
        if(PelnomexUtils.isIiiApp()) {
            holder.viewCircleTwo.setVisibility(View.GONE);
        } else {
            holder.viewCircleTwo.setVisibility(View.VISIBLE);
            holder.tvCircleTitleTwo.setText(R.string.progress);
            holder.tvCircleCountTwo.setText(PelnomexUtils.percentageOrZero(model.getProgress(), model.getResCount()) + "%");
            holder.circleProgressTwo.setProgress(PelnomexUtils.percentageOrZero(model.getProgress(), model.getResCount()));
        }

        holder.viewCircleThree.setVisibility(View.VISIBLE);
        holder.tvCircleTitleThree.setText(R.string.time_spent);
        holder.tvCircleCountThree.setText(model.getTimeSpendMinsString());
        // Unlike the other circles, time spent uses percentageOrFull against the total minutes.
        holder.circleProgressThree.setProgress(PelnomexUtils.percentageOrFull(model.getTimeSpendMins(), model.getTotalTimeMins()));
    }

    /**
     * Classroom admin view: group age against max age, the resource count on a full ring, and the
     * DAU count against active users.
     */
    private void setClassroomAdminCircle(GroupViewHolder holder, GroupModel model) {
        holder.tvCircleTitleOne.setText(R.string.day);
        holder.tvCircleCountOne.setText(Integer.toString(model.getGroupAge()));
        holder.circleProgressOne.setProgress(PelnomexUtils.percentageOrZero(model.getGroupAge(),model.getGroupMaxAge()));

        holder.tvCircleTitleTwo.setText(R.string.no_of_resources);
        holder.tvCircleCountTwo.setText(Integer.toString(model.getResCount()));
        // No ratio is computed for the resource count; its ring is always set to 100, and only the
        // number changes.
        holder.circleProgressTwo.setProgress(100);

        holder.tvCircleTitleThree.setText(R.string.dau);
        holder.tvCircleCountThree.setText(Integer.toString(model.getDauCount()));
        holder.circleProgressThree.setProgress(PelnomexUtils.percentageOrZero(model.getDauCount(), model.getActiveUsersCount()));
    }

    /**
     * Classroom member view: group age against max age, progress against the resource count as a
     * percentage, and time spent as text on a full ring.
     */
    private void setClassroomMemberCircle(GroupViewHolder holder, GroupModel model) {
        holder.tvCircleTitleOne.setText(R.string.day);
        holder.tvCircleCountOne.setText(Integer.toString(model.getGroupAge()));
        holder.circleProgressOne.setProgress(PelnomexUtils.percentageOrZero(model.getGroupAge(),model.getGroupMaxAge()));

        holder.tvCircleTitleTwo.setText(R.string.progress);
        holder.tvCircleCountTwo.setText(PelnomexUtils.percentageOrZero(model.getProgress(), model.getResCount()) + "%");
        holder.circleProgressTwo.setProgress(PelnomexUtils.percentageOrZero(model.getProgress(), model.getResCount()));

        holder.tvCircleTitleThree.setText(R.string.time_spent);
        holder.tvCircleCountThree.setText(model.getTimeSpendMinsString());
        holder.circleProgressThree.setProgress(100);
    }

    /**
     * Conference admin view shows three plain counts (users, resources and virtual classes), each
     * on a ring fixed at 100.
     */
    private void setConferenceAdminCircle(GroupViewHolder holder, GroupModel model) {
        holder.tvCircleTitleOne.setText(R.string.users);
        holder.tvCircleCountOne.setText(Integer.toString(model.getActiveUsersCount()));
        holder.circleProgressOne.setProgress(100);

        holder.tvCircleTitleTwo.setText(R.string.no_of_resources);
        holder.tvCircleCountTwo.setText(Integer.toString(model.getResCount()));
        holder.circleProgressTwo.setProgress(100);

        holder.tvCircleTitleThree.setText(R.string.virtual_class);
        holder.tvCircleCountThree.setText(Integer.toString(model.getConferencesCount()));
        holder.circleProgressThree.setProgress(100);
    }

    /**
     * Conference member view: progress against resources, time spent on a full ring, and virtual
     * classes attended against those held.
     */
    private void setConferenceMemberCircle(GroupViewHolder holder, GroupModel model) {
        holder.tvCircleTitleOne.setText(R.string.progress);
        holder.tvCircleCountOne.setText(PelnomexUtils.percentageOrZero(model.getProgress(), model.getResCount()) + "%");
        holder.circleProgressOne.setProgress(PelnomexUtils.percentageOrZero(model.getProgress(), model.getResCount()));

        holder.tvCircleTitleTwo.setText(R.string.time_spent);
        holder.tvCircleCountTwo.setText(model.getTimeSpendMinsString());
        holder.circleProgressTwo.setProgress(100);

        holder.tvCircleTitleThree.setText(R.string.virtual_class);
        // The text and the ring share the same numerator and denominator; for example, 3 attended
        // out of 8 shows "3/8".
        holder.tvCircleCountThree.setText(model.getConfAttended() + "/" + model.getConferencesCount());
        holder.circleProgressThree.setProgress(PelnomexUtils.percentageOrZero(model.getConfAttended(), model.getConferencesCount()));
    }

    /**
     * Rows call back only through the five methods that take a GroupModel. The card tap uses
     * onGroupSelected and the add member icon uses onGroupClickAddMember. Boxes four and five use
     * the attendance and message box methods, and the download box uses onDownloadTccClickLister.
     */
    public interface GroupClickListener {
        void onClickAddGroup();
        void onClickContactUs();
        void onClickManageStack();
        void onClickManageMember();
        void onClickMessageBox(GroupModel model);
        void onClickAttendanceBox(GroupModel model);
        void onGroupSelected(GroupModel group);
        void onGroupClickAddMember(GroupModel model);
        void onDownloadTccClickLister(GroupModel model);
    }

}
