/*
 * Lets the user pick a whole number on a seek bar. A listener set at construction rewrites the
 * current-value text through the mask on every progress change, and setCurrentTextMask() and
 * setProgress() refresh that text themselves as well. The end texts are plain strings set apart
 * from the bar. Pressing enter hides the splash first, then passes the bar's progress to the
 * callback.
 */
package com.evsaria.dev.android.views.splash

import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.evsaria.dev.android.androiddevsup.R

/**
 * A seek bar with texts for its ends and for the current value; enter passes the progress.
 */
class SplashSeekDiscrete : Splash(R.layout.splash_seek_discrete) {

    private val vSeekBar: SeekBar = findViewById(R.id.vSeekBar)
    private val vMin: TextView = findViewById(R.id.vMin)
    private val vMax: TextView = findViewById(R.id.vMax)
    private val vCurrent: TextView = findViewById(R.id.vCurrent)
    private val vEnter: Button = findViewById(R.id.vEnter)
    /**
     * Turns the progress into the shown text; by default the plain number, so progress 7 shows
     * "7".
     */
    private var currentTextMask: (Int) -> String = { it.toString() }

    init {
        vSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = updateCurrent()
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    override fun setTitle(title: Int): SplashSeekDiscrete = super.setTitle(title) as SplashSeekDiscrete

    fun setMax(max: Int): SplashSeekDiscrete {
        vSeekBar.max = max
        return this
    }

    fun setMinMask(text: String): SplashSeekDiscrete {
        vMin.text = text
        return this
    }

    fun setMaxMask(text: String): SplashSeekDiscrete {
        vMax.text = text
        return this
    }

    fun setCurrentTextMask(mask: (Int) -> String): SplashSeekDiscrete {
        currentTextMask = mask
        // Applies the new mask at once; otherwise the text would keep the old format until the
        // progress next moves.
        updateCurrent()
        return this
    }

    fun setProgress(progress: Int): SplashSeekDiscrete {
        vSeekBar.progress = progress
        updateCurrent()
        return this
    }

    fun setOnEnter(text: Int, onEnter: (SplashSeekDiscrete, Int) -> Unit): SplashSeekDiscrete {
        vEnter.setText(text)
        vEnter.setOnClickListener {
            hide()
            onEnter.invoke(this, vSeekBar.progress)
        }
        return this
    }

    private fun updateCurrent() {
        vCurrent.text = currentTextMask.invoke(vSeekBar.progress)
    }
}
