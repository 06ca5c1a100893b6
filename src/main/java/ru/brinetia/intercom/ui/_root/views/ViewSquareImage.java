/*
 * Keeps the image view square by letting the normal image measurement run and then forcing the
 * measured height to equal the measured width, so the height follows the width the parent allows.
 */
package ru.brinetia.intercom.ui._root.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ViewSquareImage extends AppCompatImageView {

    public ViewSquareImage(Context context) {
        this(context, null);
    }

    public ViewSquareImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewSquareImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The measured height is dropped and the width is used for both sides.
        setMeasuredDimension(width, width);
    }
}
