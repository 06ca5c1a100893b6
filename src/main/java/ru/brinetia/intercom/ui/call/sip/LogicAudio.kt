/*
 * Routes a SIP call's audio output between speaker, earpiece and a Bluetooth headset. start
 * fetches the call's CallAudio and switches to Bluetooth SCO when a headset profile is connected.
 * With no headset, it installs a proximity listener that swaps between the voice-call stream with
 * speaker off and the music stream with speaker on. changeAudioType keeps the activity's
 * volume-control stream and the call's output stream equal to currentStreamType, volume keys
 * adjust that output stream, and release ends call audio, drops the sensor and SCO, and resets the
 * audio mode.
 */
package ru.brinetia.intercom.ui.call.sip

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.view.KeyEvent

import com.dev.support.media.audio.CallAudio
import com.dev.support.media.audio.ControllerAudio
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.utils.UtilsProximity

class LogicAudio(val logicCallSip: RootLogicCallSip) {

    /**
     * Written back to the audio manager's mode on release; nothing here changes it, so it holds 0
     * (AudioManager.MODE_NORMAL).
     */
    private var defaultAudioMode: Int = 0

    var proximity: UtilsProximity? = null

    private var audioManager: AudioManager

    private var currentStreamType: Int = 0
    /**
     * Starts as music and becomes Bluetooth SCO in start when a headset is connected; release
     * reads it to know whether SCO was started.
     */
    private var nextStreamType: Int = AudioManager.STREAM_MUSIC

    var callAudio: CallAudio? = null

    init {
        audioManager = SupAndroid.appContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun start() {
        callAudio = ControllerAudio.getCall(logicCallSip.sipCall.sipCall)!!
        if (callAudio != null) {
            callAudio!!.outStreamType = nextStreamType
        }

        // Music is taken as the starting stream, so the switch below runs only when Bluetooth
        // chose SCO: headset connected, nextStreamType is SCO, which differs from music, so
        // changeAudioType(SCO) runs.
        currentStreamType = AudioManager.STREAM_MUSIC

        if (checkBluetooth()) {
            nextStreamType = AudioManager.STREAM_BLUETOOTH_SCO
            audioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, 70, 0)
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        }

        if (nextStreamType != currentStreamType) changeAudioType(nextStreamType)

        // Bluetooth is checked again; with a headset connected, no proximity listener is created
        // and output stays on SCO.
        if (!checkBluetooth()) {
            proximity = UtilsProximity { sensorEnabled ->
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && proximity != null) {
                    proximity!!.release()
                    proximity = null
                }
                if (sensorEnabled) {
                    changeAudioType(AudioManager.STREAM_VOICE_CALL)
                    audioManager.isSpeakerphoneOn = false
                } else {
                    changeAudioType(AudioManager.STREAM_MUSIC)
                    audioManager.isSpeakerphoneOn = true
                }
            }
        }
    }

    private fun checkBluetooth(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return bluetoothAdapter != null && BluetoothProfile.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
    }

    private fun changeAudioType(audioType: Int) {
        currentStreamType = audioType
        if (SupAndroid.activity != null) SupAndroid.activity!!.volumeControlStream = currentStreamType
        if (callAudio != null) callAudio!!.outStreamType = currentStreamType
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Volume keys are consumed only while call audio exists; they step the call's current
        // output stream and show the system volume UI.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (callAudio != null) {
                val audio = SupAndroid.appContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audio.adjustStreamVolume(callAudio!!.outStreamType, if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) AudioManager.ADJUST_LOWER else AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                return true
            }
        }
        return false
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Volume key-ups count as handled whether or not callAudio exists, matching the key-downs
        // consumed above.
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
    }

    fun release() {
        if (callAudio != null) callAudio!!.onCallEnd()
        if (proximity != null) proximity!!.release()
        // SCO is turned off only if start switched to it, as recorded in nextStreamType.
        if (nextStreamType == AudioManager.STREAM_BLUETOOTH_SCO) {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
        audioManager.mode = defaultAudioMode
    }
}
