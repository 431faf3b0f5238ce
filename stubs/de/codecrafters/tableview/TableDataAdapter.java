// Stand-in for the table view's data adapter: the rows are the given list, one cell per column.
package de.codecrafters.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class TableDataAdapter<T> {

    private final List<T> data;
    private Runnable onChanged;

    /**
     * The list is used as it is; sorting the table reorders it in place.
     */
    public TableDataAdapter(Context context, List<T> data) {
        this.data = data;
    }

    public abstract View getCellView(int rowIndex, int columnIndex, ViewGroup parentView);

    public T getRowData(int rowIndex) {
        return data.get(rowIndex);
    }

    /**
     * Re-renders the rows of the table showing this adapter.
     */
    public void notifyDataSetChanged() {
        if (onChanged != null) {
            onChanged.run();
        }
    }

    int getRowCount() {
        return data.size();
    }

    void sort(Comparator<? super T> comparator) {
        Collections.sort(data, comparator);
    }

    void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }
}
