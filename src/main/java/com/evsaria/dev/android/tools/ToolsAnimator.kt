package com.evsaria.dev.android.tools

import android.animation.ValueAnimator
import android.widget.ImageView

object ToolsAnimator {

    /**
     * Starts an endless animation of the image's colour filter from c1 to c2 and back.
     */
    fun flickerFilter(v: ImageView, c1: Int, c2: Int, duration: Int): ValueAnimator {
        val a = ValueAnimator.ofArgb(c1, c2)
        a.duration = duration.toLong()
        // With REVERSE this runs c1 to c2 to c1 without end; the caller must cancel the returned
        // animator to stop it.
        a.repeatCount = ValueAnimator.INFINITE
        a.repeatMode = ValueAnimator.REVERSE
        a.addUpdateListener { v.setColorFilter(it.animatedValue as Int) }
        a.start()
        return a
    }

}
