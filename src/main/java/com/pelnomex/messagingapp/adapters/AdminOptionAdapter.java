/*
 * Binds the options of one assessment question into admin rows, taking the option count, content
 * and correctness from an AssmtQuesProvider. Each row shows the option's content in a web view and
 * its 1-based number. Once admin info for the question is available, the row also shows whether
 * the option is correct and the percentage recorded for it.
 */
package com.pelnomex.messagingapp.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.interfaces.AssmtQuesProvider;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuesNoView;

public class AdminOptionAdapter extends RecyclerView.Adapter<AdminOptionAdapter.AdminOptionViewHolder> {

    private AssmtQuesProvider assmtQuesProvider;

    public AdminOptionAdapter(AssmtQuesProvider assmtQuesProvider) {
        this.assmtQuesProvider = assmtQuesProvider;
    }

    @Override
    public AdminOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_assmt_option_admin, parent, false);

        return new AdminOptionViewHolder(view, assmtQuesProvider);
    }

    @Override
    public void onBindViewHolder(AdminOptionViewHolder holder, int position) {
        holder.bindOption(position);
    }

    @Override
    public int getItemCount() {
        return assmtQuesProvider.getOptionCount();
    }

    /**
     * Adds the option number view and percentage text to the option layout that
     * AssmtOptionViewHolder already handles.
     */
    class AdminOptionViewHolder extends AssmtOptionViewHolder {

        private AssmtQuesProvider assmtQuesProvider;
        private AssmtQuesNoView tvOptNo;
        private TextView tvPercentage;

        AdminOptionViewHolder(View itemView, AssmtQuesProvider assmtQuesProvider) {
            super(itemView);
            this.assmtQuesProvider = assmtQuesProvider;
            tvOptNo = itemView.findViewById(R.id.qv_ques_no);
            tvPercentage = itemView.findViewById(R.id.tv_percentage);
        }

        /**
         * Position 0 is shown as "1". Correct options get the selected card state, the green
         * number theme and a visible answer icon; the others get the normal theme and a hidden
         * icon. Without admin info, these views are not touched.
         */
        void bindOption(int position) {
            String optionId = assmtQuesProvider.getOptionId(position);
            String optionData = assmtQuesProvider.getOptionData(position);

            wvOption.loadData(optionData);
            tvOptNo.setText(Integer.toString(position + 1));

            if (assmtQuesProvider.getAdminQuesInfo() != null) {
                boolean isCorrect = assmtQuesProvider.isCorrectOption(position);
                contentView.setSelected(isCorrect);

                tvOptNo.setTheme(isCorrect ? AssmtQuesNoView.THEME.GREEN : AssmtQuesNoView.THEME.NORMAL);
                ivAnswerState.setVisibility(isCorrect ? View.VISIBLE : View.GONE);

                // Looks up the percentage in the admin info by option id and adds a "%" suffix.
                tvPercentage.setText(assmtQuesProvider.getAdminQuesInfo().optionPercentage(optionId) + "%");
            }
        }
    }
}
