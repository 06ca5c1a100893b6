package com.evsaria.dev.android.tools

import android.view.View
import android.widget.Toast
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.java.tools.ToolsThreads
import com.google.android.material.snackbar.Snackbar

object ToolsToast {

    fun show(text: Int) = show(ToolsResources.s(text))

    fun show(text: String) {
        // Posted to the main thread, so this can be called from any thread.
        ToolsThreads.main { Toast.makeText(SupAndroid.appContext!!, text, Toast.LENGTH_SHORT).show() }
    }

    /**
     * A toast is not seen over the lock screen, so there a snackbar on the view is shown instead.
     */
    fun showSnackIfLocked(view: View, text: Int) {
        // The snackbar is made on the calling thread, which must be the main thread.
        if (ToolsAndroid.isScreenKeyLocked()) Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show()
        else show(text)
    }

}
