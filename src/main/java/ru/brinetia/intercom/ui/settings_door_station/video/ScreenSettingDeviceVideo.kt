/*
 * Lets the user tune a device's video brightness, contrast, hue and saturation while watching a
 * snapshot from it. Seek-bar changes go into currentParams and, after a one-second debounce, are
 * sent with RVideoInfoSet. Each successful send fetches a fresh snapshot. Save and snapshot
 * failure both use sendUpdateRequestAndFinish, whose request removes the screen when it completes.
 * Timestamp keys drop callbacks from superseded requests, and most callbacks do nothing unless
 * this screen is the Navigator's current one.
 */
package ru.brinetia.intercom.ui.settings_door_station.video

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsBitmap
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.settings.Settings
import com.evsaria.dev.android.views.settings.SettingsSeek
import com.evsaria.dev.java.classes.Subscription
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.http.video.RVideoInfoSet
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.VideoParameters

class ScreenSettingDeviceVideo(
    val device: Device,
    val startParams: VideoParameters,
    var startSnapshot: Bitmap?
) : Screen(R.layout.screen_device_setting_image) {

    // Keys of the latest requests; responses to older ones are ignored
    private var requestKey = 0L
    /**
     * Key for RVideoInfoSet sends, kept apart from requestKey (snapshots) so a new snapshot does
     * not invalidate a pending settings response, and the reverse.
     */
    private var requestKey_2 = 0L
    /**
     * Pending debounced send, cancelled by a newer change or an immediate send.
     */
    private var subscribeWaitForSendRequest: Subscription? = null
    private val vBrightness: SettingsSeek = findViewById(R.id.vBrightness)
    private val vContrast: SettingsSeek = findViewById(R.id.vContrast)
    private val vHue: SettingsSeek = findViewById(R.id.vHue)
    private val vSaturation: SettingsSeek = findViewById(R.id.vSaturation)

    private val vDefault: Settings = findViewById(R.id.vDefault_settings)

    private var vViewContainer: FrameLayout = findViewById(R.id.vViewContainer)
    private var lastOrientation = ToolsAndroid.getScreenOrientation()
    private val vCoreView: LinearLayout = findViewById(R.id.vCoreView)

    private var mustFinish = false
    /**
     * Set only by Save; a completed send then shows the saved toast instead of reloading the
     * snapshot.
     */
    private var mustMessage = false
    /**
     * Becomes true on the first send made while mustFinish is set; every later
     * sendUpdateRequestNow returns at once, so onStop after Save sends nothing more.
     */
    private var finalRequestSend = false

    private val currentParams: VideoParameters = VideoParameters(startParams)

    private val vSave: View = findViewById(R.id.vSave)
    private val vScreenshot: ImageView = findViewById(R.id.vScreenshot)


    override fun onResume() {
        super.onResume()
        // The passed-in snapshot is shown once, then cleared so later resumes fetch a live one.
        if (startSnapshot != null) {
            vScreenshot.setImageBitmap(startSnapshot)
            startSnapshot = null
        } else {
            reloadImage()
        }
    }


    init {

        vSave.setOnClickListener {
            // mustMessage is set before sending so the completion callback shows the toast rather
            // than requesting a snapshot.
            startParams.copyParams(currentParams)
            mustMessage = true
            sendUpdateRequestAndFinish()
        }

        updateLayout()
        // Only an actual orientation change rebuilds the layout, because assigning layoutParams
        // requests another layout pass.
        vCoreView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (ToolsAndroid.getScreenOrientation() != lastOrientation) updateLayout()
        }

        vDefault.setOnClickListener {
            setDefSettings()
        }

        // Listeners are attached before the initial setProgress calls; any callback these cause
        // goes through onSettingsUpdated, which returns unless this screen is current.
        vBrightness.onProgressChanged = { onSettingsUpdated() }
        vContrast.onProgressChanged = { onSettingsUpdated() }
        vHue.onProgressChanged = { onSettingsUpdated() }
        vSaturation.onProgressChanged = { onSettingsUpdated() }

        vBrightness.setProgress(currentParams.brightness)
        vContrast.setProgress(currentParams.contrast)
        vHue.setProgress(currentParams.chroma)
        vSaturation.setProgress(currentParams.saturation)
    }

    private fun updateLayout() {
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (ToolsAndroid.isScreenPortrait()) {
            vCoreView.orientation = LinearLayout.VERTICAL
            lp.weight = 5f
            vViewContainer.layoutParams = lp
        } else {
            vCoreView.orientation = LinearLayout.HORIZONTAL
            lp.weight = 2.5f
            vViewContainer.layoutParams = lp
        }
        lastOrientation = ToolsAndroid.getScreenOrientation()
    }

    override fun onStop() {
        super.onStop()
        currentParams.copyParams(startParams)
        // Sends immediately, skipping the debounce; after a final request this does nothing.
        sendUpdateRequestNow()
        onSettingsUpdated()
    }

    private fun setDefSettings() {
        currentParams.reset(device.model)
        vBrightness.setProgress(currentParams.brightness)
        vContrast.setProgress(currentParams.contrast)
        vHue.setProgress(currentParams.chroma)
        vSaturation.setProgress(currentParams.saturation)
        onSettingsUpdated()
    }

    private fun onSettingsUpdated() {
        if (Navigator.getCurrent() != this) return

        currentParams.brightness = vBrightness.getProgress()
        currentParams.contrast = vContrast.getProgress()
        currentParams.chroma = vHue.getProgress()
        currentParams.saturation = vSaturation.getProgress()
        sendUpdateRequest()
    }

    private fun reloadImage() {
        if (Navigator.getCurrent() != this) return
        // The timestamp is the request key: with keys 1000 then 1500, the response to 1000 is
        // dropped.
        val r = System.currentTimeMillis()
        requestKey = r

        ControllerArchive.captureSnapshotFromDevice(device, false, {
            if (r != requestKey) return@captureSnapshotFromDevice
            vScreenshot.setImageBitmap(ToolsBitmap.decode(it.data))
        }, {
            if (r != requestKey) return@captureSnapshotFromDevice
            if (Navigator.getCurrent() != this) return@captureSnapshotFromDevice

            Debug.err(it)
            ToolsToast.show(R.string.app_error_not_available_device)
            // An unreachable device ends the screen: the current params go out as a final request,
            // and its callback removes the screen.
            sendUpdateRequestAndFinish()
        })
    }

    private fun sendUpdateRequestAndFinish() {
        mustFinish = true
        sendUpdateRequestNow()
    }

    private fun sendUpdateRequest() {
        subscribeWaitForSendRequest?.unsubscribe()
        // Each call restarts a 1000 ms timer, so dragging a slider yields one request a second
        // after the last move.
        subscribeWaitForSendRequest = ToolsThreads.main(1000L) {
            if (Navigator.getCurrent() != this) return@main
            sendUpdateRequestNow()
        }
    }

    private fun sendUpdateRequestNow() {
        subscribeWaitForSendRequest?.unsubscribe()
        if (finalRequestSend) return
        if (mustFinish) finalRequestSend = true

        val r = System.currentTimeMillis()
        requestKey_2 = r

        RVideoInfoSet(device, currentParams)
            .onComplete {
                if (r != requestKey_2) return@onComplete
                if (Navigator.getCurrent() != this) return@onComplete
                // For a finish without Save, the following reloadImage still runs but first checks
                // whether this screen is current.
                if (mustFinish) Navigator.remove(this)
                if (mustMessage) ToolsToast.show(R.string.app_settings_saved)
                else reloadImage()

            }
            .onError {
                if (r != requestKey_2) return@onError
                if (Navigator.getCurrent() != this) return@onError

                // Any failed send closes the screen, whether or not mustFinish was set.
                ToolsToast.show(R.string.app_error_not_available_device)
                Navigator.remove(this)
            }
            .send()
    }

}
