// Stand-in for the sortable table view: a header row and one row per data item, with column
// weights and tap-to-sort headers (a second tap on the same header reverses the order).
package de.codecrafters.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Collections;
import java.util.Comparator;

import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

public class SortableTableView<T> extends LinearLayout {

    private final LinearLayout headerRow;
    private final LinearLayout rows;
    private final SparseIntArray columnWeights = new SparseIntArray();
    private final SparseArray<Comparator<T>> columnComparators = new SparseArray<>();
    private SimpleTableHeaderAdapter headerAdapter;
    private TableDataAdapter<T> dataAdapter;
    private int sortedColumn = -1;
    private boolean sortedAscending;

    public SortableTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerRow = new LinearLayout(context);
        headerRow.setOrientation(HORIZONTAL);
        addView(headerRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(rows, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * The header adapter also gives the number of columns.
     */
    public void setHeaderAdapter(SimpleTableHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        renderHeader();
        renderRows();
    }

    /**
     * A column sorted by a header tap stays sorted for the new data.
     */
    public void setDataAdapter(TableDataAdapter<T> dataAdapter) {
        if (this.dataAdapter != null) {
            this.dataAdapter.setOnChanged(null);
        }
        this.dataAdapter = dataAdapter;
        if (dataAdapter != null) {
            dataAdapter.setOnChanged(new Runnable() {
                @Override
                public void run() {
                    renderRows();
                }
            });
        }
        sortData();
        renderRows();
    }

    public void setColumnWeight(int columnIndex, int weight) {
        columnWeights.put(columnIndex, weight);
        applyWeight(headerRow, columnIndex);
        for (int i = 0; i < rows.getChildCount(); i++) {
            applyWeight((LinearLayout) rows.getChildAt(i), columnIndex);
        }
    }

    public void setColumnComparator(int columnIndex, Comparator<T> comparator) {
        columnComparators.put(columnIndex, comparator);
    }

    private void onHeaderClicked(int columnIndex) {
        if (columnComparators.get(columnIndex) == null) {
            return;
        }
        if (sortedColumn == columnIndex) {
            sortedAscending = !sortedAscending;
        } else {
            sortedColumn = columnIndex;
            sortedAscending = true;
        }
        sortData();
        renderRows();
    }

    private void sortData() {
        Comparator<T> comparator = sortedColumn >= 0 ? columnComparators.get(sortedColumn) : null;
        if (dataAdapter == null || comparator == null) {
            return;
        }
        dataAdapter.sort(sortedAscending ? comparator : Collections.reverseOrder(comparator));
    }

    private int getColumnCount() {
        return headerAdapter != null ? headerAdapter.getColumnCount() : 0;
    }

    private void renderHeader() {
        headerRow.removeAllViews();
        for (int column = 0; column < getColumnCount(); column++) {
            final int columnIndex = column;
            View headerView = headerAdapter.getHeaderView(column, headerRow);
            headerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onHeaderClicked(columnIndex);
                }
            });
            headerRow.addView(headerView, cellParams(column));
        }
    }

    private void renderRows() {
        rows.removeAllViews();
        if (dataAdapter == null) {
            return;
        }
        // This stub inflates every row at once into a LinearLayout inside a ScrollView, while the
        // real SortableTableView shows its data rows in a ListView that builds cell views only for
        // the visible rows and recycles them.
        for (int rowIndex = 0; rowIndex < dataAdapter.getRowCount(); rowIndex++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            for (int column = 0; column < getColumnCount(); column++) {
                row.addView(dataAdapter.getCellView(rowIndex, column, row), cellParams(column));
            }
            rows.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void applyWeight(LinearLayout row, int columnIndex) {
        if (columnIndex < row.getChildCount()) {
            row.getChildAt(columnIndex).setLayoutParams(cellParams(columnIndex));
        }
    }

    /**
     * Columns share the width by weight (1 unless set); cells of a row share its height.
     */
    private LayoutParams cellParams(int columnIndex) {
        return new LayoutParams(0, LayoutParams.MATCH_PARENT, columnWeights.get(columnIndex, 1));
    }
}
