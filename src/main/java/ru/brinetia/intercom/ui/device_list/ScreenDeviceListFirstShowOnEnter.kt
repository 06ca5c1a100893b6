/*
 * Yes-button handler for the first-start alert: it ignores the alert passed in and opens SIP
 * settings through Navigator.
 */
package ru.brinetia.intercom.ui.device_list

import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.views.splash.SplashAlert

import ru.brinetia.intercom.ui.app_settings.sip.ScreenSipSettings

internal object ScreenDeviceListFirstShowOnEnter : (SplashAlert) -> Unit {
    override fun invoke(it: SplashAlert) {
        Navigator.to(ScreenSipSettings())
    }
}
