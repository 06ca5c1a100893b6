/*
 * Registers SIP addresses for pushes by POSTing event 102 with the token, application id, service
 * code and delivery confirmation flag. The sipaddr array is built from the account address and a
 * local address.
 */
package ru.brinetia.intercom.controllers.api.http.push

import com.dev.support.settings.SipSettings
import com.evsaria.dev.java.libs.http_api.HttpApiRequest
import com.evsaria.dev.java.libs.http_api.HttpRequest
import com.evsaria.dev.java.libs.json.Json
import com.evsaria.dev.java.libs.json.JsonArray

import ru.brinetia.intercom.app.Constants

class RPushSipSend(val pushSystem: String,
                   val token: String,
                   val settings:SipSettings,
                   val localAddress: String) : HttpApiRequest() {

    override fun instanceHttpRequest(): HttpRequest {
        // The account address is login@address only when login is non-empty. An empty login yields
        // "" even if settings.address is set.
        val address = if (settings.login.isEmpty()) ""
        else "${settings.login}@${settings.address}"

        val json = Json()
                .put("token", token)
                .put("application", Constants.APP_ID)
                .put("serviceCode", pushSystem)
                .put("pushDeliveryConfirmation", 1)

        // There are four cases. Both empty gives []. Both set gives [login@host, local], with the
        // account address first. Only local gives [local]. Otherwise the array holds only the
        // account address.
        when {
            localAddress.isEmpty() && address.isEmpty() -> json.put("sipaddr", JsonArray())
            localAddress.isNotEmpty() && address.isNotEmpty() -> json.put("sipaddr", JsonArray().put(arrayOf(address, localAddress)))
            localAddress.isNotEmpty() -> json.put("sipaddr", JsonArray().put(arrayOf(localAddress)))
            else -> json.put("sipaddr", JsonArray().put(arrayOf(address)))
        }

        return HttpRequest()
                .setUrl("${Constants.PUSH_SCHEME}://${Constants.PUSH_SERVER}/intercom/")
                .param("event", "102")
                .setJson(json)
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setPOST()
    }
}
