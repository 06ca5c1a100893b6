package com.evsaria.dev.java.libs.http_api

import com.evsaria.dev.java.libs.api.ApiRequest
import com.evsaria.dev.java.libs.api.ApiResult
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

/**
 * An ApiRequest made by one HttpRequest, built anew for each send.
 */
abstract class HttpApiRequest : ApiRequest() {

    abstract fun instanceHttpRequest(): HttpRequest

    /**
     * Called with the built request just before it is sent, so subclasses can add headers.
     */
    protected open fun onHttpRequestReady(httpRequest: HttpRequest) {}

    override fun request(): ApiResult {
        // A fresh request on each call, so params or headers added by onHttpRequestReady never
        // pile up across sends.
        val httpRequest = instanceHttpRequest()
        onHttpRequestReady(httpRequest)
        return ApiResult(httpRequest.send())
    }

    /**
     * A socket timeout reaches the error callbacks as a TimeoutException.
     */
    override fun onError(ex: Exception) {
        // Only the message is carried over; the new TimeoutException has no cause and no original
        // stack trace.
        super.onError(if (ex is SocketTimeoutException) TimeoutException(ex.message) else ex)
    }

}
