/*
 * A settings screen for the SIP account and the P2P mode. On creation it loads the stored values
 * from ControllerSip into the fields and then enables or disables the fields to match the two
 * checkboxes. While it is shown, event bus subscriptions refresh the registration icon and the
 * local address field. Saving checks the fields, writes them back to ControllerSip, restarts
 * registration and background work, closes the screen and sends the SIP data through
 * ControllerPush.
 */
package ru.brinetia.intercom.ui.app_settings.sip

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.dev.media.utils.NetHelper
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsTextAndroid
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.settings.Settings
import com.evsaria.dev.android.views.settings.SettingsCheckBox
import com.evsaria.dev.android.views.settings.SettingsField
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.libs.eventBus.EventBusSubscriber

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork
import ru.brinetia.intercom.controllers.push.ControllerPush
import ru.brinetia.intercom.controllers.sip.ControllerSip
import ru.brinetia.intercom.models.events.EventInternetConnectionFastChanged
import ru.brinetia.intercom.models.events.EventOnP2PChange
import ru.brinetia.intercom.models.events.EventSipStatusChanged
import ru.brinetia.intercom.ui.app_settings.sip.ScreenSipAdvancedSettings
import ru.brinetia.intercom.ui.app_settings.sip.ScreenSipDoorsSettings

class ScreenSipSettings : Screen(R.layout.screen_sip_settings) {

    /**
     * When true, the next unregistered status seen while this screen is on top shows one error
     * toast and resets this flag to false.
     */
    var messageEnabled = false

    /**
     * Subscriptions are created when the screen is constructed, so the event handlers can fire
     * whenever the screen exists, not only while it is resumed.
     */
    private val eventBus: EventBusSubscriber = EventBus
        .subscribe(EventInternetConnectionFastChanged::class) { onEventInternetConnectionFastChanged(it) }
        .subscribe(EventSipStatusChanged::class) { onEventSipStatusChanged(it) }
        .subscribe(EventOnP2PChange::class) { onEventP2PChange() }

    private val vToolbarIcon: ImageView = findViewById(R.id.vToolbarIcon)

    private val vSipEnable: SettingsCheckBox = findViewById(R.id.vSipEnable)
    private val vSipP2pEnable: SettingsCheckBox = findViewById(R.id.vSipP2pEnable)

    private val vSipLogin: SettingsField = findViewById(R.id.vSipLogin)
    private val vSipPassword: SettingsField = findViewById(R.id.vSipPassword)
    private val vSipRegServer: SettingsField = findViewById(R.id.vSipRegServer)
    private val vSipLocalIp: SettingsField = findViewById(R.id.vSipLocalIp)

    private val vSipDoors: Settings = findViewById(R.id.vSipDoors)
    private val vSipAdvancedSettings: Settings = findViewById(R.id.vSipAdvancedSettings)
    private val vSave: View = findViewById(R.id.vSave)
    private val vFocusHack: View = findViewById(R.id.vFocusHack)

