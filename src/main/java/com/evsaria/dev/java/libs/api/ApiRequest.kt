package com.evsaria.dev.java.libs.api

import com.evsaria.dev.java.tools.ToolsThreads

/**
 * A request run off the main thread. Its result comes back on the main thread: onRawResponse,
 * then onResponse, which calls the onComplete callbacks and then the onFinish ones; or onError,
 * which calls the onError callbacks and then the onFinish ones. An exception thrown while the
 * result is handled goes to onError.
 */
abstract class ApiRequest {

    private val onComplete = ArrayList<(ApiResult) -> Unit>()
    private val onError = ArrayList<(Exception) -> Unit>()
    private val onFinish = ArrayList<() -> Unit>()

    /**
     * Does the request itself; runs on a background thread.
     */
    protected abstract fun request(): ApiResult

    fun onComplete(onComplete: (ApiResult) -> Unit): ApiRequest {
        this.onComplete.add(onComplete)
        return this
    }

    fun onError(onError: (Exception) -> Unit): ApiRequest {
        this.onError.add(onError)
        return this
    }

    fun onFinish(onFinish: () -> Unit): ApiRequest {
        this.onFinish.add(onFinish)
        return this
    }

    open fun send() {
        ToolsThreads.thread {
            try {
                val result = request()
                // Result handling moves to the main thread, so callbacks can touch views.
                ToolsThreads.main {
                    try {
                        onRawResponse(result)
                    } catch (e: Exception) {
                        // Exceptions thrown by onRawResponse or by the callbacks are routed to
                        // onError.
                        onError(e)
                    }
                }
            } catch (e: Exception) {
                // Failures of request() also reach onError, and on the main thread.
                ToolsThreads.main { onError(e) }
            }
        }
    }

    protected open fun onRawResponse(result: ApiResult) {
        onResponse(result)
    }

    protected open fun onResponse(r: ApiResult) {
        // Walking a copy lets a callback register more callbacks without disturbing this loop.
        for (c in ArrayList(onComplete)) c.invoke(r)
        finish()
    }

    protected open fun onError(ex: Exception) {
        for (c in ArrayList(onError)) c.invoke(ex)
        finish()
    }

    private fun finish() {
        // onFinish runs after the onComplete or onError callbacks.
        for (c in ArrayList(onFinish)) c.invoke()
    }

}
