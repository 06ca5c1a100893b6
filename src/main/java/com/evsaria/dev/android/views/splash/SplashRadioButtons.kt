/*
 * Builds a radio-button choice at runtime: each add() creates a button inside the group and
 * remembers it, so checked() and onChange() need an add() before them and act on that button only.
 * setOnEnter() labels the enter button, whose click only hides the splash.
 */
package com.evsaria.dev.android.views.splash

import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import com.evsaria.dev.android.androiddevsup.R

/**
 * A group of radio buttons; checked() and onChange() apply to the last added button.
 */
class SplashRadioButtons : Splash(R.layout.splash_radio_buttons) {

    private val vGroup: RadioGroup = findViewById(R.id.vGroup)
    private val vEnter: Button = findViewById(R.id.vEnter)
    private var last: RadioButton? = null

    override fun setTitle(title: Int): SplashRadioButtons = super.setTitle(title) as SplashRadioButtons

    fun add(text: Int): SplashRadioButtons {
        val button = RadioButton(view.context)
        // The group checks a button by id, so each one gets a unique generated id.
        button.id = android.view.View.generateViewId()
        button.setText(text)
        vGroup.addView(button)
        last = button
        return this
    }

    fun checked(checked: Boolean): SplashRadioButtons {
        if (checked) vGroup.check(last!!.id)
        return this
    }

    fun onChange(onChange: (RadioButton, Boolean) -> Unit): SplashRadioButtons {
        last!!.setOnCheckedChangeListener { button, isChecked -> onChange.invoke(button as RadioButton, isChecked) }
        return this
    }

    fun setOnEnter(text: Int): SplashRadioButtons {
        vEnter.setText(text)
        vEnter.setOnClickListener { hide() }
        return this
    }
}
