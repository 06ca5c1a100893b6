/*
 * Notifies ControllerPushGoogle whenever Firebase reports that the instance ID token has been
 * refreshed.
 */
package ru.brinetia.intercom.controllers.push

import com.google.firebase.iid.FirebaseInstanceIdService

class GoogleNotificationsService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        ControllerPushGoogle.onTokenRefresh()
    }

}
