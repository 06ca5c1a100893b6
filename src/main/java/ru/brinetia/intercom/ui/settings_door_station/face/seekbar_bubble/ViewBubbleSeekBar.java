/*
 * Draws a seek bar whose settings live in the BubbleConfigBuilder it owns. Callers change them
 * through getConfigBuilder(), then build() calls onConfigChanged to re-clamp progress and request
 * a new layout. Drags go through seekTo, which sets whole-number progress and tells the single
 * listener of each change; release calls follow when the finger lifts. ColorSplit values pick the
 * colours of the track pieces, section texts, thumb and bubble.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.seekbar_bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with section marks and texts, track colours that change along the range and a bubble
 * over the thumb showing the value while it is dragged. Progress moves in whole steps. The bubble
 * is drawn inside this view, above the track.
 */
public class ViewBubbleSeekBar extends View {

    /**
     * onProgressChanged fires only when a drag changes the value. The other two fire once each on
     * release or cancel, in declared order. setProgress calls none of them.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(ViewBubbleSeekBar bar, int progress, float progressFloat);

        void getProgressOnActionUp(ViewBubbleSeekBar bar, int progress, float progressFloat);

        void getProgressOnFinally(ViewBubbleSeekBar bar, int progress, float progressFloat);
    }

    private final BubbleConfigBuilder config = new BubbleConfigBuilder(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private OnProgressChangedListener listener;
    /**
     * Kept inside [min, max] by setProgress. seekTo also rounds it to a whole number.
     */
    private float progress;
    /**
     * True from an accepted down to the up or cancel. While true, the thumb is larger and the
     * bubble is drawn.
     */
    private boolean dragging;

    public ViewBubbleSeekBar(Context context) {
        this(context, null);
    }

