/*
 * Makes RadioButtons spread over TableRows behave as one group: addView hooks each button of an
 * added row to this layout's onClick, which unchecks the others, checks the clicked one and tells
 * the listener.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * A TableLayout whose RadioButtons, spread over its TableRows, act as one radio group: clicking
 * one checks it, unchecks all the others and tells the listener.
 */
public class ToggleButtonGroupTableLayout extends TableLayout implements View.OnClickListener {

    private OnToggleChangeListener onToggleChangeListener;

    public ToggleButtonGroupTableLayout(Context context) {
        super(context);
    }

    public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnToggleChangeListener(OnToggleChangeListener onToggleChangeListener) {
        this.onToggleChangeListener = onToggleChangeListener;
    }

    /**
     * Every addView overload ends here. An inflated row already holds its buttons when it is added.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Only RadioButtons that are direct children of a row, present when the row is added, get
        // the listener; a button added to the row later or nested deeper joins no group.
        if (child instanceof TableRow) {
            TableRow row = (TableRow) child;
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof RadioButton) {
                    row.getChildAt(i).setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The cast holds because this listener is set only on RadioButtons in addView.
        RadioButton toggledButton = (RadioButton) view;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TableRow) {
                TableRow row = (TableRow) getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    View button = row.getChildAt(j);
                    if (button instanceof RadioButton && button != toggledButton) {
                        ((RadioButton) button).setChecked(false);
                    }
                }
            }
        }
        // Checking again costs nothing if the click already checked it, and gives the same result
        // when onClick is called from code.
        toggledButton.setChecked(true);

        if (onToggleChangeListener != null) {
            // The listener is told on every click, also when the clicked button was already
            // checked.
            onToggleChangeListener.onToggleChange(toggledButton);
        }
    }

    public interface OnToggleChangeListener {
        void onToggleChange(RadioButton toggledButton);
    }
}
