package ru.brinetia.intercom.controllers.push

import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.libs.debug.info
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

import ru.brinetia.intercom.app.Constants

/**
 * Firebase side of the pushes: keeps the FCM token and hands received messages to ControllerPush.
 */
object ControllerPushGoogle {

    private const val KEY_TOKEN = "ControllerPushGoogle.token"

    fun init() {
        // The token arrives asynchronously, so init returns before it is stored.
        updateToken()
    }

    fun onTokenRefresh() {
        updateToken()
    }

    fun getTokenNow(): String? = ToolsStorage.getString(KEY_TOKEN, null)

    fun onPush(m: RemoteMessage) {
        // The token is null until the first fetch succeeds.
        ControllerPush.onPush(m.data, m.sentTime, getTokenNow(), Constants.PUSH_SERVICE_CODE_FCM)
    }

    /**
     * The new token is stored before the push server is told about it, since ControllerPush reads
     * it through getTokenNow.
     */
    private fun updateToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            if (token == null) {
                err("XPush", "FCM token not received")
                return@addOnCompleteListener
            }
            info("XPush", "FCM token [$token]")
            ToolsStorage.put(KEY_TOKEN, token)
            ControllerPush.onFnsTokenRefresh()
        }
    }
}
