/*
 * Lists the answer options of one question for a member who is taking it. Option content, count,
 * ids and the member's saved answer come from an AssmtQuesProvider. A tap on either the row or its
 * embedded web view reports the position back to the provider and checks that row. selectedHolder
 * remembers the checked row so setSelectedHolder can uncheck it when a different one is chosen.
 */
package com.pelnomex.messagingapp.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.interfaces.AssmtQuesProvider;
import com.pelnomex.messagingapp.utils.widgets.PelnomexWebView;

public class MemberAttemptOptionAdapter extends RecyclerView.Adapter<MemberAttemptOptionAdapter.MemberAttemptOptionViewHolder> {

    private AssmtQuesProvider assmtQuesProvider;
    /**
     * Holder currently drawn as selected, or null; binding sets it, and so does setSelectedHolder.
     */
    private MemberAttemptOptionViewHolder selectedHolder = null;

    public MemberAttemptOptionAdapter(AssmtQuesProvider assmtQuesProvider) {
        this.assmtQuesProvider = assmtQuesProvider;
    }

    /**
     * Unchecks the old holder's views before storing the new one, so at most one tracked row is
     * drawn as checked. The cast requires a holder created by this adapter.
     */
    public void setSelectedHolder(RecyclerView.ViewHolder holder) {
        if (selectedHolder != null) {
            selectedHolder.setSelected(false);
            selectedHolder = null;
        }
        selectedHolder = (MemberAttemptOptionViewHolder) holder;
    }

    @Override
    public MemberAttemptOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_assmt_option, parent, false);
        return new MemberAttemptOptionViewHolder(view, assmtQuesProvider);
    }

    @Override
    public void onBindViewHolder(MemberAttemptOptionViewHolder holder, int position) {
        String optionData = assmtQuesProvider.getOptionData(position);
        holder.wvOption.loadData(optionData);
        // Selection state is applied only when the member already has saved info for this
        // question.
        if (assmtQuesProvider.getMemberQuesInfo() != null) {
            String optionId = assmtQuesProvider.getOptionId(position);
            boolean isOptionSelected = assmtQuesProvider.getMemberQuesInfo().isOptionSelected(optionId);
            holder.setSelected(isOptionSelected);
            if (isOptionSelected) {
                // Keeps the tracked holder in step with the saved answer, so a later
                // setSelectedHolder unchecks the right row.
                selectedHolder = holder;
            }
        }
    }

    @Override
    public int getItemCount() {
        return assmtQuesProvider.getOptionCount();
    }

    class MemberAttemptOptionViewHolder extends AssmtOptionViewHolder implements View.OnClickListener, PelnomexWebView.OnClickListener {
        AssmtQuesProvider assmtQuesProvider;
        private RadioButton rbAttemptStatus;

        MemberAttemptOptionViewHolder(View view, AssmtQuesProvider assmtQuesProvider) {
            super(view);
            view.setOnClickListener(this);
            this.assmtQuesProvider = assmtQuesProvider;
            rbAttemptStatus = view.findViewById(R.id.rb_attempt_status);
            // The web view showing the option content takes its own clicks, so it gets a separate
            // listener that does the same as a row tap.
            wvOption.setClickListener(this);
        }

        void setSelected(boolean selected) {
            rbAttemptStatus.setChecked(selected);
            contentView.setSelected(selected);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition gives the position as currently laid out, which matches the row
            // the user tapped.
            assmtQuesProvider.onOptionSelected(getLayoutPosition());
            setSelected(true);
        }

        @Override
        public void onClick() {
            assmtQuesProvider.onOptionSelected(getLayoutPosition());
            setSelected(true);
        }
    }
}
