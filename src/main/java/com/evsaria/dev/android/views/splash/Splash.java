/*
 * Wraps an inflated layout under an optional title in a vertical root and shows that root in one
 * of four hosts. The hosts are a plain dialog, a bottom sheet dialog, a popup anchored to a view,
 * or a full-screen frame added to the current activity's content view. The hided flag guards every
 * show and hide, so showing a visible splash does nothing. Every way of hiding ends in onHidden,
 * which resets the flag, detaches the root and runs onHide.
 */
package com.evsaria.dev.android.views.splash;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsaria.dev.android.app.SupAndroid;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A layout shown as a dialog, a bottom sheet, a popup or a splash over the current activity.
 * The layout is inflated in the constructor, so subclasses may look up their views in initialisers.
 */
public class Splash {

    public final LinearLayout vRoot;
    public final TextView vSplashTitle;
    private final View view;

    private Dialog dialog;
    private PopupWindow popup;
    private FrameLayout splashFrame;
    /**
     * Starts true because a new splash is not shown yet, and every show method returns early while
     * it is false.
     */
    private boolean hided = true;
    private boolean cancelable = true;
    private Function1<Splash, Unit> onHide;

    public Splash(int layout) {
        // Falls back to the application context when no activity is current, but the show methods
        // still need an activity.
        Context context = SupAndroid.INSTANCE.getActivity() != null ? SupAndroid.INSTANCE.getActivity() : SupAndroid.INSTANCE.getAppContext();
        vRoot = new LinearLayout(context);
        vRoot.setOrientation(LinearLayout.VERTICAL);
        // A minimum width of 280dp, for example 560 pixels at density 2.
        vRoot.setMinimumWidth((int) (280 * context.getResources().getDisplayMetrics().density));
        vSplashTitle = new TextView(context);
        vSplashTitle.setTextSize(18);
        int p = (int) (16 * context.getResources().getDisplayMetrics().density);
        vSplashTitle.setPadding(p, p, p, 0);
        vSplashTitle.setVisibility(View.GONE);
        vRoot.addView(vSplashTitle);
        view = LayoutInflater.from(context).inflate(layout, vRoot, false);
        vRoot.addView(view);
    }

    public View getView() {
        return view;
    }

    public <K extends View> K findViewById(int id) {
        return view.findViewById(id);
    }

    public Splash setTitle(int title) {
        return setTitle(view.getContext().getString(title));
    }

    public Splash setTitle(String title) {
        vSplashTitle.setText(title);
        vSplashTitle.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public Splash setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public Splash setOnHide(Function1<Splash, Unit> onHide) {
        this.onHide = onHide;
        return this;
    }

    public boolean isHided() {
        return hided;
    }

    public Splash asDialogShow() {
        Dialog d = new Dialog(activity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return showIn(d);
    }

    public Splash asSheetShow() {
        return showIn(new BottomSheetDialog(activity()));
    }

    private Splash showIn(Dialog d) {
        if (!hided) return this;
        // Detaching first removes the root from any earlier parent, because a view that already
        // has a parent cannot become another window's content.
        detach();
        dialog = d;
        d.setContentView(vRoot);
        d.setCancelable(cancelable);
        // Any dismissal reaches onHidden, including back or an outside touch when cancelable.
        d.setOnDismissListener(x -> onHidden());
        d.show();
        hided = false;
        onShow();
        return this;
    }

    /**
     * Shows the layout over the whole activity; touches do not reach the screen below.
     */
    public Splash asSplashShow() {
        if (!hided) return this;
        detach();
        Activity activity = activity();
        splashFrame = new FrameLayout(activity);
        splashFrame.setClickable(true);
        // The frame fills the content view, while the root stays centred at its wrapped size.
        splashFrame.addView(vRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(splashFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hided = false;
        onShow();
        return this;
    }

    public Popup asPopup() {
        return new Popup();
    }

    public Splash asPopupShow(View anchor) {
        asPopup().setAnchor(anchor, 0, 0).show();
        return this;
    }

    public void hide() {
        if (hided) return;
        // Dialog and popup hides reach onHidden through their dismiss listeners. A splash frame
        // has no listener, so onHidden is called directly.
        if (dialog != null) dialog.dismiss();
        else if (popup != null) popup.dismiss();
        else onHidden();
    }

    /**
     * Called when the splash becomes visible.
     */
    public void onShow() {
    }

    private void onHidden() {
        // Returning when already hidden keeps onHide from running twice for one showing.
        if (hided) return;
        hided = true;
        if (splashFrame != null) ((ViewGroup) splashFrame.getParent()).removeView(splashFrame);
        detach();
        if (onHide != null) onHide.invoke(this);
    }

    private void detach() {
        // Clears both host references, takes the frame out of use and removes the root from
        // whatever parent holds it, so the next show can attach it anew.
        dialog = null;
        popup = null;
        if (splashFrame != null) splashFrame.removeView(vRoot);
        splashFrame = null;
        if (vRoot.getParent() != null) ((ViewGroup) vRoot.getParent()).removeView(vRoot);
    }

    private static Activity activity() {
        return SupAndroid.INSTANCE.getActivity();
    }

    /**
     * The popup form of a splash: anchored to a view, shown with show().
     */
    public class Popup {

        private View anchor;
        private int x;
        private int y;
        private float offset;
        private int animationMs = -1;
        private boolean background = true;

        public Popup setAnchor(View anchor, int x, int y) {
            this.anchor = anchor;
            this.x = x;
            this.y = y;
            return this;
        }

        public Popup setOffset(float offset) {
            this.offset = offset;
            return this;
        }

        public Popup setAnimationMs(int ms) {
            this.animationMs = ms;
            return this;
        }

        public Popup removeSplashBackground() {
            background = false;
            return this;
        }

        public Splash show() {
            if (!hided) return Splash.this;
            detach();
            // The last argument makes the popup focusable, so it takes touch and key focus while
            // open.
            PopupWindow p = new PopupWindow(vRoot, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            p.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // The offset is used as the elevation when the background is kept, and shifts the
            // popup right and down by the same amount in pixels. For example, offset 8.5 gives
            // elevation 8.5 and a shift of 8 pixels.
            if (background) p.setElevation(offset);
            // Only a value of 0 changes anything here, by turning the popup animation off.
            if (animationMs == 0) p.setAnimationStyle(0);
            // A cancelable popup dismisses on a touch outside it.
            p.setOutsideTouchable(cancelable);
            p.setOnDismissListener(Splash.this::onHidden);
            popup = p;
            p.showAsDropDown(anchor, x + (int) offset, y + (int) offset);
            hided = false;
            onShow();
            return Splash.this;
        }
    }
}
