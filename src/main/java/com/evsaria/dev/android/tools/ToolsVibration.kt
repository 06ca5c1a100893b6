/*
 * Vibrates once for 500 milliseconds through the app context's Vibrator, which needs the VIBRATE
 * permission.
 */
package com.evsaria.dev.android.tools

import android.content.Context
import android.os.Vibrator
import com.evsaria.dev.android.app.SupAndroid

object ToolsVibration {

    @Suppress("DEPRECATION")
    fun vibrate() {
        (SupAndroid.appContext!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(500)
    }

}
