/*
 * Registers this app's token for pushes from a set of intercoms by POSTing event 100 with their
 * MAC list. It asks the server for delivery confirmation.
 */
package ru.brinetia.intercom.controllers.api.http.push

import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.libs.http_api.HttpApiRequest
import com.evsaria.dev.java.libs.http_api.HttpRequest
import com.evsaria.dev.java.libs.json.Json
import com.evsaria.dev.java.libs.json.JsonArray

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.models.Device

class RPushDevicesSend(val pushSystem: String, val token: String, val deviceEntityList: ArrayList<Device>): HttpApiRequest() {

    override fun instanceHttpRequest(): HttpRequest {

        // This removes, in place, devices whose MAC lookup returns null, which changes the
        // caller's list. The i-- keeps the index on the element that shifts into the freed slot.
        // For example, if [A, null, B] is processed, index 1 is then checked again and holds B.
        var i = 0
        while (i < deviceEntityList.size) {
            if(deviceEntityList[i].getMac("", true) == null){
                Debug.err("Error: Device [${deviceEntityList[i]}] has null mac!")
                deviceEntityList.removeAt(i)
                i--
            }
            i++
        }

        // This deduplicates while keeping first-seen order; [m1, m2, m1] becomes [m1, m2].
        val macList = ArrayList<String?>()
        for(device in deviceEntityList) {
            val mac = device.getMac("", true)
            if (!macList.contains(mac)) macList.add(mac)
        }

        // Unlike the network requests, only a connection timeout is set here.
        return HttpRequest().setUrl("${Constants.PUSH_SCHEME}://${Constants.PUSH_SERVER}/intercom/")
                .param("event", "100")
                .setJson(Json()
                        .put("token", token)
                        .put("application", Constants.APP_ID)
                        .put("serviceCode", pushSystem)
                        .put("mac", JsonArray().put(macList))
                        .put("pushDeliveryConfirmation", 1)
                )
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setPOST()
    }

}
