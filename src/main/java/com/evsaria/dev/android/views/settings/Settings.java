/*
 * A base settings row that inflates a layout into itself as its single child and exposes the
 * title, subtitle, icon and sub view container found in that layout. Subclasses pass their own
 * layout, or fill the container with a control through setSubView. Title and subtitle are read
 * from XML attributes at construction, and the setters change them later.
 */
package com.evsaria.dev.android.views.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsaria.dev.android.androiddevsup.R;

/**
 * A settings row: inflates its layout into itself and shows a title, a subtitle, an icon and a
 * sub view where the layout has them (app:title, app:subtitle in XML).
 */
public class Settings extends FrameLayout {

    private final View view;
    public final TextView vTitle;
    public final TextView vSubtitle;
    public final ImageView vIcon;
    public final ViewGroup vSubViewContainer;

    public Settings(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.settings_action);
    }

    public Settings(Context context, AttributeSet attrs, int layout) {
        super(context, attrs);
        // Inflating against this frame without attaching lets the layout's own params apply.
        // addView then makes it the frame's only child.
        view = LayoutInflater.from(context).inflate(layout, this, false);
        addView(view);
        vTitle = view.findViewById(R.id.vTitle);
        vSubtitle = view.findViewById(R.id.vSubtitle);
        vIcon = view.findViewById(R.id.vIcon);
        vSubViewContainer = view.findViewById(R.id.vSubViewContainer);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Settings);
        String title = a.getString(R.styleable.Settings_title);
        String subtitle = a.getString(R.styleable.Settings_subtitle);
        a.recycle();
        // A missing title attribute keeps the layout's own text, while a missing subtitle hides
        // the subtitle view.
        if (title != null) setTitle(title);
        setSubtitle(subtitle);
    }

    public View getView() {
        return view;
    }

    public void setTitle(int title) {
        setTitle(getContext().getString(title));
    }

    public void setTitle(String title) {
        // These null checks allow layouts without a title or subtitle view. The icon and sub view
        // setters have no such check.
        if (vTitle != null) vTitle.setText(title);
    }

    public void setSubtitle(int subtitle) {
        setSubtitle(getContext().getString(subtitle));
    }

    public void setSubtitle(String subtitle) {
        if (vSubtitle == null) return;
        vSubtitle.setText(subtitle);
        vSubtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? GONE : VISIBLE);
    }

    public void setIcon(int icon) {
        vIcon.setImageResource(icon);
        vIcon.setVisibility(VISIBLE);
    }

    public void setSubView(View subView) {
        vSubViewContainer.removeAllViews();
        vSubViewContainer.addView(subView);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the inner view fades, to 40 percent opacity. Subclasses disable their own controls
        // themselves.
        view.setAlpha(enabled ? 1f : 0.4f);
    }
}
