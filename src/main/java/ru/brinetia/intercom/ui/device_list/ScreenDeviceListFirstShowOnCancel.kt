package ru.brinetia.intercom.ui.device_list

import com.evsaria.dev.android.views.splash.SplashAlert

/**
 * Cancel handler for the first-start alert: declining leaves SIP unset; the alert hides itself.
 */
internal object ScreenDeviceListFirstShowOnCancel : (SplashAlert) -> Unit {
    /**
     * One stateless instance serves every alert.
     */
    override fun invoke(it: SplashAlert) {
    }
}
