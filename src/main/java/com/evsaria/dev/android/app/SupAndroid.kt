package com.evsaria.dev.android.app

import android.content.Context
import com.evsaria.dev.android.libs.screens.activity.SActivity

/**
 * Process-wide holders: the application context, the current screens activity and its state.
 */
object SupAndroid {

    var appContext: Context? = null
    /**
     * Empty until init is called.
     */
    var packageName: String = ""
    var activityClass: Class<*>? = null

    // The SActivity that hosts the screens, null while none is alive.
    var activity: SActivity? = null
    var activityIsVisible = false
    /**
     * Set by SActivity.onDestroy and cleared again by the next SActivity.onCreate.
     */
    var activityIsDestroy = false

    fun init(context: Context, packageName: String, activityClass: Class<*>) {
        appContext = context
        this.packageName = packageName
        this.activityClass = activityClass
    }

}
