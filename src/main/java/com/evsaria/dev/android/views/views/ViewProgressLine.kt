/*
 * Stores progress as a fraction and draws a rectangle that wide from the left edge in the accent
 * colour.
 */
package com.evsaria.dev.android.views.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.evsaria.dev.android.androiddevsup.R

/**
 * A horizontal line filled in proportion to progress / max.
 */
class ViewProgressLine @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint().apply { color = ContextCompat.getColor(context, R.color.support_views_accent) }
    private var fraction = 0f

    fun setProgress(progress: Number, max: Number) {
        // Progress 30 of 120 gives 0.25, a quarter of the width; a max of zero or less gives an
        // empty line, and progress past max is held to full.
        fraction = if (max.toFloat() <= 0f) 0f else (progress.toFloat() / max.toFloat()).coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width * fraction, height.toFloat(), paint)
    }
}
