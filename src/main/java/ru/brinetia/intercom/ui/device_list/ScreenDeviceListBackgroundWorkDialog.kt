/*
 * Alert callback that saves the alert's checkbox state under a fixed storage key, hides the alert,
 * and only then runs onFinish.
 */
package ru.brinetia.intercom.ui.device_list

import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.views.splash.SplashAlert

internal class ScreenDeviceListBackgroundWorkDialog(private val onFinish: () -> Unit) : (SplashAlert) -> Unit {

    override fun invoke(d: SplashAlert) {
        ToolsStorage.put("DeviceListActivity_showBackgroundWorkDialog", d.getCheckboxCondition())
        d.hide()
        onFinish()
    }
}
