/*
 * Handles incoming push messages and keeps the push server up to date with this phone's push
 * tokens, device list and SIP settings. onPush logs the payload and skips repeated message ids
 * using a stored list of recent ids. It confirms receipt to the server, then hands the data to
 * call handling or to a door-station refresh. Both token-refresh callbacks re-send devices to each
 * push provider that has a token, and re-send SIP settings through FCM only.
 * showSoftwareDialogIfNeed warns about door stations that cannot receive pushes.
 */
package ru.brinetia.intercom.controllers.push

import android.content.Context

import com.dev.media.utils.NetHelper
import com.dev.support.settings.SipSettings
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsIntent
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.libs.debug.info
import com.evsaria.dev.java.libs.json.JsonArray

import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.app.ForkJPush
import ru.brinetia.intercom.controllers.api.http.push.RPushConfirm
import ru.brinetia.intercom.controllers.api.http.push.RPushDevicesSend
import ru.brinetia.intercom.controllers.api.http.push.RPushSipSend
import ru.brinetia.intercom.controllers.app.ControllerApp
import ru.brinetia.intercom.controllers.call.ControllerCall
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.journal.ControllerJournal
import ru.brinetia.intercom.controllers.network.ControllerNetwork
import ru.brinetia.intercom.controllers.sip.ControllerSip
import ru.brinetia.intercom.models.Device

object ControllerPush {

    fun init() {
        ForkJPush          .init()
        ControllerPushGoogle    .init()
    }

    fun onPush(data: Map<String, String>, sentTime: Long, token: String?, serviceCode: Int) {

        // Builds a single "key=value " string only for the log line; the copy into map below is
        // what parseCall receives.
        var mMsg = ""
        for (mK in data.keys)
            mMsg += "$mK=${data[mK]} "
        info("XPush", "ServiceCode[$serviceCode] content:$mMsg")

        val map = HashMap<String, Any?>()
        for (mK in data.keys)
            map[mK] = data[mK]

        if (data.containsKey("id")) {
            val id = data["id"] ?: System.currentTimeMillis().toString()
            // Duplicate filtering and confirmation only run when a token is present; without one
            // the push is still dispatched below but its id is neither confirmed nor recorded.
            if (token != null && token.isNotEmpty()) {
                // Skip pushes that were already received and confirmed
                if (containsPushId(id)) {
                    info("XPush", "Пуш получен повторно. [$id]")
                    return
                }

                RPushConfirm(token, id, serviceCode).onComplete {
                    info("XPush", "Получение пуша подтверждено")
                } .onError {
                    err("XPush", "Ошибка подтверждения пуша $it")
                } .send()

                // The id is recorded without waiting for onComplete, so a push whose confirmation
                // fails is still treated as already seen on redelivery.
                addPushId(id)
            }
        } else{
            err("-----------------------------------------")
            err("-----------------------------------------")
            err("------------ XPush without ID ------------")
            err("-----------------------------------------")
            err("-----------------------------------------")
        }


        // Call data takes priority: a payload with sipAddress or mac goes to parseCall even if it
        // also has routine, and parseCall acts only on a non-empty mac.
        if (map.containsKey("sipAddress") || data.containsKey("mac")) parseCall(map)
        else if (map.containsKey("routine")) makeRoutine()
    }

    fun parseCall(data: HashMap<String, Any?>) {
        val mac = data["mac"]?.toString() ?: ""
        // A missing doorStationMode becomes 0, while a non-numeric value makes toInt throw.
        val doorStationMode = data["doorStationMode"]?.toString()?.toInt() ?: 0
        if (mac.isNotEmpty()) ControllerCall.onCallIp(mac, doorStationMode)
    }

    private fun makeRoutine() {
        // ControllerNetwork.update runs in the completion callback, so it starts only after the
        // door stations have been refreshed.
        ControllerDevices.updateAllDoorStations(false)  {
            ControllerNetwork.update()
        }
    }

    fun addPushId(id: String){
        val pushIds = ToolsStorage.getJsonArray("ControllerPush.push_ids") ?: JsonArray()
        // Null entries in the stored array become empty strings so the list can be rewritten as
        // plain strings.
        val list: MutableList<String> = pushIds.strings.map { it ?: "" }.toMutableList()

        // Oldest ids are dropped first, before the append, so the list holds at most 501 ids. For
        // example, 500 stored ids remove nothing and reach 501. The next call trims back to 500
        // and then appends, giving 501 again.
        while (list.size > 500)
            list.removeAt(0)
        list.add(id)

        ToolsStorage.put("ControllerPush.push_ids", JsonArray().put(*list.toTypedArray()))
    }

