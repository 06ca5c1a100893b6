/*
 * A device-list card shows one device's name, type icon, settings button, snapshot, online status
 * and SD-card icon, and opens video when tapped. At construction it subscribes to three event
 * types on the event bus and ignores events for other device ids: snapshot and status events call
 * update(), while SD-card events call updateSdCard(). bindView fills the views; door stations go
 * through checkAuth, which loads a snapshot only when connected, and cameras load one directly.
 * Each binding stamps a nanoTime tag on vSetting, and snapshot callbacks act only while that tag
 * is still current.
 */
package ru.brinetia.intercom.ui.device_list

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsApi
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.cards.Card
import com.evsaria.dev.android.views.splash.SplashMenu
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.libs.eventBus.EventBusSubscriber

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.http._root.UnsupportedModelException
import ru.brinetia.intercom.controllers.api.http.system.RSystemInfoGet
import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.events.EventDeviceChangedConnectionStatus
import ru.brinetia.intercom.models.events.EventDeviceChangedSdCard
import ru.brinetia.intercom.models.events.EventSnapshotChanged
import ru.brinetia.intercom.ui.sd_card.WidgetSdCardCalendar
import ru.brinetia.intercom.ui.video.ScreenVideo

class CardDevice(val device: Device) : Card(R.layout.screen_device_list_card) {

    private val eventBus: EventBusSubscriber

    init {

        eventBus = EventBus
            .subscribe(EventSnapshotChanged::class) {
                if(device.id == it.deviceId) update()
            }
            .subscribe(EventDeviceChangedConnectionStatus::class) {
                // An event whose status equals the stored one is dropped, so update() runs only on
                // a real change; the new status is written into device first so the next bind
                // reads it.
                if(device.id != it.deviceId) return@subscribe
                if(device.status == it.status) return@subscribe
                device.status = it.status
                update()
            }
            .subscribe(EventDeviceChangedSdCard::class) {
                if(device.id != it.deviceId) return@subscribe
                // SD-card events always overwrite the flag and refresh only the SD icon, without
                // calling update().
                device.isSdCard = it.isSdCard
                updateSdCard()
            }

    }

    override fun bindView(view: View) {
        super.bindView(view)

        val vImage : ImageView = view.findViewById(R.id.vImage)
        val vType : ImageView = view.findViewById(R.id.vType)
        val vSetting : ImageView = view.findViewById(R.id.vSetting)
        val vName : TextView = view.findViewById(R.id.vName)
        val vStatus : TextView = view.findViewById(R.id.vStatus)

        // Marks this binding so snapshot callbacks from an earlier binding are ignored
        val tag = System.nanoTime()

        vSetting.tag = tag

        view.setOnClickListener { onClick() }

        // Placeholder image, grey background and transparent status text are the starting state
        // until a snapshot or checkAuth result arrives; for cameras the status text stays
        // invisible.
        vImage.setImageDrawable(ToolsResources.getDrawable(R.drawable.img_empty_photo))
        vImage.setBackgroundColor(ToolsResources.getColor(R.color.grey_400))
        vStatus.setTextColor(Color.TRANSPARENT)

        vType.setImageResource(if (device.deviceType == Device.DeviceType.CAMERA) R.drawable.ic_camera_36dp else R.drawable.ic_door_station_36dp)

        vName.text = device.name
        vSetting.setOnClickListener { ControllerDevices.startDeviceSetting(device) }

        // In TV direct mode the settings icon is hidden and settings are reached through
        // showChooseDialog instead.
        vSetting.visibility = if (ToolsAndroid.isDirectToTV()) View.GONE else View.VISIBLE

        if(device.deviceType == Device.DeviceType.DOOR_STATION) checkAuth(device, tag)
        else reloadSnapshot(tag)

        updateSdCard()
    }


