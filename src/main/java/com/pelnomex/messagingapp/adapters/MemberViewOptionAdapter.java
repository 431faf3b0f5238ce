/*
 * Shows a question's options after an attempt, read-only, with the member's choice checked. For
 * assessments, each option is also graded. Option content and answers come from an
 * AssmtQuesProvider, and each holder does all its drawing in bindOption; no clicks are handled.
 */
package com.pelnomex.messagingapp.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.interfaces.AssmtQuesProvider;

public class MemberViewOptionAdapter extends RecyclerView.Adapter<MemberViewOptionAdapter.MemberOptionViewHolder> {

    private AssmtQuesProvider assmtQuesProvider;

    public MemberViewOptionAdapter(AssmtQuesProvider assmtQuesProvider) {
        this.assmtQuesProvider = assmtQuesProvider;
    }

    @Override
    public MemberOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_assmt_option, parent, false);
        return new MemberOptionViewHolder(view, assmtQuesProvider);
    }

    @Override
    public void onBindViewHolder(MemberOptionViewHolder holder, int position) {
        holder.bindOption(position);
    }

    @Override
    public int getItemCount() {
        return assmtQuesProvider.getOptionCount();
    }

    /**
     * Works on wvOption, contentView and ivAnswerState inherited from AssmtOptionViewHolder.
     */
    class MemberOptionViewHolder extends AssmtOptionViewHolder {
        AssmtQuesProvider assmtQuesProvider;
        private RadioButton rbAttemptStatus;

        MemberOptionViewHolder(View view, AssmtQuesProvider assmtQuesProvider) {
            super(view);
            this.assmtQuesProvider = assmtQuesProvider;
            rbAttemptStatus = view.findViewById(R.id.rb_attempt_status);
        }

        void bindOption(int position) {
            String optionData = assmtQuesProvider.getOptionData(position);
            wvOption.loadData(optionData);
            // A recycled holder may still show the choice and marks of another option.
            setSelected(false);
            // Restores the default background and hides the mark icon before any grading is drawn,
            // for the same recycling reason.
            contentView.setBackgroundResource(R.drawable.selector_option_bg);
            ivAnswerState.setVisibility(View.GONE);
            // With no saved member info, every option stays unchecked and ungraded.
            if (assmtQuesProvider.getMemberQuesInfo() != null) {
                String optionId = assmtQuesProvider.getOptionId(position);
                boolean isOptionSelected = assmtQuesProvider.getMemberQuesInfo().isOptionSelected(optionId);
                setSelected(isOptionSelected);
                // Surveys have no right answer, so only the selection is shown.
                if (!assmtQuesProvider.isSurvey()) {
                    boolean isCorrectOption = assmtQuesProvider.isCorrectOption(position);
                    // The correct option is marked even when the member did not pick it. If option
                    // 1 is correct and the member chose option 2, option 1 turns green with a
                    // check and option 2 turns red with a cross.
                    if (isCorrectOption) {
                        setCorrect();
                    }
                    // A chosen correct option gets only the correct mark, because this condition
                    // excludes it.
                    if (isOptionSelected && !isCorrectOption) {
                        setWrong();
                    }
                }
            }
        }
        private void setSelected(boolean selected) {
            rbAttemptStatus.setChecked(selected);
            contentView.setSelected(selected);
        }

        private void setCorrect() {
            contentView.setBackgroundResource(R.color.option_bg_correct);
            ivAnswerState.setVisibility(View.VISIBLE);
            ivAnswerState.setImageResource(R.drawable.ic_check_green);
        }

        private void setWrong() {
            contentView.setBackgroundResource(R.color.option_bg_wrong);
            ivAnswerState.setVisibility(View.VISIBLE);
            ivAnswerState.setImageResource(R.drawable.ic_close_red);
        }
    }
}
