/*
 * A settings row that wraps a bubble seek bar between two optional side icons and lets D-pad
 * left/right keys move it. The constructor inflates the row layout, looks up its child views and
 * registers both the key listener and the progress listener. Setters return the row so calls can
 * be chained. setScrollUpdater has to be called with any scrolling container so the bubble follows
 * the bar as it scrolls. Subclasses configure the bar through getConfigBuilder and can override
 * the empty progress callbacks.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.seekbar_bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.evsaria.dev.android.views.settings.Settings;

import ru.brinetia.intercom.R;

public class SettingsSeekBubble extends Settings implements ViewBubbleSeekBar.OnProgressChangedListener {

    private int dpadStep = 1;
    /**
     * Field initializers run after the super constructor, so by this point getView() already holds
     * the inflated view_seek_bubble layout and these lookups can succeed.
     */
    public final ViewBubbleSeekBar vSeekBar = (ViewBubbleSeekBar) getView().findViewById(R.id.vSeekBar);
    public final ImageView vIconLeft = (ImageView) getView().findViewById(R.id.vIconLeft);
    public final ImageView vIconRight = (ImageView) getView().findViewById(R.id.vIconRight);

    public SettingsSeekBubble(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.view_seek_bubble);

        setDpadListener(this);

        vSeekBar.setOnProgressChangedListener(this);
        // Both icons start hidden; each setLeftIcon or setRightIcon overload makes its icon
        // visible again.
        vIconRight.setVisibility(GONE);
        vIconLeft.setVisibility(GONE);
    }

    public BubbleConfigBuilder getConfigBuilder() {
        return vSeekBar.getConfigBuilder();
    }

    public SettingsSeekBubble setProgress(float progress) {
        vSeekBar.setProgress(progress);
        return this;
    }

    public float getProgress() {
        return vSeekBar.getProgress();
    }

    public SettingsSeekBubble setRightIcon(int icon) {
        vIconRight.setImageResource(icon);
        vIconRight.setVisibility(VISIBLE);
        return this;
    }

    public SettingsSeekBubble setRightIcon(Bitmap icon) {
        vIconRight.setImageBitmap(icon);
        vIconRight.setVisibility(VISIBLE);
        return this;
    }

    public SettingsSeekBubble setLeftIcon(int icon) {
        vIconLeft.setImageResource(icon);
        vIconLeft.setVisibility(VISIBLE);
        return this;
    }

    public SettingsSeekBubble setLeftIcon(Bitmap icon) {
        vIconLeft.setImageBitmap(icon);
        vIconLeft.setVisibility(VISIBLE);
        return this;
    }

    public SettingsSeekBubble setScrollUpdater(View view){
        // Registers on the container's tree observer, so every scroll of that container
        // re-positions the bubble.
        view.getViewTreeObserver().addOnScrollChangedListener(vSeekBar::correctOffsetWhenContainerOnScrolling);
        return this;
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        // Passes the state on to the bar so that a disabled row also stops its seek input.
        vSeekBar.setEnabled(enable);
    }

    public void setDpadStep(int dpadStep){
        this.dpadStep = dpadStep;
    }

    // D-pad left/right moves the seek bar by dpadStep, clamped to [0, max]
    private static void setDpadListener(SettingsSeekBubble item) {
        item.vSeekBar.setOnKeyListener((v, keyCode, event) -> {
            ViewBubbleSeekBar vSeek = item.vSeekBar;
            int step = item.dpadStep;
            // Key-up events and all other keys return false so that other handlers still receive
            // them.
            if (event.getAction() != KeyEvent.ACTION_DOWN || (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT))
                return false;
            float progress = vSeek.getProgress();
            float result;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                result = progress - step;
                result = result < 0 ? 0 : result;
            } else {
                result = progress + step;
                // For example, with progress 98, step 5 and max 100, the sum 103 is clamped to
                // 100.
                result = result > vSeek.getMax() ? vSeek.getMax() : result;
            }
            vSeek.setProgress(result);
            // Calls this row's own callback directly, so a subclass override sees D-pad changes
            // with the truncated int and the exact float value.
            item.onProgressChanged(vSeek, (int) result, result);
            return true;
        });
    }

    /**
     * No-op hooks; subclasses override them to react to seek changes.
     */
    @Override
    public void onProgressChanged(ViewBubbleSeekBar viewBubbleSeekBar, int i, float v) {

    }

    @Override
    public void getProgressOnActionUp(ViewBubbleSeekBar viewBubbleSeekBar, int i, float v) {

    }

    @Override
    public void getProgressOnFinally(ViewBubbleSeekBar viewBubbleSeekBar, int i, float v) {

    }
}
