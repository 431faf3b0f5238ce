/*
 * Round question-number badge built on a text view. A theme enum picks a circle background
 * drawable and a matching text color. Every constructor centers the text and applies the default
 * accent theme. setTheme stores a new theme and repaints at once.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.pelnomex.messagingapp.R;

public class AssmtQuesNoView extends AppCompatTextView {

    public enum THEME {
        NORMAL, GREEN, ACCENT, DARK_PRIMARY,WHITE
    }
    /**
     * Field initializers run after the super constructor returns, so this already holds ACCENT
     * when each constructor calls init.
     */
    private THEME theme = THEME.ACCENT;

    public AssmtQuesNoView(Context context) {
        super(context);
        init(theme);
    }

    public AssmtQuesNoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(theme);
    }

    public AssmtQuesNoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(theme);
    }

    private void init(THEME theme) {
        setGravity(Gravity.CENTER);
        setTheme(theme);
    }

    /**
     * Storing before repainting matters: updateTheme reads the field, not its argument.
     */
    public void setTheme(THEME theme) {
        this.theme = theme;
        updateTheme();
    }

    /**
     * Every enum constant has a case. A constant added without one would leave the last background
     * and color in place.
     */
    private void updateTheme() {
        switch (theme) {
            case NORMAL:
                setBackgroundResource(R.drawable.shape_light_gray_circle);
                setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
                break;
            case GREEN:
                setBackgroundResource(R.drawable.shape_green_circle);
                setTextColor(Color.WHITE);
                break;
            case ACCENT:
                setBackgroundResource(R.drawable.shape_dark_accent_circle);
                setTextColor(Color.WHITE);
                break;
            case DARK_PRIMARY:
                setBackgroundResource(R.drawable.shape_dark_primary_circle);
                setTextColor(Color.WHITE);
                break;
            case WHITE:
                setBackgroundResource(R.drawable.shape_light_white_circle);
                setTextColor(Color.BLACK);
                break;
        }
    }
}
