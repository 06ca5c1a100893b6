/*
 * Confirms a push to the push server with a PUT of event 150. The JSON body carries the token,
 * service code, application id and the confirmed id.
 */
package ru.brinetia.intercom.controllers.api.http.push

import com.evsaria.dev.java.libs.http_api.HttpApiRequest
import com.evsaria.dev.java.libs.http_api.HttpRequest
import com.evsaria.dev.java.libs.json.Json

import ru.brinetia.intercom.app.Constants

class RPushConfirm(val token: String, val id: String, val serviceCode: Int) : HttpApiRequest() {

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest()
                .setUrl("${Constants.PUSH_SCHEME}://${Constants.PUSH_SERVER}/intercom/")
                .setPUT()
                .param("event", "150")
                .setJson(Json()
                        .put("token", token)
                        .put("serviceCode", serviceCode)
                        .put("application", Constants.APP_ID)
                        .put("id", id)
                )
    }
}
