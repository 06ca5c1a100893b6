/*
 * Tracks whether the view is meant to be shown and moves it between translation 0 with full alpha
 * and its own height down with zero alpha, over 200 ms or at once. Each change tells the listener
 * first. A single Runnable drives auto-hide, and it is removed before each reschedule and on hide,
 * so at most one timer is pending.
 */
package com.evsaria.dev.android.views.support.animation

import android.view.View

/**
 * Hides a view by sliding it down out of sight and shows it again; with an auto-hide time set,
 * a shown view hides after that many milliseconds.
 */
class AnimationViewHideVertical(private val view: View) {

    private var visible = true
    private var autoHideMs = 0L
    private var onVisibleStartChange: ((Boolean) -> Unit)? = null
    private val autoHide = Runnable { hide() }

    fun setOnVisibleStartChange(onVisibleStartChange: ((Boolean) -> Unit)?) {
        this.onVisibleStartChange = onVisibleStartChange
    }

    fun setAutoHide(ms: Long) {
        autoHideMs = ms
        updateAutoHide()
    }

    fun updateAutoHide() {
        view.removeCallbacks(autoHide)
        if (visible && autoHideMs > 0) view.postDelayed(autoHide, autoHideMs)
    }

    fun switchShow() {
        if (visible) hide() else show()
    }

    fun show() {
        change(true, true)
        updateAutoHide()
    }

    @JvmOverloads
    fun hide(animated: Boolean = true) {
        view.removeCallbacks(autoHide)
        change(false, animated)
    }

    private fun change(visible: Boolean, animated: Boolean) {
        this.visible = visible
        onVisibleStartChange?.invoke(visible)
        // A view 120 px tall moves to translationY 120 when hidden, just past its bottom edge.
        val y = if (visible) 0f else view.height.toFloat()
        val alpha = if (visible) 1f else 0f
        view.animate().cancel()
        if (animated) view.animate().translationY(y).alpha(alpha).setDuration(200).start()
        else {
            view.translationY = y
            view.alpha = alpha
        }
    }
}
