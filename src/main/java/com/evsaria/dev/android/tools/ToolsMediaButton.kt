/*
 * Turns Bluetooth SCO audio on and off through AudioManager. started records whether
 * startHeadsetMic got past its checks, so stopHeadsetMic undoes only a start that actually
 * happened.
 */
package com.evsaria.dev.android.tools

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioManager
import com.evsaria.dev.android.app.SupAndroid

/**
 * Records from a Bluetooth headset's microphone while one is connected.
 */
object ToolsMediaButton {

    private var started = false

    @Suppress("DEPRECATION")
    fun startHeadsetMic() {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        // With no adapter or no connected headset, it returns without change and started stays
        // false.
        if (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED) return
        val am = audioManager()
        am.startBluetoothSco()
        am.isBluetoothScoOn = true
        started = true
    }

    @Suppress("DEPRECATION")
    fun stopHeadsetMic() {
        // After one start, repeated stops do nothing.
        if (!started) return
        started = false
        val am = audioManager()
        am.isBluetoothScoOn = false
        am.stopBluetoothSco()
    }

    private fun audioManager() = SupAndroid.appContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager

}
