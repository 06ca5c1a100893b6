/*
 * Temporarily zeroes a collapsing toolbar's scrim animation duration, then passes the saved
 * duration to ToolsThreads.main so it is put back later; any exception goes to err.
 */
package com.evsaria.dev.android.magic_box

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.tools.ToolsThreads

object WorkaroundCollapsingToolbarSkrim {

    fun suppressSkrim(bar: CollapsingToolbarLayout?) {
        if (bar == null) return
        try {
            // If this lookup throws, the catch runs before the duration is changed, so the toolbar
            // keeps its setting.
            val mScrimAnimatorField = CollapsingToolbarLayout::class.java.getDeclaredField("mScrimAnimator")
            mScrimAnimatorField.isAccessible = true
            val scrymAnimationDuration = bar.scrimAnimationDuration
            bar.scrimAnimationDuration = 0L//Минимизируем длительность
            // Возвращаем исходную длительность после её истечения
            ToolsThreads.main(scrymAnimationDuration) {
                bar.scrimAnimationDuration = scrymAnimationDuration
            }
        } catch (e: Exception) {
            err(e)
        }

    }

}
