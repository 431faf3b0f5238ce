/*
 * Shows teams as rows and highlights the row whose id matches the selected id, ignoring case, with
 * a tinted background and a check mark. A tapped row's team is passed to a listener. Callers push
 * data in through setTeams and setSelectedTeamId, and each call rebinds every row. A tap does not
 * change the highlight by itself: it moves only after the caller passes the new id to
 * setSelectedTeamId.
 */
package com.pelnomex.messagingapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.group.TeamModel;

import java.util.ArrayList;

public class TeamAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty, so getItemCount returns 0 until setTeams is called.
     */
    private ArrayList<TeamModel> teams = new ArrayList<>();
    private OnTeamSelectedListener teamSelectedListener;
    /**
     * Compared case-insensitively against each team id in onBindViewHolder.
     */
    private String selectedTeamId = "";
    private TeamModel previousSelectedTeam;

    public TeamAdapter(OnTeamSelectedListener teamSelectedListener) {
        this.teamSelectedListener = teamSelectedListener;
    }

    public void setTeams(ArrayList<TeamModel> teams) {
        // The caller's list is kept by reference, so later changes to it show only after another
        // notify call.
        this.teams = teams;
        notifyDataSetChanged();
    }

    public void setSelectedTeamId(String selectedTeamId) {
        this.selectedTeamId = selectedTeamId;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_team,
                parent, false);
        return new TeamViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TeamViewHolder viewHolder = (TeamViewHolder) holder;
        TeamModel model = teams.get(position);
        viewHolder.tvName.setText(model.getMeta().getName());
        // For example, a selected id of "TM-7" matches a team id of "tm-7".
        if (model.getId().equalsIgnoreCase(selectedTeamId)) {
            previousSelectedTeam = model;
            // Both branches set the background and the check icon because holders are recycled;
            // without the else branch a reused row would keep an old highlight.
            viewHolder.itemView.setBackgroundColor(ContextCompat
                    .getColor(viewHolder.context, R.color.colorPrimaryLight));
            viewHolder.ivCheck.setVisibility(View.VISIBLE);
        } else {
            viewHolder.itemView.setBackgroundColor(Color.WHITE);
            viewHolder.ivCheck.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return teams.size();
    }

    private class TeamViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View itemView;
        TextView tvName;
        ImageView ivCheck;
        Context context;

        TeamViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            this.itemView = itemView;
            tvName = itemView.findViewById(R.id.tv_name);
            ivCheck = itemView.findViewById(R.id.iv_check);
            this.itemView.setOnClickListener(this);
        }

        /**
         * Reports the team at the holder's current adapter position. The listener decides what to
         * do next, such as calling setSelectedTeamId.
         */
        @Override
        public void onClick(View v) {
            final TeamModel model = teams.get(getAdapterPosition());
            // The listener may be null, in which case taps do nothing.
            if (teamSelectedListener != null) {
                teamSelectedListener.onTeamSelected(model);
            }
        }
    }

    public interface OnTeamSelectedListener {
        void onTeamSelected(TeamModel teamModel);
    }
}
