/*
 * Screen for editing the advanced SIP account fields: username, registration server port, proxy
 * address and port, and STUN address and port. On construction it attaches port validation, a
 * space-rejecting input filter and keyboard-on-click for direct-to-TV devices, then fills the
 * fields from ControllerSip. Saving checks the three port fields, writes all six values back to
 * ControllerSip, updates registration and background work, closes the screen and calls
 * ControllerPush.sendSip. The toolbar icon shows SIP registration state and is refreshed on resume
 * and on each EventSipStatusChanged delivered through the subscription held in eventBus.
 */
package ru.brinetia.intercom.ui.app_settings.sip

import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsTextAndroid
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.settings.SettingsField
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.tools.ToolsText

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork
import ru.brinetia.intercom.controllers.push.ControllerPush
import ru.brinetia.intercom.controllers.sip.ControllerSip
import ru.brinetia.intercom.models.events.EventSipStatusChanged

class ScreenSipAdvancedSettings : Screen(R.layout.screen_sip_advanced_settings) {

    /**
     * The subscription is made when the screen is constructed, and each EventSipStatusChanged is
     * routed to onEventSipStatusChanged.
     */
    private val eventBus = EventBus
            .subscribe(EventSipStatusChanged::class){ onEventSipStatusChanged(it) }

    private val toolbarIcon: ImageView = findViewById(R.id.vToolbarIcon)
    private val settingsUsername: SettingsField = findViewById(R.id.sip_username)
    private val settingsRegServerPort: SettingsField = findViewById(R.id.sip_reg_server_port)
    private val settingsProxyAddress: SettingsField = findViewById(R.id.sip_proxy_address)
    private val settingsProxyPort: SettingsField = findViewById(R.id.sip_proxy_port)
    private val settingsStunAddress: SettingsField = findViewById(R.id.sip_stun_address)
    private val settingsStunPort: SettingsField = findViewById(R.id.sip_stun_port)
    private val vSave: View = findViewById(R.id.vSave)
    private var vFocusHack: View = findViewById(R.id.vFocusHack)

    init {
        // A null result means valid; any text ToolsText.isInteger rejects gets the empty-string
        // error, which save later detects through isError().
        settingsRegServerPort.setErrorChecker { s->if(ToolsText.isInteger(s)) null else ""}
        settingsProxyPort.setErrorChecker { s->if(ToolsText.isInteger(s)) null else ""}
        settingsStunPort.setErrorChecker { s->if(ToolsText.isInteger(s)) null else ""}

        // Whenever the placeholder view gets focus, pass it on to the save button
        vFocusHack.setOnFocusChangeListener { _, _ -> vSave.requestFocus() }

        // Only on direct-to-TV devices does a click on a field explicitly open its keyboard.
        if (ToolsAndroid.isDirectToTV()) {
            settingsUsername.setOnClickListener { settingsUsername.showKeyboard() }
            settingsRegServerPort.setOnClickListener { settingsRegServerPort.showKeyboard() }
            settingsProxyAddress.setOnClickListener { settingsProxyAddress.showKeyboard() }
            settingsProxyPort.setOnClickListener { settingsProxyPort.showKeyboard() }
            settingsStunAddress.setOnClickListener { settingsStunAddress.showKeyboard() }
            settingsStunPort.setOnClickListener { settingsStunPort.showKeyboard() }
        }

        // Rejects any input that contains a space
        val sharpFilter = InputFilter { source, _, _, _, _, _ -> if(source.contains(" ")) "" else source }
        // The filter discards the whole inserted chunk if it contains a space, so typing "ab"
        // passes unchanged but pasting "a b" inserts nothing.
        ToolsTextAndroid.setFilters(settingsUsername.vField as EditText?, sharpFilter)
        ToolsTextAndroid.setFilters(settingsRegServerPort.vField as EditText?, sharpFilter)
        ToolsTextAndroid.setFilters(settingsProxyAddress.vField as EditText?, sharpFilter)
        ToolsTextAndroid.setFilters(settingsProxyPort.vField as EditText?, sharpFilter)
        ToolsTextAndroid.setFilters(settingsStunAddress.vField as EditText?, sharpFilter)
        ToolsTextAndroid.setFilters(settingsStunPort.vField as EditText?, sharpFilter)

        vSave.setOnClickListener { v->save() }

        // Fields are filled only here, once per screen instance; onResume refreshes the icon but
        // does not reload these values.
        updateSettings()
    }

    override fun onResume() {
        super.onResume()

        changeRegStatus()
    }

    private fun changeRegStatus(){
        // When SIP is disabled the icon is hidden, but its image is still switched to match the
        // current status.
        toolbarIcon.visibility = if (ControllerSip.isSipEnabled()) View.VISIBLE else View.GONE
        when (ControllerSip.getRegStatus()){
            ControllerSip.Status.UNREGISTER -> toolbarIcon.setImageResource(R.drawable.reg_state_offline)
            ControllerSip.Status.IN_PROGRESS -> toolbarIcon.setImageResource(R.drawable.reg_state_in_progress)
            ControllerSip.Status.REGISTERED -> toolbarIcon.setImageResource(R.drawable.reg_state_online)
        }
    }

    override fun onStop() {
        ToolsView.hideKeyboard()
        super.onStop()
    }

    private fun updateSettings(){
        // With no username stored, the SIP login is shown instead, and the proxy address below
        // falls back to the server address the same way; spaces are stripped so preloaded text
        // matches what the input filter allows.
        settingsUsername.setText(if(ControllerSip.getSipUsername() == null) ControllerSip.getSipLogin()?.replace(" ", "") else ControllerSip.getSipUsername()?.replace(" ", ""))
        settingsRegServerPort.setText(ControllerSip.getSipServerPort().toString().replace(" ", ""))
        settingsProxyAddress.setText(if(ControllerSip.getSipProxyServerAddress() == null) ControllerSip.getSipServerAddress()?.replace(" ", "") else ControllerSip.getSipProxyServerAddress()?.replace(" ", ""))
        settingsProxyPort.setText(ControllerSip.getSipProxyServerPort().toString().replace(" ", ""))
        settingsStunAddress.setText(ControllerSip.getSipStunServerAddress()?.replace(" ", ""))
        settingsStunPort.setText(ControllerSip.getSipStunServerPort().toString().replace(" ", ""))
    }

    private fun save(){

        // Only the three port fields are checked here, so username and address fields may be saved
        // empty.
        if(settingsRegServerPort.isError() || settingsProxyPort.isError() || settingsStunPort.isError()){
            ToolsToast.show(R.string.app_fill_in_all_fields)
            return
        }

        ControllerSip.setSipUsername(settingsUsername.getText())
        ControllerSip.setSipProxyServerAddress(settingsProxyAddress.getText())
        ControllerSip.setSipStunServerAddress(settingsStunAddress.getText())
        // toInt depends on the integer checks above having passed for these three fields.
        ControllerSip.setSipServerPort(settingsRegServerPort.getText().toInt())
        ControllerSip.setSipProxyServerPort(settingsProxyPort.getText().toInt())
        ControllerSip.setSipStunServerPort(settingsStunPort.getText().toInt())

        ToolsToast.show(R.string.sip_account_saved)
        // All values are stored before updateRegistration runs, and sendSip is called only after
        // the screen has been removed from the navigator.
        ControllerSip.updateRegistration()
        ControllerBackgroundWork.update()
        Navigator.remove(this)

        ControllerPush.sendSip()
    }

    /**
     * The event's contents are not used; any status change just redraws the toolbar icon.
     */
    private fun onEventSipStatusChanged(e: EventSipStatusChanged){
        changeRegStatus()
    }
}