    fun containsPushId(id: String): Boolean {
        val pushIds = ToolsStorage.getJsonArray("ControllerPush.push_ids") ?: JsonArray()
        // Linear scan over at most about 501 ids, read fresh from storage on each call.
        return pushIds.strings.any { it == id }
    }

    //
    //  Токен
    //

    fun onFnsTokenRefresh() {
        // Both refresh paths do the same thing, since either token may have changed what the
        // server has on record.
        sendDevices()
        sendSip()
    }

    fun onJPushTokenRefresh() {
        sendDevices()
        sendSip()
    }

    fun sendDevices() {
        val devices = ControllerDevices.getAllDevices(true)

        // Each provider is handled on its own, so a missing FCM token does not stop the JPush
        // update below.
        val fcmToken = ControllerPushGoogle.getTokenNow()
        if (fcmToken == null || fcmToken.isEmpty()) info("XPush", "No FCM token, skip update devices.")
        else {
            info("XPush", "Send Devices FCM [$fcmToken]")
            RPushDevicesSend(Constants.PUSH_FCM, fcmToken, devices)
                .onError { ControllerJournal.logPushMac() }
                .send()
        }

        val jpushToken = ForkJPush.getTokenNow()
        if (jpushToken == null || jpushToken.isEmpty()) info("XPush", "No JPush token, skip update devices.")
        else {
            info("XPush", "Send Devices JPush [$jpushToken]")
            RPushDevicesSend(Constants.PUSH_JPSH, jpushToken, devices)
                .onError { ControllerJournal.logPushMac() }
                .send()
        }

    }


    fun sendSip() {

        val sip = ControllerSip.instanceSipSettings() ?: SipSettings()
        // When SIP is disabled the server gets an empty login, and without P2P it gets an empty IP
        // instead of the local address.
        if (!ControllerSip.isSipEnabled()) sip.login = ""
        val myIp = if (ControllerSip.isSipP2PEnabled()) NetHelper.getLocalIpAddress() ?: "" else ""

        // Only FCM receives SIP settings; a JPush token is not used here.
        val fcmToken = ControllerPushGoogle.getTokenNow()
        if (fcmToken == null || fcmToken.isEmpty()) info("XPush", "No FCM token, skip update sip.")
        else {
            info("XPush", "Send Sip FCM [$fcmToken]")
            RPushSipSend(Constants.PUSH_FCM, fcmToken, sip, myIp)
                .onError { ControllerJournal.logPushSip() }
                .send()
        }
    }

    //
    //  UI
    //

    fun showSoftwareDialogIfNeed(viewContext: Context) {
        val devices = ControllerDevices.getAllDevices(true)
        val outdatedDevices = ArrayList<Device>()

        // A door station counts as outdated only if it reports a software version but not push
        // support.
        for (d in devices) if (d.softwareVersion.isNotEmpty()  && d.deviceType == Device.DeviceType.DOOR_STATION && !d.isPushSupport) outdatedDevices.add(d)
        if (outdatedDevices.isEmpty()) return

        // Names are joined one per line, e.g. "Gate\nEntrance" for two stations.
        var names = outdatedDevices[0].name
        for(i in 1 until outdatedDevices.size) names += "\n"+outdatedDevices[i].name

        // The dialog cannot be dismissed by cancelling. The call button gets a label only for
        // Russian language in the isBrinetia app; otherwise null is passed for it.
        SplashAlert()
            .setCancelable(false)
            .setTitle(R.string.app_attention)
            .setText(ToolsResources.s(R.string.app_message_push_support, names))
            .setOnInfo(R.string.app_ok)
            .setOnCancel(if(ToolsAndroid.getLanguageCode() == "ru" && ControllerApp.isBrinetia()) ToolsResources.s(R.string.app_call) else null) {
                // If no app can handle the phone or mail intent, a toast is shown instead.
                ToolsIntent.startPhone(ToolsResources.s(R.string.about_phone)) { ToolsToast.show(R.string.app_error_appropriate_app) }
            }
            .setOnEnter(R.string.app_mail) {
                ToolsIntent.startMail(ToolsResources.s(R.string.about_email)) { ToolsToast.show(R.string.app_error_appropriate_app) }
            }
            .asDialogShow()
    }

}
