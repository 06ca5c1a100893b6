/*
 * Handles app shutdown and tracks whether the user started the app, keeping a closed flag and a
 * close time in ToolsStorage and logging starts and exits to ControllerJournal. exitByUser logs
 * the exit, marks the app closed and then calls exit, which stops background work and waits for
 * SIP deregistration before exitNow ends the task and the process. setCloseTime stores a close
 * time only while startByUser is set, and onAppStartByUser logs any such stored time as an exit at
 * the next user start.
 */
package ru.brinetia.intercom.controllers.app

import android.os.Build
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.java.libs.debug.Debug
import kotlin.system.exitProcess
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork
import ru.brinetia.intercom.controllers.journal.ControllerJournal
import ru.brinetia.intercom.controllers.notifications.ControllerNotifications
import ru.brinetia.intercom.controllers.sip.ControllerSip

object ControllerApp {

    val CONTROLLER_APP_CLOSED = "CONTROLLER_APP_CLOSED"
    val CONTROLLER_APP_CLOSED_TIME = "CONTROLLER_APP_CLOSED_TIME"

    /**
     * Held only in memory, so a new process starts with it false until onAppStartByUser runs.
     */
    var startByUser = false

    /**
     * This value is fixed, so isSafe returns true and isBrinetia and isNoname return false.
     */
    fun getAppId() = "pl.safe.intercom"

    fun isBrinetia() = getAppId() == ID_BRINETIA

    fun isSafe() = getAppId() == ID_SAFE

    fun isNoname() = getAppId() == ID_NONAME

    fun exitByUser() {
        ControllerJournal.logAppExit(System.currentTimeMillis())
        ToolsStorage.put(CONTROLLER_APP_CLOSED, true)
        ControllerNotifications.hideAll()
        exit()
    }

    fun exit() {
        ControllerBackgroundWork.stop()
        ControllerSip.removeRegistrationForExit {
            exitNow()
        }
    }

    private fun exitNow() {
        startByUser = false
        // finishAndRemoveTask needs API 21 or later, so older versions only finish the activity,
        // and both calls are skipped when no activity is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) SupAndroid.activity?.finishAndRemoveTask()
        else SupAndroid.activity?.finish()
        try {
            // Exits with status 1; if exitProcess throws, the Throwable is only logged.
            exitProcess(1)
        } catch (e: Throwable) {
            Debug.err(e)
        }
    }

    //
    //  Tools
    //

    fun onAppStartByUser() {
        startByUser = true
        ToolsStorage.put(CONTROLLER_APP_CLOSED, false)
        // A nonzero time was saved by setCloseTime in an earlier run; it is logged as that run's
        // exit and reset to 0 so that it is logged only once.
        val time = ToolsStorage.getLong(CONTROLLER_APP_CLOSED_TIME, 0)
        if (time != 0L) {
            ControllerJournal.logAppExit(time)
            ToolsStorage.put(CONTROLLER_APP_CLOSED_TIME, 0L)
        }
        ControllerJournal.logAppStart()
    }

    fun setCloseTime() {
        // Stores 0 when the app was not started by the user, and onAppStartByUser treats 0 as
        // nothing to log.
        ToolsStorage.put(CONTROLLER_APP_CLOSED_TIME, if (ControllerApp.isStartByUser()) System.currentTimeMillis() else 0L)
        ToolsStorage.getLong(CONTROLLER_APP_CLOSED_TIME, 0)
    }

    /**
     * Returns true when the key has never been written.
     */
    fun isClosed() = ToolsStorage.getBoolean(CONTROLLER_APP_CLOSED, true)

    fun isStartByUser() = startByUser

    val ID_BRINETIA = "ru.brinetia.intercom"
    val ID_SAFE = "pl.safe.intercom"
    val ID_NONAME = "en.noname.intercom"

}
