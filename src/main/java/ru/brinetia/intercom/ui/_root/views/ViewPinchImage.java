package ru.brinetia.intercom.ui._root.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that shows its picture fitted and centred, zooms it with two fingers (up to MAX_ZOOM)
 * and pans it with one finger while zoomed. While zoomed it keeps the touches from the parent, so a
 * pager around it does not turn the page.
 */
public class ViewPinchImage extends AppCompatImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX, lastY;

    public ViewPinchImage(Context context) {
        this(context, null);
    }

    public ViewPinchImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPinchImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // MATRIX, so the drawing follows setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so zoom stays within 1..MAX_ZOOM: at zoom 4 a factor of 2
                // becomes 1.25.
                float factor = Math.max(1f / zoom, Math.min(MAX_ZOOM / zoom, detector.getScaleFactor()));
                zoom *= factor;
                // Scales around the fingers' focus, so that point stays under them.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    /**
     * Back to the fitted, centred picture.
     */
    public void reset() {
        zoom = 1f;
        matrix.reset();
        Drawable d = getDrawable();
        // Without a view size or an intrinsic size there is nothing to fit, and the identity
        // matrix is shown.
        if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.setRectToRect(rect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called from the superclass constructor too, before the matrix exists.
        if (matrix != null) reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size refits the picture and drops the zoom.
        reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Panning follows the last pointer.
        int i = event.getPointerCount() - 1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_UP:
                // When that pointer lifts, the one before it takes over, so the picture does not
                // jump.
                if (event.getActionIndex() == i) i--;
                // fall through
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The anchor is reset on every pointer change, so the next move starts from this
                // finger.
                lastX = event.getX(i);
                lastY = event.getY(i);
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning at fit size or while a pinch is in progress.
                if (zoom > 1f && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX(i) - lastX, event.getY(i) - lastY);
                    apply();
                }
                // Updated even without panning, so a later pan starts from the current position.
                lastX = event.getX(i);
                lastY = event.getY(i);
                break;
        }
        // Two fingers also block the parent, so a pinch that starts at zoom 1 is not taken as a
        // swipe.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
        // Always consumes the event, so the scale detector sees the whole gesture.
        return true;
    }

    /**
     * Keeps the picture centred where it is smaller than the view and its edges outside the view
     * where it is larger, then shows it.
     */
    private void apply() {
        Drawable d = getDrawable();
        if (d != null) {
            // The picture's bounds under the current matrix.
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
            matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        // Smaller than the view: centred. A width of 200 in 300 with left at 0 shifts by 50.
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        // Larger than the view: a gap at the start is closed.
        if (start > 0) return -start;
        // A gap at the end is closed.
        if (end < size) return size - end;
        return 0;
    }
}
