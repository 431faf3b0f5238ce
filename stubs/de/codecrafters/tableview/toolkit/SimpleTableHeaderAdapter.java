// Stand-in for the table view's simple header adapter: one bold TextView per column title.
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SimpleTableHeaderAdapter {

    private final Context context;
    private final String[] headers;

    public SimpleTableHeaderAdapter(Context context, String... headers) {
        this.context = context;
        this.headers = headers;
    }

    public SimpleTableHeaderAdapter(Context context, int... headerStringResIds) {
        this(context, strings(context, headerStringResIds));
    }

    private static String[] strings(Context context, int[] resIds) {
        String[] strings = new String[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            strings[i] = context.getString(resIds[i]);
        }
        return strings;
    }

    /**
     * The table has as many columns as there are titles.
     */
    public int getColumnCount() {
        return headers.length;
    }

    public View getHeaderView(int columnIndex, ViewGroup parentView) {
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        TextView textView = new TextView(context);
        textView.setText(headers[columnIndex]);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }
}