    public ViewBubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewBubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        // Centred alignment lets each drawText call pass the text's middle x.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public BubbleConfigBuilder getConfigBuilder() {
        return config;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(float progress) {
        // Clamps without rounding, so a value set here may stay fractional. With min 0 and max
        // 100, 130 becomes 100.
        this.progress = Math.max(config.min, Math.min(config.max, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public float getMax() {
        return config.max;
    }

    /**
     * The bubble is drawn inside this view and moves with it, so after a scroll or a layout it
     * only has to be redrawn.
     */
    public void correctOffsetWhenContainerOnScrolling() {
        invalidate();
    }

    public void locatePositionOnScreen() {
        invalidate();
    }

    void onConfigChanged() {
        // Re-clamps the current progress to a range that may have changed. It then remeasures,
        // since the text row may have been switched on.
        setProgress(progress);
        requestLayout();
    }

    //
    //  Size and drawing
    //

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private float textSize() {
        // The text size is in sp, so it also follows the user's font scale.
        return config.sectionTextSize * getResources().getDisplayMetrics().scaledDensity;
    }

    private float thumbRadius() {
        return dp(dragging ? 10 : 7);
    }

    private float bubbleHeight() {
        return dp(30);
    }

    private float trackY() {
        // The track sits 12 dp below the bubble band.
        return getPaddingTop() + bubbleHeight() + dp(12);
    }

    private float left() {
        // Insets of 16 dp on each side leave room for the thumb at both ends.
        return getPaddingLeft() + dp(16);
    }

    private float right() {
        return getWidth() - getPaddingRight() - dp(16);
    }

    private float xOf(float value) {
        float range = config.max - config.min;
        // Linear map from value to x. With min 0, max 100, left 40 and right 340, value 25 lands
        // at 40 + 0.25 * 300 = 115. A zero or negative range puts every value at the left end.
        return left() + (range <= 0 ? 0 : (value - config.min) / range * (right() - left()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is the padding plus the 30 dp bubble band and 24 dp for track and thumb.
        // Section texts add one text line and 6 dp. The width asks for 200 dp unless the spec
        // decides.
        float h = getPaddingTop() + bubbleHeight() + dp(24) + getPaddingBottom();
        if (config.showSectionText) h += textSize() + dp(6);
        setMeasuredDimension(resolveSize((int) dp(200), widthMeasureSpec), resolveSize((int) h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = trackY();
        paint.setStyle(Paint.Style.FILL);

        drawSplitLine(canvas, config.trackColors, config.min, config.max, dp(config.trackSize), y);
        // The progress track is drawn from min to progress, over the full track.
        drawSplitLine(canvas, config.secondTrackColors, config.min, progress, dp(config.secondTrackSize), y);

        // At least one section, so a count of 0 still gives the two end marks without dividing by
        // zero.
        int sections = Math.max(1, config.sectionCount);
        for (int i = 0; i <= sections; i++) {
            // With min 0, max 100 and 4 sections, marks fall at 0, 25, 50, 75 and 100.
            float value = config.min + (config.max - config.min) * i / sections;
            float x = xOf(value);
            if (config.showSectionMark) {
                paint.setColor(config.sectionColor);
                canvas.drawCircle(x, y, dp(config.sectionSize), paint);
            }
            boolean end = i == 0 || i == sections;
            if (config.showSectionText && (config.sectionTextPosition != 0 || end)) {
                paint.setTextSize(textSize());
                paint.setColor(config.sectionTextColors.colorAt(value));
                canvas.drawText(text(value), x, y + dp(14) + textSize(), paint);
            }
        }

        float x = xOf(progress);
        // Thumb and bubble take the progress track's colour at the current value.
        int color = config.secondTrackColors.colorAt(progress);
        paint.setColor(color);
        canvas.drawCircle(x, y, thumbRadius(), paint);

        if (dragging) {
            float w = dp(40);
            float top = getPaddingTop();
            // A 40 dp wide bubble, centred on the thumb, in the band above the track.
            rect.set(x - w / 2, top, x + w / 2, top + bubbleHeight());
            canvas.drawRoundRect(rect, dp(8), dp(8), paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize() + dp(2));
            // A third of the text size below the centre puts the baseline so the digits sit about
            // in the middle of the bubble.
            canvas.drawText(text(progress), x, rect.centerY() + paint.getTextSize() / 3, paint);
        }
    }

    private void drawSplitLine(Canvas canvas, BubbleConfigBuilder.ColorSplit colors, float from, float to, float size, float y) {
        // An empty span, such as progress at min, draws nothing.
        if (to <= from) return;
        paint.setStrokeWidth(size);
        float[] stops = colors.stops(from, to);
        for (int i = 0; i < stops.length - 1; i++) {
            // Pieces clamped onto the same point have zero length and are skipped. Example: range
            // 0–100 with splits at 30 and 60 gives stops 0, 30, 60, 100 and three pieces. A split
            // beyond the range collapses onto the end.
            if (stops[i + 1] <= stops[i]) continue;
            paint.setColor(colors.colorAt(stops[i]));
            canvas.drawLine(xOf(stops[i]), y, xOf(stops[i + 1]), y, paint);
        }
    }

    private static String text(float value) {
        // Math.round gives the nearest whole number, so 12.5 shows as 13.
        return String.valueOf(Math.round(value));
    }

    //
    //  Touch
    //

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Without touch-to-seek only a touch on the thumb starts a drag.
                if (!config.touchToSeek && Math.abs(event.getX() - xOf(progress)) > dp(24)) return false;
                // Stops a scrolling parent from taking the gesture once a drag has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) seekTo(event.getX());
                // Moves outside a drag are not consumed.
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                invalidate();
                if (listener != null) {
                    // Both release calls get the same value, as its int part and as the float.
                    listener.getProgressOnActionUp(this, (int) progress, progress);
                    listener.getProgressOnFinally(this, (int) progress, progress);
                }
                return true;
        }
        return false;
    }

    private void seekTo(float x) {
        // Fraction of the track under the touch, clamped to 0..1 below, so a touch past the right
        // end gives max.
        float p = (x - left()) / (right() - left());
        // With min 0, max 10 and p 0.46, the value is round(4.6) = 5.
        float value = Math.round(config.min + Math.max(0, Math.min(1, p)) * (config.max - config.min));
        // Compared before setProgress, so moving within one step does not repeat the callback.
        boolean changed = value != progress;
        setProgress(value);
        if (changed && listener != null) listener.onProgressChanged(this, (int) progress, progress);
    }
}
