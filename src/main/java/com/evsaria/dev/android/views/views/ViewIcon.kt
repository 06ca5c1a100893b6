/*
 * Keeps a selected flag and sets a background on each change: a translucent white oval when
 * selected, none otherwise. Each touch event is passed to onTouched, true on press and false on
 * release or cancel, and is then handled by the base image view as usual.
 */
package com.evsaria.dev.android.views.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * An icon that can be shown selected (on a light circle) and reports presses through onTouched.
 */
class ViewIcon @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private var iconSelected = false
    private var onTouched: ((Boolean) -> Unit)? = null

    fun setIconSelected(selected: Boolean) {
        iconSelected = selected
        background = if (selected) GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Alpha 80 of 255 gives about 31% white over what lies behind.
            setColor(Color.argb(80, 255, 255, 255))
        } else null
    }

    fun isIconSelected() = iconSelected

    fun setOnTouched(onTouched: (Boolean) -> Unit) {
        this.onTouched = onTouched
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> onTouched?.invoke(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouched?.invoke(false)
        }
        return super.onTouchEvent(event)
    }
}
