/*
 * Pager that lets an embedded PdfWebView keep horizontal drags, so a swipe moves the document
 * rather than turning the page until the web view allows it.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class LuViewPage extends ViewPager {

    public LuViewPage(Context context) {
        super(context);
    }

    public LuViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A true result keeps the drag in the web view and stops paging. A zoomed view or a zero
        // dx always keeps it; otherwise the flag for the drag's direction decides.
        if (v instanceof PdfWebView) {
            PdfWebView pdfWebView = (PdfWebView) v;
            if (pdfWebView.isZoomed())
                return true;
            else if (dx > 0) {
                return pdfWebView.isCanScrollLeft();
            } else if (dx < 0) {
                return pdfWebView.isCanScrollRight();
            } else
                return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
