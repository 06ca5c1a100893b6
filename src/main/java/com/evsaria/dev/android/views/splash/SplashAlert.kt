/*
 * An alert splash with message text, an optional check box and up to three buttons configured
 * through setters. Each button callback first hides the alert and then runs. The title, cancelable
 * and onHide setters are overridden only to return SplashAlert, so call chains stay typed.
 */
package com.evsaria.dev.android.views.splash

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.evsaria.dev.android.androiddevsup.R

/**
 * A message with up to three buttons (cancel, info, enter). A button hides the alert, then runs
 * its callback.
 */
class SplashAlert : Splash(R.layout.splash_alert) {

    private val vText: TextView = findViewById(R.id.vText)
    private val vCheckBox: CheckBox = findViewById(R.id.vCheckBox)
    private val vCancel: Button = findViewById(R.id.vCancel)
    private val vInfo: Button = findViewById(R.id.vInfo)
    private val vEnter: Button = findViewById(R.id.vEnter)

    /**
     * Set before hide is called, so an onHide callback can tell an enter click from other ways of
     * closing. Nothing resets it.
     */
    var isEnterClicked = false
        private set

    /**
     * These casts hold because the base setters return this.
     */
    override fun setTitle(title: Int): SplashAlert = super.setTitle(title) as SplashAlert

    override fun setTitle(title: String?): SplashAlert = super.setTitle(title) as SplashAlert

    override fun setCancelable(cancelable: Boolean): SplashAlert = super.setCancelable(cancelable) as SplashAlert

    override fun setOnHide(onHide: ((Splash) -> Unit)?): SplashAlert = super.setOnHide(onHide) as SplashAlert

    fun setText(text: Int) = setText(view.context.getString(text))

    fun setText(text: String?): SplashAlert {
        vText.text = text
        return this
    }

    /**
     * Shows a check box with the given text under the message.
     */
    fun setCheckbox(text: Int): SplashAlert {
        vCheckBox.setText(text)
        vCheckBox.visibility = View.VISIBLE
        return this
    }

    fun getCheckboxCondition() = vCheckBox.isChecked

    /**
     * The resource overloads resolve the string through the layout's context and delegate to the
     * String versions. setOnInfo takes only a resource id.
     */
    fun setOnEnter(text: Int, onEnter: (SplashAlert) -> Unit = {}) = setOnEnter(view.context.getString(text), onEnter)

    fun setOnEnter(text: String?, onEnter: (SplashAlert) -> Unit = {}): SplashAlert {
        button(vEnter, text) {
            isEnterClicked = true
            hide()
            onEnter.invoke(this)
        }
        return this
    }

    fun setOnCancel(text: Int, onCancel: (SplashAlert) -> Unit = {}) = setOnCancel(view.context.getString(text), onCancel)

    fun setOnCancel(text: String?, onCancel: (SplashAlert) -> Unit = {}): SplashAlert {
        button(vCancel, text) {
            hide()
            onCancel.invoke(this)
        }
        return this
    }

    fun setOnInfo(text: Int, onInfo: (SplashAlert) -> Unit = {}): SplashAlert {
        button(vInfo, view.context.getString(text)) {
            hide()
            onInfo.invoke(this)
        }
        return this
    }

    private fun button(button: Button, text: String?, onClick: () -> Unit) {
        button.text = text
        // A null text hides the button, so passing null removes a button set up earlier, and the
        // listener is still replaced.
        button.visibility = if (text == null) View.GONE else View.VISIBLE
        button.setOnClickListener { onClick.invoke() }
    }
}