    init {

        vSipDoors.setOnClickListener { Navigator.to(ScreenSipDoorsSettings()) }
        vSipAdvancedSettings.setOnClickListener { Navigator.to(ScreenSipAdvancedSettings()) }

        // A field counts as missing only while its checkbox is ticked and its text is empty, so
        // unticking SIP clears these errors once checkError runs.
        vSipLogin.setErrorChecker { if (vSipEnable.isChecked && it.isEmpty()) "" else null }
        vSipPassword.setErrorChecker { if (vSipEnable.isChecked && it.isEmpty()) "" else null }
        vSipRegServer.setErrorChecker { if (vSipEnable.isChecked && it.isEmpty()) "" else null }
        vSipLocalIp.setErrorChecker { if (vSipP2pEnable.isChecked && it.isEmpty()) "" else null }

        // Whenever this view gains or loses focus, focus is passed on to the save button.
        vFocusHack.setOnFocusChangeListener { v, hasFocus -> vSave.requestFocus() }

        // The SIP text fields open the keyboard on click only when this check is true.
        if (ToolsAndroid.isDirectToTV()) {
            vSipLogin.setOnClickListener { vSipLogin.showKeyboard() }
            vSipPassword.setOnClickListener { vSipPassword.showKeyboard() }
            vSipRegServer.setOnClickListener { vSipRegServer.showKeyboard() }
        }

        // The filter rejects a whole inserted chunk that holds a space, so pasting "ab c" inserts
        // nothing while typing "abc" passes.
        ToolsTextAndroid.setFilters(vSipLogin.vField as EditText, InputFilter { source, start, end, dest, dstart, dend -> if (source.contains(" ")) "" else source })
        ToolsTextAndroid.setFilters(vSipPassword.vField as EditText, InputFilter { source, start, end, dest, dstart, dend -> if (source.contains(" ")) "" else source })

        // Spaces are stripped after each change, and the cursor moves to the end. The setText call
        // fires this listener again, but the text then has no spaces, so the loop stops after one
        // pass.
        vSipRegServer.vField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val replaced = s.toString().replace(" ".toRegex(), "")
                if (s.toString() != replaced) {
                    vSipRegServer.vField.setText(replaced)
                    vSipRegServer.vField.setSelection(replaced.length)
                }
            }
        })

        vSipEnable.setOnClickListener { updateEnabled() }
        vSipP2pEnable.setOnClickListener { updateP2PEnabled() }
        vSave.setOnClickListener { save() }

        updateSettings()
        updateP2PSettings()
    }

    override fun onResume() {
        super.onResume()
        // The status can change while another screen is on top, so it is read again on every
        // resume.
        changeRegStatus()
    }

    private fun changeRegStatus() {
        // The icon is shown only while SIP is enabled, so the P2P offline image below is visible
        // only if SIP is also enabled.
        vToolbarIcon.visibility = if (ControllerSip.isSipEnabled()) View.VISIBLE else View.GONE
        val regStatus = ControllerSip.getRegStatus()
        when (regStatus) {
            ControllerSip.Status.REGISTERED -> {
                vToolbarIcon.setImageResource(R.drawable.reg_state_online)
            }
            ControllerSip.Status.IN_PROGRESS -> {
                vToolbarIcon.setImageResource(R.drawable.reg_state_in_progress)
            }
            ControllerSip.Status.UNREGISTER -> {
                if (ControllerSip.isSipEnabled()) {
                    vToolbarIcon.setImageResource(R.drawable.reg_state_offline)
                    // The toast appears only when this screen is the current one and the flag is
                    // set, at most once per time the flag is set.
                    if (messageEnabled && Navigator.getCurrent() == this) {
                        messageEnabled = false
                        ToolsToast.show(R.string.logs_sip_reg_error)
                    }
                } else if (ControllerSip.isSipP2PEnabled()) {
                    vToolbarIcon.setImageResource(R.drawable.reg_state_offline)
                }
            }
        }
    }

    private fun updateEnabled() {
        vSipLogin.setEnabled(vSipEnable.isChecked)
        vSipPassword.setEnabled(vSipEnable.isChecked)
        vSipRegServer.setEnabled(vSipEnable.isChecked)
        // Doors settings are usable when either SIP or P2P is ticked. updateP2PEnabled applies the
        // same rule, so both checkboxes keep it in sync.
        vSipDoors.setEnabled(vSipEnable.isChecked || vSipP2pEnable.isChecked)
        vSipAdvancedSettings.setEnabled(vSipEnable.isChecked)
        vSipLogin.checkError()
        vSipPassword.checkError()
        vSipRegServer.checkError()
    }

    private fun updateSettings() {
        vSipEnable.setChecked(ControllerSip.isSipEnabled())
        // Spaces are removed from the stored values before they are shown, matching what the input
        // filters and the watcher allow.
        vSipLogin.text = ControllerSip.getSipLogin()?.replace(" ", "")
        vSipPassword.text = ControllerSip.getSipPassword()?.replace(" ", "")
        vSipRegServer.text = ControllerSip.getSipServerAddress()?.replace(" ", "")
        updateEnabled()
    }

    private fun updateP2PEnabled() {
        // The address is refreshed only when P2P is ticked. The field itself stays disabled in
        // every case, so it displays a value and cannot be edited.
        if (vSipP2pEnable.isChecked) refreshP2PField()
        vSipLocalIp.setEnabled(false)
        vSipDoors.setEnabled(vSipEnable.isChecked || vSipP2pEnable.isChecked)
        vSipLocalIp.checkError()
    }

    private fun refreshP2PField() {
        // The stored P2P address and port come first. The device's local IP is used only when
        // nothing is stored.
        var ip = ControllerSip.getP2PIpPort()
        if (ip == null) {
            ip = NetHelper.getLocalIpAddress()
        }

        // When the value is unchanged, the field is left as it is and not reassigned.
        if (ip == vSipLocalIp.text) return

        vSipLocalIp.text = ip
    }

    private fun updateP2PSettings() {
        vSipP2pEnable.setChecked(ControllerSip.isSipP2PEnabled())
        updateP2PEnabled()
    }

    private fun save() {
        // Validation is done only when SIP is ticked, so turning SIP off can be saved with empty
        // fields. The P2P field is not checked here.
        if (vSipEnable.isChecked && (vSipLogin.isError || vSipPassword.isError || vSipRegServer.isError)) {
            ToolsToast.show(R.string.app_fill_in_all_fields)
            return
        }
        ControllerSip.setSipEnabled(vSipEnable.isChecked)
        ControllerSip.setSipP2PEnabled(vSipP2pEnable.isChecked)
        ControllerSip.setSipLogin(vSipLogin.text)
        ControllerSip.setSipPassword(vSipPassword.text)
        ControllerSip.setSipServerAddress(vSipRegServer.text)
        ToolsToast.show(R.string.sip_account_saved)
        // Registration is restarted only after all values are stored, so it uses the new login,
        // password and server.
        ControllerSip.updateRegistration()
        ControllerBackgroundWork.update()
        // The screen is removed before the push call, so the push runs after the screen is gone.
        Navigator.remove(this)
        // Обновляем sip информацию и на сервере
        ControllerPush.sendSip()
    }

    private fun onEventInternetConnectionFastChanged(e: EventInternetConnectionFastChanged) {
        if (vSipP2pEnable.isChecked) refreshP2PField()
    }

    private fun onEventSipStatusChanged(e: EventSipStatusChanged) {
        changeRegStatus()
    }

    private fun onEventP2PChange() {
        // Unlike the connection change handler, this one refreshes the address even when P2P is
        // unticked.
        refreshP2PField()
    }

}
