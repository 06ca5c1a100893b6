/*
 * Sends ApiRequest objects, optionally tied to a loading indicator. The progress-dialog variants
 * hide the indicator in onFinish. sendSplash shows a transparent splash and navigates with the
 * screen built from the result. On error it shows a network alert, whose callback removes the
 * alert and calls sendSplash again with the same request.
 */
package com.evsaria.dev.android.tools

import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.NavigationAction
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.views.screens.SAlert
import com.evsaria.dev.android.views.splash.Splash
import com.evsaria.dev.android.views.splash.SplashProgressTransparent
import com.evsaria.dev.java.libs.api.ApiRequest
import com.evsaria.dev.java.libs.api.ApiResult

object ToolsApi {

    fun send(request: ApiRequest) {
        request.send()
    }

    fun sendProgressDialog(request: ApiRequest) {
        sendProgressDialog(ToolsView.showProgressDialog(), request)
    }

    fun sendProgressDialog(dLoading: Splash, request: ApiRequest) {
        request.onFinish { dLoading.hide() }.send()
    }

    fun sendSplash(action: NavigationAction, request: ApiRequest, onComplete: (ApiResult) -> Screen) {
        val transparent = SplashProgressTransparent()
        transparent.asSplashShow()
        request
                .onComplete { result ->
                    if (transparent.isHided) return@onComplete
                    Navigator.action(action, onComplete.invoke(result))
                }
                .onError {
                    if (transparent.isHided) return@onError
                    SAlert.showNetwork(action) { alert ->
                        Navigator.remove(alert)
                        // Each retry reuses the same request object and shows a new transparent
                        // splash.
                        sendSplash(action, request, onComplete)
                    }
                }
                .onFinish { transparent.hide() }
                .let { send(it) }
    }

}
