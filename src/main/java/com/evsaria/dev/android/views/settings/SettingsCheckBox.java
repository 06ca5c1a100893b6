/*
 * A settings row holding a check box that takes neither clicks nor focus itself, so a click on the
 * whole row toggles it.
 */
package com.evsaria.dev.android.views.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A settings row with a check box; a click on the row toggles it, then runs the click listener.
 */
public class SettingsCheckBox extends Settings {

    public final CheckBox vCheckBox;
    private OnClickListener onClick;

    public SettingsCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        vCheckBox = new CheckBox(context);
        vCheckBox.setClickable(false);
        vCheckBox.setFocusable(false);
        setSubView(vCheckBox);
        // The row listener is set through super, so it cannot be replaced. The override below only
        // stores a callback that runs after the toggle.
        super.setOnClickListener(v -> {
            setChecked(!isChecked());
            // The stored callback receives the row, not the check box.
            if (onClick != null) onClick.onClick(this);
        });
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        onClick = l;
    }

    public boolean isChecked() {
        return vCheckBox.isChecked();
    }

    public void setChecked(boolean checked) {
        vCheckBox.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        vCheckBox.setEnabled(enabled);
    }
}
