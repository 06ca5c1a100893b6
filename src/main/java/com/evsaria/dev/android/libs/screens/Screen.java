package com.evsaria.dev.android.libs.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.evsaria.dev.android.androiddevsup.R;
import com.evsaria.dev.android.app.SupAndroid;
import com.evsaria.dev.android.libs.screens.navigator.Navigator;

/**
 * A screen: a view that inflates its layout at construction and lives in the Navigator's stack.
 * A Toolbar with the id vToolbar in the layout gets the title and the back icon.
 */
public class Screen extends FrameLayout {

    private CharSequence title;
    private Integer statusBarColor;
    private Integer navigationBarColor;
    private boolean statusBarIsLight;
    private boolean navigationBarIsLight;
    private boolean singleInstanceInBackStack;
    private boolean navigationDisabled;
    private boolean forceBackIcon;
    private int toolbarNavigationIcon;

    /**
     * These guards make each lifecycle callback run once per transition. firstShown is never
     * reset.
     */
    private boolean firstShown;
    private boolean started;
    private boolean resumed;

    public Screen(int layoutRes) {
        // The activity is used when one is alive, so inflation gets its theme; otherwise the
        // application context.
        super(hostContext());
        LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
    }

    private static Context hostContext() {
        return SupAndroid.INSTANCE.getActivity() != null ? SupAndroid.INSTANCE.getActivity() : SupAndroid.INSTANCE.getAppContext();
    }

    //
    //  Lifecycle, overridden by the screens
    //

    public void onFirstShow() {
    }

    public void onResume() {
        updateToolbar();
        if (SupAndroid.INSTANCE.getActivity() != null) SupAndroid.INSTANCE.getActivity().updateBars(this);
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * Returns true when the press is handled; by default the screen leaves the stack.
     */
    public boolean onBackPressed() {
        // Navigator.remove also stops and destroys this screen.
        Navigator.INSTANCE.remove(this);
        return true;
    }

    //
    //  Lifecycle, driven by the Navigator and the SActivity
    //

    public void screenShow(boolean activityResumed) {
        // onFirstShow runs once per instance, even when the screen is shown again after a stop.
        if (!firstShown) {
            firstShown = true;
            onFirstShow();
        }
        if (activityResumed) screenResume();
    }

    public void screenResume() {
        // Repeat calls from the activity and the Navigator are ignored.
        if (resumed) return;
        // Resuming implies started, so a later screenStop calls onStop.
        started = true;
        resumed = true;
        onResume();
    }

    public void screenPause() {
        if (!resumed) return;
        resumed = false;
        onPause();
    }

    public void screenStop() {
        // The pause comes first, so onPause always comes before onStop.
        screenPause();
        if (!started) return;
        started = false;
        onStop();
    }

    public void screenDestroy() {
        // A screen destroyed while current still gets onPause and onStop first. onDestroy runs on
        // each call.
        screenStop();
        onDestroy();
    }

    //
    //  Toolbar
    //

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        // The title is kept even without a toolbar, for getTitle.
        Toolbar toolbar = getToolbar();
        if (toolbar != null) toolbar.setTitle(title);
    }

    public void setTitle(int title) {
        setTitle(getContext().getString(title));
    }

    public void disableNavigation() {
        // Takes effect at once and wins over setForceBackIcon.
        navigationDisabled = true;
        updateToolbar();
    }

    public void setForceBackIcon(boolean forceBackIcon) {
        // This does not refresh the toolbar; it applies at the next updateToolbar, such as on
        // resume.
        this.forceBackIcon = forceBackIcon;
    }

    public void setToolbarNavigationIcon(int icon) {
        toolbarNavigationIcon = icon;
        updateToolbar();
    }

    private Toolbar getToolbar() {
        // Only a Toolbar with this id counts; any other view type gives null.
        View v = findViewById(R.id.vToolbar);
        return v instanceof Toolbar ? (Toolbar) v : null;
    }

    private void updateToolbar() {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) return;
        // There is no icon when navigation is disabled, or when this is the only screen and no
        // back icon is forced.
        if (navigationDisabled || (!forceBackIcon && !Navigator.INSTANCE.hasPrevious())) {
            toolbar.setNavigationIcon(null);
            return;
        }
        // 0 means the AppCompat back arrow.
        toolbar.setNavigationIcon(toolbarNavigationIcon != 0 ? toolbarNavigationIcon : androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        // The icon acts like the back key for this screen.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    //
    //  Bars and stack options
    //

    public Integer getStatusBarColor() {
        return statusBarColor;
    }

    /**
     * null means the window colour captured in SActivity.onCreate.
     */
    public void setStatusBarColor(Integer statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    public Integer getNavigationBarColor() {
        return navigationBarColor;
    }

    public void setNavigationBarColor(Integer navigationBarColor) {
        this.navigationBarColor = navigationBarColor;
    }

    public boolean getStatusBarIsLight() {
        return statusBarIsLight;
    }

    public void setStatusBarIsLight(boolean statusBarIsLight) {
        this.statusBarIsLight = statusBarIsLight;
    }

    public boolean getNavigationBarIsLight() {
        return navigationBarIsLight;
    }

    public void setNavigationBarIsLight(boolean navigationBarIsLight) {
        this.navigationBarIsLight = navigationBarIsLight;
    }

    public boolean isSingleInstanceInBackStack() {
        return singleInstanceInBackStack;
    }

    /**
     * When set, putting this screen in the stack removes and destroys other screens of its exact
     * class.
     */
    public void setSingleInstanceInBackStack(boolean singleInstanceInBackStack) {
        this.singleInstanceInBackStack = singleInstanceInBackStack;
    }

}
