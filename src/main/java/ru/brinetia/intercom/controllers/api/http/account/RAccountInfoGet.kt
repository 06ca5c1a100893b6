/*
 * Builds a GET request that asks the device's pwdgrp_cgi endpoint for account data with
 * action=get, using the shared timeout for both connecting and reading. The raw reply is wrapped
 * in Response, which adds no accessors to the base key/value parsing.
 */
package ru.brinetia.intercom.controllers.api.http.account

import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.HttpRequest

import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.api.http._root.RIntercomRequest
import ru.brinetia.intercom.controllers.api.http._root.RIntercomResponse
import ru.brinetia.intercom.models.Device

class RAccountInfoGet(device: Device) : RIntercomRequest<RAccountInfoGet.Response>(device) {

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest()
                .setUrl("${getServer()}/cgi-bin/pwdgrp_cgi")
                .param("action", "get")
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setReadTimeout(Constants.REQUEST_TIMEOUT)
                .setGET()
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RIntercomResponse(result) {

    }
}
