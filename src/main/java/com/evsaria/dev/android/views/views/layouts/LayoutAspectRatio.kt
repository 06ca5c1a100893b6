/*
 * Changes only measuring: children are measured in an exact box derived from the given width and,
 * when bounded, the height.
 */
package com.evsaria.dev.android.views.views.layouts

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout that keeps the ratio w:h within the space it is given; 0:0 means no ratio.
 */
open class LayoutAspectRatio @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var ratioW = 0
    private var ratioH = 0

    fun setRatio(w: Int, h: Int) {
        ratioW = w
        ratioH = h
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (ratioW <= 0 || ratioH <= 0) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var w = MeasureSpec.getSize(widthMeasureSpec)
        // From the width: 300 px at 16:9 gives 168; if a bounded height of 150 is smaller, the
        // height wins and the width becomes 150 * 16 / 9 = 266.
        var h = w * ratioH / ratioW
        val maxH = MeasureSpec.getSize(heightMeasureSpec)
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && h > maxH) {
            h = maxH
            w = h * ratioW / ratioH
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }
}
