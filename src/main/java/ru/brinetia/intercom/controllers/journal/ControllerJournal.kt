/*
 * Writes entries to the app journal and tells the rest of the app that the journal changed. Each
 * log method picks a JournalLog.Types category and fills a localized string resource with its
 * arguments. It then goes through the addLog overloads. Each overload adds one default: color 0,
 * then the current time. The last overload builds a JournalLog, inserts it through the content
 * resolver and posts EventJournalUpdate. A color of 0 lets JournalLog give the entry its category
 * color.
 */
package ru.brinetia.intercom.controllers.journal

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.java.libs.eventBus.EventBus

import java.util.Date

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.models.events.EventJournalUpdate

object ControllerJournal {

    fun logAddDeviceErrorPassword(ip: String) {
        addLog(JournalLog.Types.ERROR, ToolsResources.s(R.string.logs_add_device_error_password,  ip))
    }

    fun logAddDeviceNotAvailable(ip: String) {
        addLog(JournalLog.Types.ERROR, ToolsResources.s(R.string.logs_add_device_not_available, ip))
    }

    fun logAddDevice(deviceName: String) {
        addLog(JournalLog.Types.SETTINGS,ToolsResources.s(R.string.logs_add_device, deviceName))
    }

    fun logSettings(changes: String) {
        addLog(JournalLog.Types.SETTINGS,changes)
    }

    fun logDeviceRemoved(deviceName: String) {
        addLog(JournalLog.Types.SETTINGS,ToolsResources.s(R.string.logs_remove_device,deviceName))
    }

    fun logAppStart() {
        addLog(JournalLog.Types.APPLICATION, ToolsResources.s(R.string.logs_start))
    }

    fun logDoorConnectionReestablished(ip: String) {
        // The ip is appended after a space instead of being passed as a format argument, unlike
        // the other log methods.
        addLog(JournalLog.Types.ERROR, ToolsResources.s(R.string.logs_restore_connect) + " " + ip)
    }

    fun logDoorConnectionLost(deviceName: String) {
        addLog(JournalLog.Types.ERROR,ToolsResources.s(R.string.logs_error_connect,deviceName))
    }

    fun logDoorOpen(deviceName: String, doorName: String) {
        addLog(JournalLog.Types.DOOR,ToolsResources.s(R.string.logs_open_door,deviceName,doorName))
    }

    fun logDoorClosed(deviceName: String, doorName: String) {
        addLog(JournalLog.Types.DOOR,ToolsResources.s(R.string.logs_close_door,deviceName,doorName))
    }

    fun logAppExit(time:Long) {
        // Takes the exit time from the caller instead of the current clock. Color 0 falls back to
        // the APPLICATION color.
        addLog(JournalLog.Types.APPLICATION,ToolsResources.s(R.string.logs_exit),0,time)
    }

    fun logBell(deviceName: String) {
        addLog(JournalLog.Types.BELL, ToolsResources.s(R.string.logs_bell, deviceName))
    }

    fun logBellSip(deviceName: String) {
        addLog(JournalLog.Types.BELL, ToolsResources.s(R.string.logs_bell_sip, deviceName))
    }

    fun logSipAccepted(sipName: String) {
        addLog(JournalLog.Types.BELL, ToolsResources.s(R.string.logs_sip_accepted, sipName))
    }

    fun logSipCanceled(sipName: String) {
        addLog(JournalLog.Types.BELL, ToolsResources.s(R.string.logs_sip_canceled, sipName))
    }

    fun logSipBellStopped(sipName: String) {
        addLog(JournalLog.Types.BELL, ToolsResources.s(R.string.logs_sip_stopped, sipName))
    }

    fun logSipMissed(sipName: String) {
        // A missed call stays in the BELL category but is drawn in red_500. Without this, it would
        // get the default light_green_400 for BELL.
        addLog(JournalLog.Types.BELL, ToolsResources.s(R.string.logs_sip_missed, sipName), ToolsResources.getColor(R.color.red_500))
    }

    fun logSipDoorOpen(sipName: String, doorName: String) {
        addLog(JournalLog.Types.DOOR, ToolsResources.s(R.string.logs_sip_door_open, sipName, doorName))
    }

    fun logSipRegError() {
        addLog(JournalLog.Types.ERROR, ToolsResources.s(R.string.logs_sip_reg_error))
    }

    fun logSipRegSuccess() {
        addLog(JournalLog.Types.APPLICATION, ToolsResources.s(R.string.logs_sip_reg_success))
    }

    /**
     * This method and logPushMac both record push failures under the ERROR category.
     */
    fun logPushSip() {
        addLog(JournalLog.Types.ERROR, ToolsResources.s(R.string.logs_push_error_sip))
    }

    fun logPushMac() {
        addLog(JournalLog.Types.ERROR, ToolsResources.s(R.string.logs_push_error_mac))
    }

    fun addLog(type: String?, comment: String?) {
        // Color 0 is not stored as is: JournalLog's color setter swaps it for the category's
        // color.
        addLog(type, comment, 0)
    }

    fun addLog(type: String?, comment: String?, color: Int) {
        // Date().time is the current time in epoch milliseconds. logAppExit skips this overload so
        // it can supply its own time.
        addLog(type, comment, color, Date().time)
    }

    fun addLog(type: String?, comment: String?, color: Int, date: Long) {
        addLog(JournalLog(type, comment, date, color))
    }

    fun addLog(journalLog: JournalLog) {
        // Throws if SupAndroid.appContext was never set. The row is inserted before the event is
        // posted, so listeners that reload the journal can see it.
        SupAndroid.appContext!!.contentResolver.insert(Contract.Logs.CONTENT_URI, journalLog.asContentValues())
        EventBus.post(EventJournalUpdate())
    }

}
