/*
 * After the base onDraw, passes the canvas to the callback, which by default draws nothing;
 * setting a new callback does not itself redraw.
 */
package com.evsaria.dev.android.views.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * A view whose drawing is done by the onDraw callback.
 */
class ViewDraw @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var onDraw: (Canvas) -> Unit = {}

    fun setOnDraw(onDraw: (Canvas) -> Unit) {
        this.onDraw = onDraw
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        onDraw.invoke(canvas)
    }
}
