/*
 * Runs a two-way voice session and door opening for one device, with at most one TcpVoiceClient
 * alive at a time. initVoice must run before startVoice, because each new client is built from the
 * callbacks and echo canceller stored there. Two lock flags can stop stopWithHalfDuplexCheck from
 * destroying the client. One is held while a door opens on a DK103M in door mode 1, and the other
 * is set from outside. In that DK103M mode, voice is also stopped automatically after 90 seconds.
 */
package ru.brinetia.intercom.controllers.device_voice_open

import com.evsaria.dev.java.classes.callbacks.Callback
import com.evsaria.dev.java.classes.callbacks.Callback1
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.controllers.api.http.door.RDoorOpen
import ru.brinetia.intercom.controllers.api.sdk.voice.TcpVoiceClient
import ru.brinetia.intercom.controllers.call.ControllerCall
import ru.brinetia.intercom.models.Device
import ru.brinetia.libaecm.AEC

class ControllerDeviceVoiceOpen(private val device: Device?) {

    private var tcpVoiceClient: TcpVoiceClient?= null
    private var echoCanceller: AEC? = null
    private var onStart: Callback? = null
    private var onStop: Callback? = null
    private var onError: Callback1<Exception>? = null
    var isVoiceOn = false
        private set
    /**
     * True while a DK103M door-mode-1 open is running, so stop requests leave the client alive
     * until open's delayed step clears it.
     */
    private var voiceStopOpenLock = false
    private var autoStopVoiceTime = 0L // required: only for dk103m
    private var onFrame: Callback1<ByteArray?>? = null
    /**
     * Set from outside. While it is true, stopWithHalfDuplexCheck keeps the client, and stop()
     * clears it first so an explicit stop still works.
     */
    private var voiceStopHalfDuplexLock = false

    fun initVoice(
        echoCanceller: AEC?,
        onStart: Callback?,
        onStop: Callback?,
        onError: Callback1<Exception>?
    ) {
        this.onStart = onStart
        this.onStop = onStop
        this.onError = onError
        this.echoCanceller = echoCanceller
    }

    fun startVoice() {
        isVoiceOn = true
        startVoiceNoFlag()
    }

    private fun startVoiceNoFlag() {
        if (tcpVoiceClient == null) {
            if (device == null) return
            if (device.isModel("DK103M") && ControllerCall.getDoorMode(device) == 1) {
                // The timer checks this deadline when it fires. A stop resets it to 0 and a later
                // start moves it forward, so an older timer then does nothing.
                autoStopVoiceTime = System.currentTimeMillis() + 90000
                ToolsThreads.main(90000) {
                    if(autoStopVoiceTime != 0L && System.currentTimeMillis() >= autoStopVoiceTime){
                        stopWithHalfDuplexCheck()
                    }
                }
            }
            tcpVoiceClient = TcpVoiceClient(device, echoCanceller, onStart, onStop, onError)
            tcpVoiceClient!!.setOnFrame(onFrame)
            tcpVoiceClient!!.start()
        } else {
            // A client that already exists is only unpaused, and start is reported directly
            // instead of building a new client.
            tcpVoiceClient!!.setPause(false)
            onStart!!.callback()
        }
    }

    fun stop() {
        voiceStopHalfDuplexLock = false
        stopWithHalfDuplexCheck()
    }

    fun stopWithHalfDuplexCheck() {
        autoStopVoiceTime = 0L
        // isVoiceOn is cleared even when a lock keeps the client alive, so open's completion can
        // see that voice is off and tear the client down.
        isVoiceOn = false
        if(!voiceStopOpenLock && !voiceStopHalfDuplexLock) {
            if (tcpVoiceClient != null) {
                tcpVoiceClient!!.destroy()
                tcpVoiceClient = null
            }
        }
    }

    fun pauseVoice(){
        if (tcpVoiceClient != null) tcpVoiceClient!!.setPause(true)
    }

    fun open(doorPosition: Int, onComplete: Callback, onError: Callback1<Throwable>) {
        if(device!!.isModel("DK103M") && ControllerCall.getDoorMode(device) == 1) {
            // The voice client is created, or reused, and paused. The HTTP open is sent after 1.5
            // s, and the lock is released 1.5 s after the open finishes.
            voiceStopOpenLock = true
            startVoiceNoFlag()
            pauseVoice()
            ToolsThreads.main(1500) {
                openNow(doorPosition, onError, Callback {
                    ToolsThreads.main(1500) {
                       voiceStopOpenLock = false
                       // The client is destroyed only if voice was not switched on while the door
                       // was opening.
                       if(!isVoiceOn){
                           stopWithHalfDuplexCheck()
                       }
                       onComplete.callback()
                    }
                })
            }
        } else {
            openNow(doorPosition, onError, onComplete)
        }
    }

    private fun openNow(
        doorPosition: Int,
        onError: Callback1<Throwable>,
        onComplete: Callback
    ) {
        RDoorOpen(device!!, doorPosition)
            .onResponse { }
            .onError { ex -> onError.callback(ex) }
            .onFinish {
                // During a DK103M mode-1 open the lock is still held here, so this leaves teardown
                // to the delayed step in open.
                stopWithHalfDuplexCheck()
                onComplete.callback()
            }
            .send()
    }

    fun setOnFrame(onFrame: Callback1<ByteArray?>?) {
        this.onFrame = onFrame
        // The handler is stored so that a client created later also gets it.
        if (tcpVoiceClient != null) tcpVoiceClient!!.setOnFrame(onFrame)
    }

    fun setVoiceStopHalfDuplexLock(b: Boolean) {
        voiceStopHalfDuplexLock = b
    }
}
