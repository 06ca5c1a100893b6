/*
 * Sends an account update to the device's pwdgrp_cgi endpoint that sets the device user's password
 * to the given one. When base64Mode is set, both the username and the password are Base64-encoded
 * before they are added as parameters. onRawResponse checks the reply text before the base
 * handling runs and turns a known user-not-found message into an exception.
 */
package ru.brinetia.intercom.controllers.api.http.account

import android.util.Base64

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RAccountPasswordChange(
    device: Device,
    val password: String,
    val base64Mode: Boolean,
) : RIntercomRequest<RAccountPasswordChange.Response>(device) {

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest()
                .setUrl("${getServer()}/cgi-bin/pwdgrp_cgi")
                .param("action", "update")
                .param("password", if (!base64Mode) password else Base64.encodeToString(password.toByteArray(), Base64.NO_WRAP))
                .param("username", if (!base64Mode) device.user else Base64.encodeToString(device.user.toByteArray(), Base64.NO_WRAP))
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setReadTimeout(Constants.REQUEST_TIMEOUT)
                .setGET()
    }

    override fun onRawResponse(result: ApiResult) {
        // This match is case-sensitive, unlike containsInResponse, and the throw happens before
        // super.onRawResponse runs.
        if(result.text.contains("The user doesn't find")){
            throw IllegalAccessException("The user doesn't find")
        }
        super.onRawResponse(result)
    }

    override fun instanceResponse(result: ApiResult): RAccountPasswordChange.Response {
        return RAccountPasswordChange.Response(result)
    }

    class Response(result: ApiResult) : RIntercomResponse(result) {

    }
}
