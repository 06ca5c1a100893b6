/*
 * Shows a progress layout whose text, found once at construction, takes a string resource and a
 * size through chained setters that each return the same splash.
 */
package com.evsaria.dev.android.views.splash

import android.widget.TextView
import com.evsaria.dev.android.androiddevsup.R

/**
 * A progress circle with a text beside it.
 */
class SplashProgressWithTitle : Splash(R.layout.splash_progress_with_title) {

    private val vText: TextView = findViewById(R.id.vText)

    override fun setTitle(title: Int): SplashProgressWithTitle {
        vText.setText(title)
        return this
    }

    fun setTitleSize(size: Float): SplashProgressWithTitle {
        vText.textSize = size
        return this
    }
}
