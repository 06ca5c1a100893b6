package com.evsaria.dev.android.views.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A settings row with a switch. A click on the switch toggles it; a click on the row runs the root
 * click listener if set, otherwise toggles the switch too. Then the switch and click listeners run.
 */
public class SettingsSwitcher extends Settings {

    public final SwitchCompat vSwitcher;
    private OnClickListener onClick;
    private Function0<Unit> onRootClick;
    private Function1<Boolean, Unit> onSwitch;

    public SettingsSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        vSwitcher = new SwitchCompat(context);
        setSubView(vSwitcher);
        // The switch has already toggled itself when this runs, so listeners see the new state.
        vSwitcher.setOnClickListener(v -> onSwitched());
        super.setOnClickListener(v -> {
            // With a root click listener set, a row click neither toggles the switch nor runs the
            // switch and click listeners.
            if (onRootClick != null) onRootClick.invoke();
            else {
                setChecked(!isChecked());
                onSwitched();
            }
        });
    }

    private void onSwitched() {
        // The switch listener always runs before the click listener.
        if (onSwitch != null) onSwitch.invoke(isChecked());
        if (onClick != null) onClick.onClick(this);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        onClick = l;
    }

    public void setOnRootClickListener(Function0<Unit> onRootClick) {
        this.onRootClick = onRootClick;
    }

    public void setOnSwitchListener(Function1<Boolean, Unit> onSwitch) {
        this.onSwitch = onSwitch;
    }

    public boolean isChecked() {
        return vSwitcher.isChecked();
    }

    public void setChecked(boolean checked) {
        vSwitcher.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        vSwitcher.setEnabled(enabled);
    }
}
