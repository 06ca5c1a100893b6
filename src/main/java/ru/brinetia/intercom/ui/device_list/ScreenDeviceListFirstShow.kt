/*
 * On the first call ever, clears a stored first-start flag, then either opens SIP settings at once
 * or shows an alert that cannot be dismissed by cancelling. Its yes and no answers go to
 * ScreenDeviceListFirstShowOnEnter and ScreenDeviceListFirstShowOnCancel.
 */
package ru.brinetia.intercom.ui.device_list

import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.views.splash.SplashAlert

import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Fork
import ru.brinetia.intercom.ui.app_settings.sip.ScreenSipSettings

internal object ScreenDeviceListFirstShow : () -> Unit {
    override fun invoke() {
        // Only on the very first start: open SIP settings directly or ask the user first
        if (ToolsStorage.getBoolean("DeviceListActivity_is_first_start", true)) {
            // The flag is cleared before anything is shown, so every later call skips this block
            // whatever the user answers.
            ToolsStorage.put("DeviceListActivity_is_first_start", false)
            if (Fork.isShowSipFirst()) Navigator.to(ScreenSipSettings())
            else SplashAlert()
                    .setText(R.string.sip_first_start_message)
                    .setOnCancel(R.string.app_no, ScreenDeviceListFirstShowOnCancel)
                    .setOnEnter(R.string.app_yes, ScreenDeviceListFirstShowOnEnter)
                    .setCancelable(false)
                    .asDialogShow()
        }
    }
}
