/*
 * Keeps at most one pending request. requestWritePermission stores its callback in
 * onRequestResult, and onRequestPermissionsResult, which the activity must forward, calls and
 * clears it. A new request made before the answer replaces the pending callback, so the earlier
 * caller never hears back.
 */
package com.evsaria.dev.android.tools

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evsaria.dev.android.app.SupAndroid

/**
 * Permission checks and requests; a request is answered through the SActivity's
 * onRequestPermissionsResult.
 */
object ToolsPermission {

    private const val REQUEST_CODE = 7301
    private var onRequestResult: ((Boolean) -> Unit)? = null

    fun hasMicrophonePermission() = has(Manifest.permission.RECORD_AUDIO)

    /**
     * From Android 10 on the app's own files need no write permission.
     */
    fun requestWritePermission(onGranted: () -> Unit, onDenied: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || has(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            onGranted()
            return
        }
        // Without a current activity no dialog can be shown, so the request counts as denied.
        val activity = SupAndroid.activity
        if (activity == null) {
            onDenied()
            return
        }
        onRequestResult = { granted -> if (granted) onGranted() else onDenied() }
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE)
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // Results with other request codes are ignored.
        if (requestCode != REQUEST_CODE) return
        val callback = onRequestResult ?: return
        // Cleared before the call, so a repeated delivery does nothing and the callback may start
        // a new request.
        onRequestResult = null
        // An empty result, as when the request is cancelled, counts as denied. Only the first
        // entry is read, since one permission is asked for.
        callback(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    private fun has(permission: String) =
            ContextCompat.checkSelfPermission(SupAndroid.appContext!!, permission) == PackageManager.PERMISSION_GRANTED

}