    private fun updateSdCard() {
        // Like checkAuth and reloadSnapshot, this returns silently when no view is bound.
        val view = view?:return
        val vSdCard : ImageView = view.findViewById(R.id.vSdCard)

        vSdCard.setOnClickListener { WidgetSdCardCalendar(device).asDialogShow() }
        // The icon shows only when both the SDK-wide flag and this device's flag are true.
        vSdCard.visibility = if (ControllerApiSdk.SD_CARD_IS_ENABLED && device.isSdCard) View.VISIBLE else View.GONE
    }

    private fun checkAuth(device: Device, tag: Long) {
        val view = view?:return
        val vImage : ImageView = view.findViewById(R.id.vImage)
        val vStatus : TextView = view.findViewById(R.id.vStatus)

        // A status other than CONNECT or DISCONNECT leaves the views as bindView set them and
        // loads no snapshot.
        if (device.status == Device.Status.CONNECT) {

            vStatus.text = ToolsResources.s(R.string.start_online)
            vStatus.setTextColor(ToolsResources.getColor(R.color.light_green_400))

            reloadSnapshot(tag)

        } else if (device.status == Device.Status.DISCONNECT) {
            vImage.setImageResource(R.drawable.img_empty_photo)
            vStatus.text = ToolsResources.s(R.string.start_offline)
            vStatus.setTextColor(ToolsResources.getColor(R.color.red_400))
            vImage.setBackgroundColor(ToolsResources.getColor(R.color.grey_400))
        }
    }

    private fun reloadSnapshot(tag: Long) {
        val view = view?:return

        val vImage : ImageView = view.findViewById(R.id.vImage)
        val vSetting : ImageView = view.findViewById(R.id.vSetting)

        // Both callbacks compare vSetting.tag with the captured tag: if the card is rebound with
        // tag B before the result for tag A arrives, the A result is ignored. A null bitmap falls
        // back to the placeholder.
        ControllerArchive.captureSnapshotFromCashOrDeviceMini(device, { bitmap ->
            if (vSetting.tag == tag) {
                if (bitmap != null) {
                    vImage.setBackgroundColor(ToolsResources.getColor(R.color.black))
                    vImage.setImageBitmap(bitmap)
                } else {
                    vImage.setBackgroundColor(ToolsResources.getColor(R.color.grey_400))
                    vImage.setImageResource(R.drawable.img_empty_photo)
                }
            }
        }, {
            Debug.err(it)
            if (vSetting.tag == tag) {
                vImage.setBackgroundColor(ToolsResources.getColor(R.color.grey_400))
                vImage.setImageResource(R.drawable.img_empty_photo)
                // The failed request has marked this very device offline, so the status event
                // above finds nothing changed; the station's status is shown here.
                if (device.deviceType == Device.DeviceType.DOOR_STATION && device.status == Device.Status.DISCONNECT) checkAuth(device, tag)
            }
        })

    }

    fun onClick(){
        // TV direct mode asks through a menu; otherwise the video opens at once.
        if (ToolsAndroid.isDirectToTV()) showChooseDialog(device)
        else startVideo(device)
    }

    private fun showChooseDialog(device: Device) {
        SplashMenu()
            .add(R.string.device_list_leanback_online) { startVideo(device) }
            .add(R.string.device_list_leanback_setting) { ControllerDevices.startDeviceSetting(device) }
            .asDialogShow()
    }

    private fun startVideo(device: Device) {
        // Cameras open video directly with 0L; door stations first fetch system info behind a
        // progress dialog and navigate only when that request completes.
        if (device.deviceType == Device.DeviceType.CAMERA) {
            Navigator.to(ScreenVideo(device.id, 0L))
            return
        }
        ToolsApi.sendProgressDialog(
            RSystemInfoGet(device)
                .onComplete { Navigator.to(ScreenVideo(device.id, 0L)) }
                .onError { ToolsToast.show(if (it is UnsupportedModelException) R.string.app_not_support_model else R.string.app_error_not_available_device) })
    }
}
