/*
 * Fetches the intercom's network settings with a GET to its network CGI and parses the reply into
 * a Response. Response reads its push, cloud proxy, port, MAC and IP fields once, while it is
 * being constructed.
 */
package ru.brinetia.intercom.controllers.api.http.network

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RNetworkInfoGet(device: Device) : RIntercomRequest<RNetworkInfoGet.Response>(device) {

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl("${getServer()}/cgi-bin/network_cgi?action=get")
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setReadTimeout(Constants.REQUEST_TIMEOUT)
                .setGET()
    }

    override fun instanceResponse(result: ApiResult) = Response(result)

    class Response(result: ApiResult) : RIntercomResponse(result){

        var pushMainServer = ""
        var cloudProxy = ""
        var pushOpen = -1
        var ip = ""
        // Property initializers run in declaration order before init. So supportPush is set here
        // from whether the key is present at all, and init then overwrites the other defaults.
        var supportPush = containsInResponse("PushKitSwitch")
        var pushAltServer: String? = ""
        var dataPort = 0
        var port = 0
        var macAddress: String? = ""

        init {
            // Only the exact value open gives 1. Any other value, or a missing key read as the
            // empty default, gives 0, so the -1 default never survives construction.
            pushOpen = if (string("PushKitSwitch", "") == "open") 1 else 0
            pushMainServer = string("PushKitMainServer") ?: ""
            pushAltServer = string("PushKitAltServer")?:""

            cloudProxy = string("CloudProxy") ?: ""

            dataPort = integer("DataPort")
            port = integer("Port")
            macAddress = string("MACAddress") ?: ""
            ip = string("IPAddress") ?: ""

        }
    }
}
