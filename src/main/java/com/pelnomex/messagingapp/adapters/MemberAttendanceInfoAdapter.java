/*
 * Draws an attendance table with roll number, name and presence for each member. Presence appears
 * either as read-only yes/no text or as checkboxes that write each change straight to a
 * SlotAttendanceDataSource. Presence is always read from the data source by member id, so the
 * table holds no attendance state of its own.
 */
package com.pelnomex.messagingapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.login.UserModel;

import de.codecrafters.tableview.TableDataAdapter;

import java.util.List;

public class MemberAttendanceInfoAdapter extends TableDataAdapter<UserModel> {
    private boolean isReadMode = false;
    private SlotAttendanceDataSource dataSource;
    public MemberAttendanceInfoAdapter(Context context, List<UserModel> data, boolean isReadMode, SlotAttendanceDataSource dataSource) {
        super(context, data);
        this.isReadMode = isReadMode;
        this.dataSource = dataSource;
    }

    /**
     * Redraws every cell because the third column's view type depends on this flag.
     */
    public void setReadMode(boolean readMode) {
        this.isReadMode = readMode;
        notifyDataSetChanged();
    }

    public boolean isReadMode() {
        return isReadMode;
    }

    @Override
    public View getCellView(final int rowIndex, int columnIndex, ViewGroup parentView) {
        final UserModel reportItem = getRowData(rowIndex);
        LayoutInflater inflater = LayoutInflater.from(parentView.getContext());

        TextView renderedView = (TextView) inflater.inflate(R.layout.cell_member_assmt_report, parentView, false);

        switch (columnIndex) {
            case 0:
                renderedView.setText(reportItem.getRollNo());
                break;
            case 1:
                renderedView.setText(reportItem.getName());
                break;
            case 2:
                if (isReadMode) {
                    // setText with a string resource id shows the localized yes or no text.
                    renderedView.setText(dataSource.isPresent(reportItem.getId()) ? R.string.yes : R.string.no);
                } else {
                    // A new checkbox is built on every call and returned in place of the inflated
                    // text cell.
                    CheckBox cb = new CheckBox(parentView.getContext());

                    // The state is set before the listener is attached, so the initial value is
                    // not written back to the data source.
                    cb.setChecked(dataSource.isPresent(reportItem.getId()));
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            dataSource.setPresentStatus(reportItem.getId(), isChecked);
                        }
                    });

                    return cb;
                }
                break;
        }

        return renderedView;
    }

    /**
     * Keyed by member id; the adapter calls setPresentStatus on every checkbox toggle.
     */
    public interface SlotAttendanceDataSource {
        public boolean isPresent(String studentId);
        public void setPresentStatus(String studentId, boolean isPresent);
    }
}
