/*
 * Receives Firebase Cloud Messaging pushes and forwards each one to ControllerPushGoogle.
 */
package ru.brinetia.intercom.controllers.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evsaria.dev.java.tools.ToolsThreads

class GoogleNotificationsReceiver : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The push is handed to ControllerPushGoogle through ToolsThreads.main instead of being
        // handled directly in this callback.
        ToolsThreads.main { ControllerPushGoogle.onPush(remoteMessage) }
    }

}
