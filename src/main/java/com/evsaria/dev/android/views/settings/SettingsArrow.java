/*
 * A settings row whose sub view is a downward arrow icon built in code and turned by -90 degrees,
 * which makes it point to the right.
 */
package com.evsaria.dev.android.views.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evsaria.dev.android.androiddevsup.R;

/**
 * A settings row with an arrow at its end.
 */
public class SettingsArrow extends Settings {

    public final ImageView vArrow;

    public SettingsArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        vArrow = new ImageView(context);
        vArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
        vArrow.setRotation(-90);
        setSubView(vArrow);
    }
}
