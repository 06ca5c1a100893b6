/*
 * A LinearLayout that picks its orientation on each measure from the screen's current orientation.
 * One orientation comes from a layout attribute and is used in portrait, and the other one is used
 * in landscape.
 */
package ru.brinetia.intercom.ui.archive.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evsaria.dev.android.tools.ToolsAndroid;

import ru.brinetia.intercom.R;

public class LayoutLinearScreenOrientation extends LinearLayout {

    private int orientation = 0;
    private int orientation2 = 1;

    public LayoutLinearScreenOrientation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // Reads the first attribute of the styleable, which defaults to 0 (horizontal). The
        // TypedArray is recycled as soon as the value is read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LayoutLinearScreenOrientation, 0, 0);
        orientation = a.getInt(0, orientation);
        a.recycle();
        // Holds the opposite of the attribute value: 0 becomes 1, and any other value becomes 0.
        orientation2 = orientation == 0 ? 1 : 0;
    }

    public LayoutLinearScreenOrientation(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // This is chosen before super.onMeasure so that the children are measured along the new
        // axis.
        int orientation = ToolsAndroid.INSTANCE.isScreenPortrait() ? this.orientation : orientation2;
        setOrientation(orientation);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

}
