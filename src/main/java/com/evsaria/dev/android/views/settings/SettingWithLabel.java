package com.evsaria.dev.android.views.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A settings row with a text label at its end.
 */
public class SettingWithLabel extends Settings {

    public final TextView vLabel;

    public SettingWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        vLabel = new TextView(context);
        // The label fills the sub view container and replaces anything set there before.
        setSubView(vLabel);
    }

    public void setLabel(String label) {
        vLabel.setText(label);
    }
}
