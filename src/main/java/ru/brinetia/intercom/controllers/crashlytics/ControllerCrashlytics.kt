/*
 * Sends error text to the Crashlytics log only in non-debug builds, and prints any Exception
 * thrown by the Crashlytics calls through Debug instead of passing it on.
 */
package ru.brinetia.intercom.controllers.crashlytics

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.java.libs.debug.Debug

object ControllerCrashlytics {

    fun sendError(text: String?) {
        if (ToolsAndroid.isDebug()) return
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("Error message: $text")
        } catch (e: Exception) {
            Debug.logPrint(e)
        }
    }

}
