/*
 * Clips the image to its outline: an oval filling the view's bounds, or the full rectangle while
 * the shared flag is on.
 */
package com.evsaria.dev.android.views.views

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image cut to a circle, or left square while SQUARE_GLOBAL_MODE is set.
 */
class ViewCircleImage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    companion object {
        /**
         * Read each time an outline is computed, not stored per view.
         */
        var SQUARE_GLOBAL_MODE = false
    }

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                if (SQUARE_GLOBAL_MODE) outline.setRect(0, 0, view.width, view.height)
                else outline.setOval(0, 0, view.width, view.height)
            }
        }
        clipToOutline = true
    }
}
