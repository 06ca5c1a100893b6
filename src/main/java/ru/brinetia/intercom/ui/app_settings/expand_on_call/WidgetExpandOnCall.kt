/*
 * Dialog for the expand-on-call option and its auto-hide time. It loads both values from
 * ControllerAppSettings and lets the user edit the time in seconds. The save button stays disabled
 * below 5 seconds, and saving writes both values back, with the time in milliseconds, then closes
 * the dialog.
 */
package ru.brinetia.intercom.ui.app_settings.expand_on_call

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.settings.SettingsCheckBox
import com.evsaria.dev.android.views.splash.Splash
import com.evsaria.dev.android.views.support.watchers.TextWatcherChanged

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.app.ControllerAppSettings

class WidgetExpandOnCall : Splash(R.layout.screen_settings_dialog_expand_on_call) {
    lateinit var vTime: EditText
    lateinit var vError: TextView
    lateinit var vEnabled: SettingsCheckBox
    lateinit var vEnter: Button

    init {
        vEnabled = view.findViewById(R.id.vEnabled)
        vTime = view.findViewById(R.id.vTime)
        vError = view.findViewById(R.id.vError)
        vEnter = view.findViewById(R.id.vEnter)
        vEnabled.setChecked(ControllerAppSettings.isExpandOnCall)
        // The stored value is in milliseconds and is shown in whole seconds, so 30000 appears as
        // 30. The cursor is then moved to the end of that text.
        vTime.setText("" + ControllerAppSettings.autoHideOnBellTime / 1000)
        vTime.setSelection(vTime.text.length)
        // INVISIBLE, unlike GONE, keeps the error view's space reserved, so the layout does not
        // shift when the text watcher toggles it.
        vError.visibility = View.INVISIBLE

        vTime.addTextChangedListener(TextWatcherChanged { text ->
            if (text.isNotEmpty() && text.toLong() >= 5) {
                vEnter.isEnabled = true
                ToolsView.toAlpha(vError)
            } else {
                vEnter.isEnabled = false
                ToolsView.fromAlpha(vError)
            }
        })
        vEnter.setOnClickListener {
            ControllerAppSettings.isExpandOnCall = vEnabled.isChecked()
            // The typed seconds are converted back to milliseconds, so entering 7 saves 7000.
            ControllerAppSettings.autoHideOnBellTime = vTime.text.toString().toLong() * 1000
            ToolsToast.show(R.string.app_settings_saved)
            hide()
        }
    }

}
