/*
 * Shows a privacy-policy consent screen and decides where navigation goes once consent is stored.
 * The init styles the system bars and views, opens the policy link in a browser (or shows a toast
 * if no app can open it), and recolors the continue button whenever the checkbox is clicked.
 * Pressing the button with the box ticked saves the consent flag, initializes push and calls show
 * again. show reads that flag to pick either this screen or the device list.
 */
package ru.brinetia.intercom.ui.splash

import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsIntent
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.settings.SettingsArrow
import com.evsaria.dev.android.views.settings.SettingsCheckBox
import com.evsaria.dev.android.views.views.ViewText
import com.evsaria.dev.android.views.views.layouts.LayoutCorned

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.push.ControllerPush
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList
import ru.brinetia.intercom.ui.video.ScreenVideo

class ScreenPrivatePolicy : Screen(R.layout.screen_private_policy) {

    val vPolicy: SettingsArrow = findViewById(R.id.vPolicy)
    val vPolicyText: ViewText = findViewById(R.id.vPolicyText)
    val vCheck: SettingsCheckBox = findViewById(R.id.vCheck)
    val vButton: LayoutCorned = findViewById(R.id.vButton)

    init {

        vPolicyText.setText(R.string.app_private_policy)

        statusBarIsLight = true
        navigationBarIsLight = true
        statusBarColor = ToolsResources.getColor(R.color.grey_200)
        navigationBarColor = ToolsResources.getColor(R.color.grey_200)

        vPolicy.vArrow.setColorFilter(ToolsResources.getColor(R.color.blue_700))
        vPolicy.vTitle?.setTextColor(ToolsResources.getColor(R.color.blue_700))
        vCheck.vTitle?.setTextColor( ToolsResources.getColor(R.color.textDark_87))

        // Runs once before any click so the button's color matches the checkbox's starting state.
        updateButton()

        vPolicy.setOnClickListener {
            ToolsIntent.startWeb(ToolsResources.s(R.string.about_privacy_policy_link)){
                ToolsToast.show(R.string.app_error_appropriate_app)
            }
        }

        vCheck.setOnClickListener { updateButton() }

        vButton.setOnClickListener {
            // The button stays clickable while grey, so this check is what actually requires the
            // box to be ticked.
            if (!vCheck.isChecked) return@setOnClickListener
            ToolsStorage.put(KEY_PRIVACY_SHOW, true)
            ControllerPush.init()
            // The flag was just saved, so show takes its else branch and leaves this screen
            // instead of reopening it.
            show()
        }
    }

    fun updateButton() {
        vButton.setBackgroundResource(if (vCheck.isChecked) R.color.style_accent else R.color.grey_400)
        vButton.invalidate()

    }

    companion object {

        /**
         * Storage key for the consent boolean; show reads it with a default of false, so nothing
         * stored means the policy screen appears.
         */
        val KEY_PRIVACY_SHOW = "KEY_PRIVACY_SHOW"

        fun show() {
            if (!ToolsStorage.getBoolean(KEY_PRIVACY_SHOW, false)) {
                Navigator.set(ScreenPrivatePolicy(), Navigator.Animation.NONE)
            } else {
                // When the current screen is a ScreenVideo, splash screens are removed and the
                // device list is inserted just before the last entry of the current stack, so the
                // video stays on screen and the list sits beneath it.
                if(Navigator.getCurrent() !is ScreenVideo) {
                    Navigator.set(ScreenDeviceList(), Navigator.Animation.NONE)
                }else{
                    Navigator.removeAll(ScreenSplash::class)
                    Navigator.getCurrentStack().getStack().add(Navigator.getCurrentStack().size() - 1, ScreenDeviceList())
                }
            }
        }
    }
}
