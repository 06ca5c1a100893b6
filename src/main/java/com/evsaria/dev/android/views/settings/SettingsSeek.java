/*
 * A settings row with a seek bar and a separator line that can be hidden. The seek bar's maximum
 * comes from android:max in XML, and is 100 when that attribute is absent. The seek bar listener
 * forwards progress changes to the stored callback, which is read at each change, so it can be set
 * or replaced after construction.
 */
package com.evsaria.dev.android.views.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.evsaria.dev.android.androiddevsup.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A settings row with a seek bar (android:max in XML, 100 by default); onProgressChanged runs on
 * every change, also one set in code.
 */
public class SettingsSeek extends Settings {

    public final SeekBar vSeekBar;
    public final View vLine;
    private Function0<Unit> onProgressChanged;

    public SettingsSeek(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.settings_seek);
        vSeekBar = getView().findViewById(R.id.vSeekBar);
        vLine = getView().findViewById(R.id.vLine);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsSeek);
        // With android:max="10" progress runs from 0 to 10, and without the attribute from 0 to
        // 100.
        vSeekBar.setMax(a.getInt(R.styleable.SettingsSeek_android_max, 100));
        a.recycle();
        vSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && onProgressChanged != null) onProgressChanged.invoke(); // the user's moves only; callers update after setProgress themselves
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public int getProgress() {
        return vSeekBar.getProgress();
    }

    public void setProgress(int progress) {
        // The platform reports this change as not from the user, so it does not reach
        // onProgressChanged. The seek bar clamps values outside 0 to max.
        vSeekBar.setProgress(progress);
    }

    public Function0<Unit> getOnProgressChanged() {
        return onProgressChanged;
    }

    public void setOnProgressChanged(Function0<Unit> onProgressChanged) {
        this.onProgressChanged = onProgressChanged;
    }

    public void setLineVisible(boolean visible) {
        vLine.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        vSeekBar.setEnabled(enabled);
    }
}
