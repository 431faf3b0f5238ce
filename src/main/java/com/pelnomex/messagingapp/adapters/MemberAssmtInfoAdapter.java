/*
 * Renders a two-column report table in which each row pairs a member label with one number. For a
 * survey the number is shown as a completion state, and otherwise as a percentage score.
 */
package com.pelnomex.messagingapp.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;

import de.codecrafters.tableview.TableDataAdapter;

import java.util.List;

public class MemberAssmtInfoAdapter extends TableDataAdapter<Pair<String, Integer>> {
    private boolean isSurvey = false;
    public MemberAssmtInfoAdapter(Context context, List<Pair<String, Integer>> data, boolean isSurvey) {
        super(context, data);
        this.isSurvey = isSurvey;
    }

    @Override
    public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
        Pair<String, Integer> reportItem = getRowData(rowIndex);
        LayoutInflater inflater = LayoutInflater.from(parentView.getContext());

        // Any column other than 0 and 1 gets this cell back empty.
        TextView renderedView = (TextView) inflater.inflate(R.layout.cell_member_assmt_report, parentView, false);

        switch (columnIndex) {
            case 0:
                renderedView.setText(reportItem.first);
                break;
            case 1:
                // The value is unboxed here, so a row whose second value is null throws. For a
                // survey, 1 shows completed and any other value shows not completed. For an
                // assessment, values above 100 mean not attempted: 85 shows "85%" and 101 shows
                // not attempted.
                int markObtained = reportItem.second;
                renderedView.setText(isSurvey ? PelnomexApp.getPelnomexString(
                        markObtained == 1 ?
                                R.string.completed : R.string.not_completed) :
                        markObtained > 100 ? parentView.getContext().getString(R.string.not_attempted) : (markObtained + "%") );
                break;
        }

        return renderedView;    }
}
