/*
 * Shows one numbered button per question of an assessment and tracks which one is selected.
 * Buttons are coloured by the role and mode that an AssmtInfoProvider reports, and a tap reports
 * the question's position back to the provider. The adapter keeps both the selected position and
 * the holder currently drawn as selected. Changing the selection can then repaint the old button
 * at once and rebind the new one.
 */
package com.pelnomex.messagingapp.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.interfaces.AssmtInfoProvider;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuesNoView;

/**
 * <p>{@link AssmtQuesNoAdapter} is an adapter for presenting the question numbers
 * of the current assessment.
 *
 * The associated layout is {@link R.layout#item_header_assmt_ques_no}.</p>
 */
public class AssmtQuesNoAdapter extends RecyclerView.Adapter<AssmtQuesNoAdapter.QuesNoViewHolder> {

    /**
     * Position drawn as selected; it starts at the first question.
     */
    private int selectedPos = 0;
    /**
     * Holder last bound at selectedPos, or null once it has been deselected or recycled.
     */
    private QuesNoViewHolder selectedHolder = null;

    AssmtInfoProvider assmtInfoProvider;

    public AssmtQuesNoAdapter(AssmtInfoProvider assmtInfoProvider) {
        this.assmtInfoProvider = assmtInfoProvider;
    }

    /**
     * Stores the new position and asks for it to be rebound, then repaints the previous holder as
     * unselected. The rebind runs on a later layout pass, after selectedHolder is cleared here, so
     * onBindViewHolder records the new holder. If the position is unchanged, the same holder is
     * deselected and then selected again by the rebind.
     */
    public void setSelectedPosition(int selectedPos) {
        this.selectedPos = selectedPos;
        notifyItemChanged(this.selectedPos);

        if (selectedHolder != null) {
            selectedHolder.setSelected(false);
            selectedHolder = null;
        }
    }

    @Override
    public QuesNoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_header_assmt_ques_no, parent, false);
        return new QuesNoViewHolder(view, assmtInfoProvider);
    }

    @Override
    public void onBindViewHolder(QuesNoViewHolder holder, int position) {
        assmtInfoProvider.getQuestion(position);
        // Numbers are 1-based: position 2 is shown as "3".
        holder.tvQuesNo.setText(Integer.toString(position + 1));

        if (position == selectedPos) {
            holder.setSelected(true);
            selectedHolder = holder;
        } else {
            holder.setSelected(false);
        }
    }

    @Override
    public void onViewRecycled(QuesNoViewHolder holder) {
        // A recycled holder no longer shows the selected question and has no position to look it
        // up by, so it is not deselected later.
        if (holder == selectedHolder) {
            selectedHolder = null;
        }
    }

    @Override
    public int getItemCount() {
        return assmtInfoProvider.getQuestionCount();
    }

    class QuesNoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private AssmtInfoProvider assmtInfoProvider;
        AssmtQuesNoView tvQuesNo;

        QuesNoViewHolder(View itemView, AssmtInfoProvider assmtInfoProvider) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.assmtInfoProvider = assmtInfoProvider;
            tvQuesNo = itemView.findViewById(R.id.qv_ques_no);
        }

        /**
         * Chooses the theme from the holder's own adapter position, so the holder must be bound.
         * Admins, and members viewing a survey outside an attempt, see accent when selected and
         * dark primary otherwise. A member who is attempting sees accent when selected, dark
         * primary for an answered question and white for an unanswered one. Any other member case
         * ignores the selection and shows green for a correct answer, accent for a wrong one and
         * white for an unanswered one.
         */
        void setSelected(boolean selected) {
            QuesMeta quesMeta = assmtInfoProvider.getQuestion(getAdapterPosition());
            if (assmtInfoProvider.isUserAdmin()) {
                if (selected) {
                    tvQuesNo.setTheme(AssmtQuesNoView.THEME.ACCENT);
                } else {
                    tvQuesNo.setTheme(AssmtQuesNoView.THEME.DARK_PRIMARY);
                }
            } else {
                if (assmtInfoProvider.isAttempting()) {
                    if (selected) {
                        tvQuesNo.setTheme(AssmtQuesNoView.THEME.ACCENT);
                    } else if (assmtInfoProvider.getMemberAssmtInfo().isQuestionAttempted(quesMeta.getId())) {
                        tvQuesNo.setTheme(AssmtQuesNoView.THEME.DARK_PRIMARY);
                    } else {
                        tvQuesNo.setTheme(AssmtQuesNoView.THEME.WHITE);
                    }
                } else if (assmtInfoProvider.isSurvey()) {
                    if (selected) {
                        tvQuesNo.setTheme(AssmtQuesNoView.THEME.ACCENT);
                    } else {
                        tvQuesNo.setTheme(AssmtQuesNoView.THEME.DARK_PRIMARY);
                    }
                } else {
                    if (assmtInfoProvider.getMemberAssmtInfo().isQuestionAttempted(quesMeta.getId())) {
                        if (assmtInfoProvider.getMemberAssmtInfo().isAttemptCorrect(quesMeta.getId())) {
                            tvQuesNo.setTheme(AssmtQuesNoView.THEME.GREEN);
                        } else {
                            tvQuesNo.setTheme(AssmtQuesNoView.THEME.ACCENT);
                        }
                    } else {
                        tvQuesNo.setTheme(AssmtQuesNoView.THEME.WHITE);
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            // A tap during a layout change can arrive with no adapter position; such taps are
            // ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            assmtInfoProvider.onQuestionSelected(getAdapterPosition(), true);
        }
    }
}
