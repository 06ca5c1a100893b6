/*
 * Clips the layout and its children to a rounded rectangle over its bounds, reading the shared
 * radius each time an outline is computed, so all instances use one radius.
 */
package com.evsaria.dev.android.views.views.layouts

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * A FrameLayout with its corners (background included) rounded by GLOBAL_CORNED_SIZE pixels.
 */
class LayoutCorned @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    companion object {
        var GLOBAL_CORNED_SIZE = 0f
    }

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, GLOBAL_CORNED_SIZE)
            }
        }
        clipToOutline = true
    }
}
