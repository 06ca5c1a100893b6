/*
 * Draws a pill-shaped frame behind and around its child views: a filled black body, a white
 * outline, and a highlighted top or bottom half. onLayout rebuilds three paths from the current
 * size, and onDraw and drawChild only read them, so shape changes appear only after a layout pass.
 * The layout is portrait when the view is narrower than tall, with semicircles at the top and
 * bottom ends; otherwise the semicircles sit at the left and right ends. The four setters store
 * flags and invalidate, and onDraw turns those flags into red (active) or focus-coloured halves.
 */
package ru.brinetia.intercom.ui._root.player.video_control_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evsaria.dev.android.tools.ToolsResources;
import com.evsaria.dev.android.tools.ToolsView;

import ru.brinetia.intercom.R;
import ru.brinetia.intercom.ui.archive.views.LayoutLinearScreenOrientation;

public class LayoutArc extends LayoutLinearScreenOrientation {

    /**
     * Outline stroke width in pixels; outline coordinates are inset by size / 2 so a stroke
     * centred on the path stays inside the view.
     */
    private final int size              = (int) ToolsView.INSTANCE.dpToPx(2);
    private final Path path             = new Path();
    private final Path pathActiveTop    = new Path();
    private final Path pathActiveBottom = new Path();
    private final Paint paint           = new Paint();

    private final int colorStyleRed     = ToolsResources.INSTANCE.getColor(R.color.style_red);
    private final int colorFocus        = ToolsResources.INSTANCE.getColor(R.color.focus);

    private boolean activeTop;
    private boolean activeBottom;

    private boolean focusTop;
    private boolean focusBottom;

    public LayoutArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // One Paint is shared with drawChild, which leaves it in STROKE mode with a wide stroke,
        // so each pass must set style, width and colour first.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setColor(Color.BLACK);

        canvas.drawPath(path, paint);
        // Fills the straight middle of the pill along the long axis, stretched by size at both
        // ends to meet the arcs; for width 40, height 120 and size 2 the rect spans x 1..39 and y
        // 28..92.
        if (getWidth() < getHeight())
            canvas.drawRect(size / 2, getHeight() / 4 - size, getWidth() - size / 2, getHeight() - getHeight() / 4 + size, paint);
        else
            canvas.drawRect(getWidth() / 4 - size, size / 2, getWidth() - getWidth() / 4 + 1, getHeight() - size / 2, paint);

        // Active outranks focus, so a half that is both active and focused draws red.
        if (activeTop) {
            paint.setColor(colorStyleRed);
            canvas.drawPath(pathActiveTop, paint);
        } else if (focusTop) {
            paint.setColor(colorFocus);
            canvas.drawPath(pathActiveTop, paint);
        }
        if (activeBottom) {
            paint.setColor(colorStyleRed);
            canvas.drawPath(pathActiveBottom, paint);
        } else if (focusBottom) {
            paint.setColor(colorFocus);
            canvas.drawPath(pathActiveBottom, paint);
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Runs once per child, after that child draws, so the outline sits on top of child
        // content; when disabled it is white at 0x40 alpha.
        boolean b = super.drawChild(canvas, child, drawingTime);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size);
        paint.setColor(isEnabled() ? Color.WHITE : 0x40ffffff);
        canvas.drawPath(path, paint);

        return b;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // onLayout can run many times, and without these resets every pass would append more arcs
        // to the old ones.
        path.reset();
        pathActiveTop.reset();
        pathActiveBottom.reset();

        int top = size / 2;
        int bottom = getHeight() - size / 2;
        int right = getWidth() - size / 2;
        int left = size / 2;

        if (getWidth() < getHeight()) {
            int diameter = getWidth() - size;

            // Android measures arc angles clockwise from 3 o'clock, so 180..360 is the upper
            // semicircle; with width 40 and height 120 the rect then fills y 20..60, down to the
            // centre line.
            pathActiveTop.addArc(new RectF(0, 0, getWidth(), getWidth()), 180, 180);
            pathActiveTop.addRect(0, getWidth() / 2, getWidth(), getHeight() / 2, Path.Direction.CW);

            pathActiveBottom.addArc(new RectF(0, getHeight() - getWidth(), getWidth(), getHeight()), 0, 180);
            pathActiveBottom.addRect(0, getHeight() / 2, getWidth(), getHeight() - getWidth() / 2, Path.Direction.CW);

            // Outline arcs use the inset bounds so the stroke is not clipped at the view edge.
            path.addArc(new RectF(left, top, right, diameter), 180, 180);
            path.addArc(new RectF(left, getHeight() - diameter, right, bottom), 0, 180);
            // Zero-width rects add straight segments, so the stroke draws the two long sides; the
            // last one is the divider across the middle that splits the two halves.
            path.addRect(left, diameter / 2, left, getHeight() - diameter / 2, Path.Direction.CCW);
            path.addRect(right, diameter / 2, right, getHeight() - diameter / 2, Path.Direction.CCW);
            path.addRect(right, getHeight() / 2, left, getHeight() / 2, Path.Direction.CCW);
        } else {
            int diameter = getHeight() - size;
            // Arc angles 90..270 give the left semicircle, and 270..450 on the right end gives the
            // right one.
            pathActiveTop.addArc(new RectF(0, 0, getHeight(), getHeight()), 90, 180);
            pathActiveTop.addRect(getHeight() / 2, 0, getWidth() / 2, getHeight(), Path.Direction.CW);

            pathActiveBottom.addArc(new RectF(getWidth() - getHeight(), 0, getWidth(), getHeight()), 270, 180);
            pathActiveBottom.addRect(getWidth() / 2, 0, getWidth() - getHeight() / 2, getHeight(), Path.Direction.CW);

            path.addArc(new RectF(left, top, diameter, bottom), 90, 180);
            path.addArc(new RectF(right - diameter, top, right, bottom), 270, 180);
            path.addRect(diameter / 2, top, getWidth() - diameter / 2, top, Path.Direction.CCW);
            path.addRect(diameter / 2, bottom, getWidth() - diameter / 2, bottom, Path.Direction.CCW);
            path.addRect(getWidth() / 2, top, getWidth() / 2, bottom, Path.Direction.CCW);
        }
    }

    /**
     * The setters only invalidate and never rebuild paths, since a flag change needs only a
     * redraw.
     */
    public void setActiveTop(boolean active) {
        this.activeTop = active;
        invalidate();
    }

    public void setActiveBottom(boolean active) {
        this.activeBottom = active;
        invalidate();
    }

    public void setFocusTop(boolean focus) {
        this.focusTop = focus;
        invalidate();
    }

    public void setFocusBottom(boolean focus) {
        this.focusBottom = focus;
        invalidate();
    }
}
