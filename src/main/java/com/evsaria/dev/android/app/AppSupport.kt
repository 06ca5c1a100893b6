package com.evsaria.dev.android.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.evsaria.dev.java.tools.ToolsThreads

/**
 * Application base: the application context is available to the tools from onCreate on, and
 * ToolsThreads.main runs its work on the main thread (at once when already there, unless it is
 * asked for the next turn of the loop).
 */
open class AppSupport : Application() {

    override fun onCreate() {
        super.onCreate()
        SupAndroid.appContext = applicationContext
        // One handler on the main looper serves every post.
        val handler = Handler(Looper.getMainLooper())
        ToolsThreads.onMain = { onNextTime, runnable ->
            if (!onNextTime && Looper.myLooper() == Looper.getMainLooper()) runnable() else handler.post(runnable)
        }
    }

}
