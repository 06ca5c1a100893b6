/*
 * Keeps retrying until the device shown in a VideoView can be played, then calls play on it. Door
 * stations are checked for online status after a 2-second delay, and other devices for camera
 * availability after 500 ms. Each attempt stores a timestamp in key and checks it inside every
 * callback, so a newer attempt or stop() makes older callbacks do nothing.
 */
package ru.brinetia.intercom.ui._root.player.video_view

import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device

open class LogicAutoReconnect(val videoView: VideoView) {

    internal var key = 0L

    fun start() {
        step()
    }

    internal fun step() {
        // Callbacks act only while their attempt is still the current one; stop() resets the key
        val myKey = System.currentTimeMillis()
        if (videoView.device.deviceType == Device.DeviceType.DOOR_STATION) {
            key = myKey
            ToolsThreads.main(2000) {
                if (myKey == key) ControllerDevices.updateDeviceOnline(videoView.device, {
                    if (myKey == key) videoView.play(videoView.device)
                }, {
                    // On failure, step() takes a fresh key and schedules the next check, so
                    // retries chain indefinitely until one succeeds or stop() is called.
                    if (myKey == key) step()
                })
            }
        } else {
            key = myKey
            ToolsThreads.main(500) {
                if (myKey == key) ControllerDevices.checkCameraIsAvailable(videoView.device, {
                    if (myKey == key) videoView.play(videoView.device)
                }, {
                    if (myKey == key) step()
                })
            }
        }

    }

    fun stop() {
        key = 0
    }
}
