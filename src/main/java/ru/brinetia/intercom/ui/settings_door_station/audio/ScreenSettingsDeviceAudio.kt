/*
 * Shows and edits a door station's audio levels on four seek bars, loading the current
 * SettingAudio before the screen opens and sending the edited values back on save. The constructor
 * wires the save button and lays out the sliders through updateParams. Which fields the sliders
 * map to depends on which SettingAudio values are above -1, and saveSettings reads them back with
 * the same mapping.
 */
package ru.brinetia.intercom.ui.settings_door_station.audio

import android.view.View

import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsApi
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.settings.Settings
import com.evsaria.dev.android.views.settings.SettingsSeek
import com.evsaria.dev.android.views.settings.SettingsTitle

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.http.audio.RAudioInfoGet
import ru.brinetia.intercom.controllers.api.http.audio.RAudioInfoSet
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.device.SettingAudio

class ScreenSettingsDeviceAudio(
        val device: Device,
        val params: SettingAudio
) : Screen(R.layout.screen_device_settings_audio) {

    companion object {
        /**
         * The screen is built only from a successful RAudioInfoGet response, so params starts as
         * the response's setting; on error no screen opens and only a toast is shown.
         */
        fun start(device: Device) {
            ToolsApi.sendProgressDialog(
                    RAudioInfoGet(device)
                    .onResponse { Navigator.to(ScreenSettingsDeviceAudio(device, it.setting)) }
                    .onError { ToolsToast.show(R.string.app_error_not_available_device) }
            )
        }
    }

    private val vTitle1: SettingsTitle = findViewById(R.id.vTitle1)
    private val vTitle2: SettingsTitle = findViewById(R.id.vTitle2)

    private val vSet1: SettingsSeek = findViewById(R.id.vSet1)
    private val vSet2: SettingsSeek = findViewById(R.id.vSet2)
    private val vSet3: SettingsSeek = findViewById(R.id.vSet3)
    private val vSet4: SettingsSeek = findViewById(R.id.vSet4)

    private val vDef: Settings = findViewById(R.id.vDef)
    private val vSave: View = findViewById(R.id.vSave)

    /**
     * Set when a save request fails and never cleared; while true, saveSettings skips its
     * no-change shortcut and sends the request.
     */
    private var unsent = false

    init {

        vSave.setOnClickListener { saveSettings() }

        updateParams(params)
    }

    /**
     * Picks one of three layouts: multi-panel when micMulti and volumeMulti are both above -1,
     * talk mode when volume and volumeTalk are, otherwise a plain mic and volume pair. Example:
     * micMulti=5, volumeMulti=-1, volume=10, volumeTalk=8 fails the first test and takes the talk
     * layout.
     */
    private fun updateParams(params: SettingAudio) {

        vDef.setOnClickListener { setDefaultSettings() }

        if(params.micMulti > -1 && params.volumeMulti > -1){

            vSet1.setLineVisible(false)
            vSet3.setLineVisible(false)

            vSet1.progress = params.mic
            vSet2.progress = params.volume

            vSet3.progress = params.micMulti
            vSet4.progress = params.volumeMulti

            vTitle1.setTitle(R.string.app_device_single_panel)
            vTitle2.setTitle(R.string.app_device_multi_panel)

            vSet1.setTitle(R.string.device_audio_mic)
            vSet2.setTitle(R.string.device_audio_volume)

            vSet3.setTitle(R.string.device_audio_mic)
            vSet4.setTitle(R.string.device_audio_volume)

            // Only the volume sliders get a live level icon; the mic sliders keep the fixed mic
            // icon set below.
            vSet2.setOnProgressChanged { updateIcon(vSet2) }
            vSet4.setOnProgressChanged { updateIcon(vSet4) }

            vSet1.setIcon(R.drawable.ic_mic_white_24dp)
            vSet2.setIcon(R.drawable.ic_volume_up_white_24dp)
            vSet3.setIcon(R.drawable.ic_mic_white_24dp)
            vSet4.setIcon(R.drawable.ic_volume_up_white_24dp)

            // Replaces the plain volume icon set just above with one matching the starting level.
            updateIcon(vSet2)
            updateIcon(vSet4)

        }else if(params.volume > -1 && params.volumeTalk > -1){

            vSet1.setLineVisible(false)
            vSet3.setLineVisible(false)

            vSet1.progress = params.mic
            // In this layout the first pair holds mic levels while waiting and while speaking and
            // the second pair the matching volumes, so vSet2 holds micTalk rather than volume.
            vSet2.progress = params.micTalk
            vSet3.progress = params.volume
            vSet4.progress = params.volumeTalk

            vTitle1.setTitle(R.string.device_audio_mic)
            vTitle2.setTitle(R.string.device_audio_volume)

            vSet1.setTitle(R.string.device_in_wait)
            vSet2.setTitle(R.string.device_in_speak)
            vSet3.setTitle(R.string.device_in_wait)
            vSet4.setTitle(R.string.device_in_speak)

            vSet3.setOnProgressChanged { updateIcon(vSet3) }
            vSet4.setOnProgressChanged { updateIcon(vSet4) }

            vSet1.setIcon(R.drawable.ic_mic_white_24dp)
            vSet2.setIcon(R.drawable.ic_mic_white_24dp)
            vSet3.setIcon(R.drawable.ic_volume_up_white_24dp)
            vSet4.setIcon(R.drawable.ic_volume_up_white_24dp)

            updateIcon(vSet3)
            updateIcon(vSet4)

        }else {

            vSet1.progress = params.mic
            vSet2.progress = params.volume

            // This layout has no second pair, so both titles and vSet3 and vSet4 are hidden.
            vTitle1.visibility = View.GONE
            vTitle2.visibility = View.GONE
            vSet3.visibility = View.GONE
            vSet4.visibility = View.GONE

            vSet1.setTitle(R.string.device_audio_mic)
            vSet2.setTitle(R.string.device_audio_volume)
            vSet2.setOnProgressChanged { updateIcon(vSet2) }

            vSet1.setIcon(R.drawable.ic_mic_white_24dp)
            vSet2.setIcon(R.drawable.ic_volume_up_white_24dp)
            updateIcon(vSet2)

        }

    }

    /**
     * Maps a level to an icon: 14 and above shows volume up, 1 to 13 volume down, and 0 or less
     * mute; for example, progress 13 gives volume down.
     */
    private fun updateIcon(settings: SettingsSeek) {
        if (settings.progress > 13) settings.setIcon(R.drawable.ic_volume_up_white_24dp)
        else if (settings.progress > 0) settings.setIcon(R.drawable.ic_volume_down_white_24dp)
        else settings.setIcon(R.drawable.ic_volume_mute_white_24dp)
    }

    /**
     * Redraws the sliders from a fresh SettingAudio filled by setDefault; params itself is not
     * replaced, so saveSettings still compares against and writes into the loaded values.
     */
    fun setDefaultSettings() {
        val audio = SettingAudio()
        audio.setDefault(device, params)
        updateParams(audio)
    }

    private fun saveSettings() {

        // Same branch order as updateParams: the multi-panel layout is saved as multi-panel.
        if(!(params.micMulti > -1 && params.volumeMulti > -1) && params.volume > -1 && params.volumeTalk > -1){

            // When no slider differs from params and no earlier request failed, the screen closes
            // with the saved toast and no request is sent.
            if (!unsent && params.mic == vSet1.progress && params.micTalk == vSet2.progress && params.volume == vSet3.progress && params.volumeTalk == vSet4.progress) {
                Navigator.remove(this)
                ToolsToast.show(R.string.app_settings_saved)
                return
            }

            // params is mutated before the request; if RAudioInfoSet fails, this screen's params
            // already hold the unsent values, so the next save always sends the request.
            params.mic = vSet1.progress
            params.micTalk = vSet2.progress

            params.volume = vSet3.progress
            params.volumeTalk = vSet4.progress

        }else{

            // This branch also serves the plain two-slider layout, comparing and writing vSet3 and
            // vSet4 as micMulti and volumeMulti.
            if (!unsent && params.mic == vSet1.progress && params.volume == vSet2.progress && params.micMulti == vSet3.progress && params.volumeMulti == vSet4.progress) {
                Navigator.remove(this)
                ToolsToast.show(R.string.app_settings_saved)
                return
            }

            params.mic = vSet1.progress
            params.volume = vSet2.progress

            params.micMulti = vSet3.progress
            params.volumeMulti = vSet4.progress

        }

        // On success the screen is removed; on failure it stays open so the save can be retried.
        ToolsApi.sendProgressDialog(
                RAudioInfoSet(device, params)
                .onComplete {
                    Navigator.remove(this)
                    ToolsToast.show(R.string.app_settings_saved)
                }
                .onError {
                    unsent = true
                    ToolsToast.show(R.string.app_error_not_available_device)
                }
        )
    }

}
