/*
 * Builds the application settings screen, where each row opens a sub-screen, a dialog or a toggle
 * that writes straight into ControllerAppSettings or the other controllers. The constructor finds
 * the rows, wires their click handlers and fills their subtitles from the current stored values.
 * EventBus subscriptions, together with onResume, keep the SIP status icon, the ringtone and the
 * bell schedule subtitle up to date after edits made elsewhere. Snapshots of a few settings are
 * taken at construction, and each onPause compares them with the stored values so that only
 * changes since the previous pause reach the journal.
 */
package ru.brinetia.intercom.ui.app_settings

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.dev.support.media.audio.ControllerAudio
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsPermission
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.settings.Settings
import com.evsaria.dev.android.views.settings.SettingsCheckBox
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.android.views.splash.SplashMenu
import com.evsaria.dev.android.views.splash.SplashRadioButtons
import com.evsaria.dev.android.views.splash.SplashSeekDiscrete
import com.evsaria.dev.java.classes.StringLinker
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.tools.ToolsDate

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.app.ControllerAppSettings
import ru.brinetia.intercom.controllers.bell_schedule.ControllerBellSchedule
import ru.brinetia.intercom.controllers.bug_report.ControllerBugReport
import ru.brinetia.intercom.controllers.journal.ControllerJournal
import ru.brinetia.intercom.controllers.sip.ControllerSip
import ru.brinetia.intercom.models.events.EventBellScheduleAdd
import ru.brinetia.intercom.models.events.EventBellScheduleChanged
import ru.brinetia.intercom.models.events.EventBellScheduleRemove
import ru.brinetia.intercom.models.events.EventSipStatusChanged
import ru.brinetia.intercom.ui._root.GUI
import ru.brinetia.intercom.ui.app_settings.bell_schedule.ScreenBellSchedule
import ru.brinetia.intercom.ui.app_settings.disturb.WidgetChooseDateTime
import ru.brinetia.intercom.ui.app_settings.error_notification.ScreenErrorNotification
import ru.brinetia.intercom.ui.app_settings.expand_on_call.WidgetExpandOnCall
import ru.brinetia.intercom.ui.app_settings.ringtone.ScreenRingtoneChange
import ru.brinetia.intercom.ui.app_settings.sip.ScreenSipSettings

class ScreenApplicationSettings : Screen(R.layout.screen_settings){

    /**
     * Subscriptions are registered when the screen is constructed; every bell schedule event
     * (change, add or remove) rebuilds the whole schedule subtitle, and a SIP status event
     * re-reads the registration state.
     */
    private val eventBus = EventBus
            .subscribe(EventSipStatusChanged::class){ onEventSipStatusChanged(it) }
            .subscribe(EventBellScheduleChanged::class){ resetBellSchedule() }
            .subscribe(EventBellScheduleAdd::class){ resetBellSchedule() }
            .subscribe(EventBellScheduleRemove::class){ resetBellSchedule() }


    /**
     * Rows come from the R.layout.screen_settings layout given to Screen, so these lookups rely on
     * that layout being inflated before field initialisers run.
     */
    private val sipAccount: Settings = findViewById(R.id.sip_account)
    private val settingsBell: SettingsCheckBox = findViewById(R.id.bell)
    private val settingsBellSchedule: Settings = findViewById(R.id.bell_schedule)
    private val settingsDisturb: Settings = findViewById(R.id.disturb)
    private val settingsRingtone: Settings = findViewById(R.id.ringtone)
    private val vInfoNotification: Settings = findViewById(R.id.vInfoNotification)
    private val settingsExpandOnCall: Settings = findViewById(R.id.expand_on_call)
    private val settingsNotifications: Settings = findViewById(R.id.notifications)
    private val settingsTalkMode: Settings = findViewById(R.id.talk_mode)
    private val settingsMic: Settings = findViewById(R.id.mic)
    private val settingsAutoSnapshot: SettingsCheckBox = findViewById(R.id.auto_snapshot)
    private val settingsArchiveStorageTime: Settings = findViewById(R.id.storage_time)
    private val vError: Settings = findViewById(R.id.vError)
    /**
     * Created in code, not taken from the layout, and attached to the SIP account row in init to
     * show the registration state.
     */
    private val vSipStatus = ImageView(context)
    private val vMenu: View = findViewById(R.id.vMenu)


    /**
     * Baselines for log(): each one holds the value that was last journaled (or the value at
     * construction), and the log helpers move it forward only when a change is recorded.
     */
    private var oldBell = ControllerAppSettings.isBell
    private var oldSchedules = ControllerBellSchedule.getAll()
    private var oldRingtonePath = ControllerAppSettings.ringtonePatch
    private var oldExpand = ControllerAppSettings.isExpandOnCall

    /**
     * Coming back from ScreenSipSettings or ScreenRingtoneChange resumes this screen, so the
     * registration icon and ringtone subtitle are re-read here, not only in init.
     */
    override fun onResume() {
        changeRegStatus()
        resetRingtone()
        super.onResume()
    }

    /**
     * Leaving the screen, for a sub-screen or away, journals what changed since the last time.
     */
    override fun onPause() {
        // Runs before super.onPause so that changes made on this screen are compared while the
        // snapshots still hold their earlier values.
        log()
        super.onPause()
    }

    /**
     * Handlers are wired first, then the current stored values are pushed into the rows; the mic,
     * archive and expand rows get no subtitle here.
     */
    init {

        GUI.initAppMenuFor(vMenu, true, false)

        //
        //  Sip Status Icon
        //

        sipAccount.setSubView(vSipStatus)
        // One 16dp value is used as both the icon's side length and, halved, its right margin; the
        // cast below only works if setSubView leaves FrameLayout.LayoutParams on the view.
        val padding = ToolsView.dpToPx(16).toInt()
        vSipStatus.layoutParams.width = padding
        vSipStatus.layoutParams.height = padding
        (vSipStatus.layoutParams as FrameLayout.LayoutParams).rightMargin = padding / 2

        //
        //  SIP
        //
        sipAccount.setOnClickListener { Navigator.to(ScreenSipSettings()) }

        //
        //  Bell
        //
        settingsBell.setOnClickListener { ControllerAppSettings.isBell = settingsBell!!.isChecked }

        //
        //  Bell Schedule
        //
        settingsBellSchedule.setOnClickListener { Navigator.to(ScreenBellSchedule()) }

        //
        //  Ringtone
        //
        settingsRingtone.setOnClickListener { Navigator.to(ScreenRingtoneChange()) }

        //
        //  Expand on Call
        //
        settingsExpandOnCall.setOnClickListener { showExpandOnCallDialog() }

        //
        //  Notifications
        //
        settingsNotifications.setOnClickListener { showNotificationDialog() }

        //
        //  Talk Mode
        //
        settingsTalkMode.setOnClickListener { showTalkModeDialog() }

        //
        //  Mic gain
        //
        settingsMic.setOnClickListener{showMicGainDialog()}


        //
        //  Auto Snapshot
        //
        settingsAutoSnapshot.setOnClickListener { ControllerAppSettings.isAutoSnapshot = settingsAutoSnapshot!!.isChecked }

        //
        //  Archive Storage Depth
        //
        settingsArchiveStorageTime.setOnClickListener {
            showArchiveStorageDepthDialog();
        }
        //
        //  Error
        //
        vError.setOnClickListener { onErrorClicked() }
        // Tapping the info row opens ScreenErrorNotification, while the error row sends a bug
        // report.
        vInfoNotification.setOnClickListener { Navigator.to(ScreenErrorNotification()) }

        //
        //  Disturb
        //
        settingsDisturb.setOnClickListener { onDisturbClicked() }

        // Setting the check state here does not go through the click listener, so the stored value
        // is not written back during init.
        settingsBell!!.isChecked = ControllerAppSettings.isBell
        resetDisturb()
        resetBellSchedule()
        resetRingtone()
        resetNotifications()
        resetTalkMoe()

        settingsAutoSnapshot!!.isChecked = ControllerAppSettings.isAutoSnapshot

    }

    /**
     * Needs write permission first; if it is refused, only a toast is shown and no report is sent.
     */
    fun onErrorClicked() {
        ToolsPermission.requestWritePermission(
                {
                    // The progress dialog stays up until sendReport calls back; it is hidden only
                    // in that callback.
                    val dialog = ToolsView.showProgressDialog()
                    ControllerBugReport.sendReport {
                        dialog.hide()

                    }
                }) { ToolsToast.show(R.string.app_error_permission_files) }
    }

    /**
     * Visibility and image are set independently: when SIP is disabled the icon is INVISIBLE, so
     * it still takes its space and keeps the row layout steady, but it still gets the image for
     * the current status.
     */
    private fun changeRegStatus(){
        vSipStatus.visibility = if (ControllerSip.isSipEnabled()) View.VISIBLE else View.INVISIBLE
        when(ControllerSip.getRegStatus()){
            ControllerSip.Status.UNREGISTER ->{
                vSipStatus.setImageResource(R.drawable.reg_state_offline)
            }
            ControllerSip.Status.IN_PROGRESS ->{
                vSipStatus.setImageResource(R.drawable.reg_state_in_progress)
            }
            ControllerSip.Status.REGISTERED ->{
                vSipStatus.setImageResource(R.drawable.reg_state_online)
            }
        }
    }

    /**
     * Entries are joined with "; " in a fixed order (bell, expand, ringtone, schedule); when
     * nothing changed the builder stays empty and nothing is journaled.
     */
    private fun log(){
        val s = StringLinker()
        s.setSplitter("; ")
        logBell(s)
        logExpand(s)
        logRingtone(s)
        logBellSchedule(s)
        if(!s.isEmpty()) ControllerJournal.logSettings(s.toString())
    }

    /**
     * Only a change against the snapshot adds text, and the snapshot is then updated so the same
     * change is not logged again on the next pause.
     */
    private fun logBell(s: StringLinker){
        if(oldBell != ControllerAppSettings.isBell){
            oldBell = ControllerAppSettings.isBell
            s.add(ToolsResources.s(if(ControllerAppSettings.isBell) R.string.logs_changes_incoming_call_enable else R.string.logs_changes_incoming_call_disable) )
        }
    }

    /**
     * Lists are compared by size first and then item by item through toString(), so any change in
     * order or content of equal-length lists is also reported; one line is added however many
     * entries differ.
     */
    private fun logBellSchedule(s: StringLinker){
        val schedules = ControllerBellSchedule.getAll()
        if(oldSchedules.size != schedules.size) {
            oldSchedules = ControllerBellSchedule.getAll()
            s.add(ToolsResources.s(R.string.logs_changes_schedule) )
            return
        }else{
            // Reached only when sizes match, so indexing schedules with the indices of
            // oldSchedules stays in range.
            for( i in oldSchedules.indices){
                if(oldSchedules[i].toString() != schedules[i].toString()) {
                    oldSchedules = ControllerBellSchedule.getAll()
                    s.add(ToolsResources.s(R.string.logs_changes_schedule) )
                    return
                }
            }
        }
    }

    /**
     * The stored value is compared by reference-free equality (Kotlin !=), so a null and a
     * non-null path count as a change.
     */
    fun logRingtone(s: StringLinker){
        if(oldRingtonePath != ControllerAppSettings.ringtonePatch){
            oldRingtonePath = ControllerAppSettings.ringtonePatch
            s.add(ToolsResources.s(R.string.logs_changes_incoming_sound) )
        }
    }

    /**
     * Same pattern as logBell: the text says whether expanding on call is now on or off.
     */
    fun logExpand(s: StringLinker){
        if(oldExpand != ControllerAppSettings.isExpandOnCall){
            oldExpand = ControllerAppSettings.isExpandOnCall
            s.add(ToolsResources.s(if(ControllerAppSettings.isExpandOnCall) R.string.logs_changes_expand_enable else R.string.logs_changes_expand_disable) )
        }
    }

    private fun onEventSipStatusChanged(e: EventSipStatusChanged){
        changeRegStatus()
    }

    //
    //  Disturb
    //

    private fun onDisturbClicked() {
        // A disturb time still in the future means the mode is active, so tapping offers to turn
        // it off; otherwise a menu offers how long to enable it.
        if (ControllerAppSettings.disturb > System.currentTimeMillis())
            SplashAlert()
                    .setText(R.string.settings_disturb_confirm)
                    .setOnCancel(R.string.app_cancel)
                    .setOnEnter(R.string.app_disable) {
                       // Zero is always in the past, so resetDisturb reads it as disabled.
                       ControllerAppSettings. disturb = (0)
                        resetDisturb()
                    }
                    .asDialogShow()
        else
            SplashMenu()
                    .add(R.string.settings_disturb_0) {
                        // Durations are in milliseconds: 1000 * 60 * 60 * 2 = 7,200,000 ms, i.e.
                        // two hours from now; the next entries use 8 and 24 hours.
                        ControllerAppSettings.disturb =(System.currentTimeMillis() + (1000 * 60 * 60 * 2))
                        resetDisturb()
                    }
                    .add(R.string.settings_disturb_1) {
                        ControllerAppSettings.disturb =(System.currentTimeMillis() + (1000 * 60 * 60 * 8))
                        resetDisturb()
                    }
                    .add(R.string.settings_disturb_2) {
                        ControllerAppSettings.disturb =(System.currentTimeMillis() + (1000 * 60 * 60 * 24))
                        resetDisturb()
                    }
                    .add(R.string.settings_disturb_3) {
                        // The last option lets the user pick an exact end time, which is stored as
                        // given without checking that it lies in the future; a past time simply
                        // shows as disabled.
                        WidgetChooseDateTime()
                                .setOnCancel(R.string.app_cancel)
                                .setOnEnter(R.string.app_choose) { _, time ->
                                    ControllerAppSettings.disturb =(time);
                                    resetDisturb()
                                }
                                .asDialogShow()
                    }
                    .asDialogShow()
    }

    /**
     * Anything strictly before now reads as disabled; a value equal to now still shows the target
     * time.
     */
    private fun resetDisturb() {
        val disturbDate = ControllerAppSettings.disturb
        if (disturbDate < System.currentTimeMillis()) {
            settingsDisturb!!.setSubtitle(R.string.settings_disturb_disabled)
        } else {
            settingsDisturb!!.setSubtitle(ToolsResources.s(R.string.settings_disturb_target_time, ToolsDate.dateToString(disturbDate)))
        }
    }

    //
    //  Bell Schedule
    //

    private fun resetBellSchedule() {
        // Inactive entries are skipped; each active entry becomes onTime() followed by daysString
        // in brackets, one per line.
        val list = ControllerBellSchedule.getAll()
        var subtitle = ""
        for (m in list) {
            if (m.active) {
                // The newline is added only between entries, so there is no leading or trailing
                // line break.
                if (subtitle.length > 0) subtitle += "\n"
                subtitle += m.onTime() + " (" + m.daysString + ")"
            }
        }
        // An empty list, or one with no active entries, shows the "all" string in brackets.
        if (subtitle.length == 0) subtitle += "(" + ToolsResources.s(R.string.settings_schedule_all) + ")"

        settingsBellSchedule.setSubtitle(subtitle)
    }

    //
    //  Ringtone
    //
    fun resetRingtone() {
        // The row only shows the name; the path kept for the journal is a separate value,
        // ringtonePatch.
        settingsRingtone.setSubtitle(ControllerAppSettings.ringtoneName)
    }

    //
    //  Expand On Call
    //
    private fun showExpandOnCallDialog() {
        // The widget handles its own saving; this screen sets no subtitle for this row and only
        // journals the change through logExpand.
        WidgetExpandOnCall().asDialogShow()
    }


    /**
     * One flag picks between two labels: only incoming calls, or all notifications.
     */
    private fun resetNotifications() {
        settingsNotifications.setSubtitle(ToolsResources.s(if (ControllerAppSettings.isOnlyIncoming) R.string.setting_notification_incoming else R.string.setting_notification_all))
    }

    /**
     * The choice is saved as soon as it changes in onChange; the enter button is given only its
     * label here.
     */
    private fun showNotificationDialog() {
        SplashRadioButtons()
                .add(R.string.setting_notification_all).checked(!ControllerAppSettings.isOnlyIncoming)
                .add(R.string.setting_notification_incoming).checked(ControllerAppSettings.isOnlyIncoming)
                .onChange { _, `val` ->
                    ControllerAppSettings.isOnlyIncoming = `val`
                    resetNotifications()
                    ToolsToast.show(R.string.app_settings_saved)
                }
                .setOnEnter(R.string.app_save)
                .setTitle(R.string.settings_item_app_activity_5)
                .asDialogShow()
    }

    //
    //  Talk Mode
    //

    private fun resetTalkMoe() {
        // The subtitle reflects isDuplex alone: true shows duplex, false half-duplex.
        settingsTalkMode.setSubtitle(ToolsResources.s(if (ControllerAppSettings.isDuplex) R.string.settings_talk_mode_duplex else R.string.settings_talk_mode_halfduplex))
    }

    /**
     * isDuplex is stored as the negation of the callback value, so a false value asks for duplex;
     * on devices without an echo canceller that choice first goes through showTalkAlert.
     */
    private fun showTalkModeDialog() {
        SplashRadioButtons()
                .add(R.string.settings_talk_mode_duplex).checked(ControllerAppSettings.isDuplex)
                .add(R.string.settings_talk_mode_halfduplex).checked(!ControllerAppSettings.isDuplex)
                .onChange { _, `val` ->
                    if (!ToolsAndroid.isEchoCancelerAvailable() && !`val`) showTalkAlert()
                    else {
                        ControllerAppSettings.isDuplex = !`val`
                        resetTalkMoe()
                        ToolsToast.show(R.string.app_settings_saved)
                    }
                }
                .setOnEnter(R.string.app_save)
                .setTitle(R.string.settings_item_app_activity_6)
                .asDialogShow()
    }

    /**
     * Confirming with yes forces duplex on in spite of the missing echo canceller; no leaves the
     * setting untouched.
     */
    private fun showTalkAlert() {
        SplashAlert()
                .setTitle(R.string.settings_duplex_alert_title)
                .setText(R.string.settings_duplex_alert)
                .setOnEnter(R.string.app_yes) {
                    ControllerAppSettings.isDuplex = true
                    resetTalkMoe()
                    ToolsToast.show(R.string.app_settings_saved)
                }
                .setOnCancel(R.string.app_no)
                .asDialogShow()
    }

    //
    //  Mic gain
    //
    private fun showMicGainDialog(){
        // Progress runs 0..20 and maps to gain (progress + 10) / 10, so 0 is x1, 20 is x3 and each
        // step is 0.1; the current gain is mapped back, e.g. 1.5 * 10 - 10 = 5.
        SplashSeekDiscrete()
                .setMax(20)
                .setMinMask("1")
                .setMaxMask("3")
                .setCurrentTextMask{progress -> "x${calculateMicGainProgress(progress)}"}
                .setProgress( (ControllerAudio.getMicGain()*10 - 10).toInt())
                .setOnEnter(R.string.app_save){_, progress ->
                    ControllerAppSettings.setMicGainValue((progress+10)/10f)
                    // Saving writes through ControllerAppSettings.setMicGainValue, while the
                    // starting value is read from ControllerAudio.getMicGain.
                    ToolsToast.show(R.string.app_settings_saved)
                }
                .setTitle(R.string.settings_mic_gain)
                .asDialogShow()
    }
    /**
     * Builds the label for a progress step: progress 5 gives 1.5 and "1.5", progress 10 gives 2.0
     * with integer part 2, so the label is "2" without a trailing ".0".
     */
    private fun calculateMicGainProgress(progress: Int): String{
        var value = (progress+10).toFloat()/10
        val valueInt =(progress+10)/10
        // The float and integer forms are compared so that whole numbers drop the decimal part.
        return if(value-valueInt == 0f) valueInt.toString() else value.toString()
    }
    //
    //  Archive Storage Depth
    //
    private fun showArchiveStorageDepthDialog() {
        // The dialog body is inflated fresh each time, so each opening starts from the stored
        // values, not from an earlier dialog.
        val v: View = View.inflate(context, R.layout.screen_settings_dialog_archive_storage_depth, null)
        val np: NumberPicker = v.findViewById(R.id.np)
        val cb: CheckBox = v.findViewById(R.id.check)
        val vText: TextView = v.findViewById(R.id.vText)
        vText.text = resources.getQuantityString(R.plurals.day_plurals, np.value)
        // The picker allows 1 to 99 days and is greyed out while archive cleaning is off; the
        // checkbox toggles it live.
        np.minValue = 1
        np.maxValue = 99
        np.isEnabled = ControllerAppSettings.isCleaningArchive
        np.setOnValueChangedListener { numberPicker, i, i1 ->
            vText.text = resources.getQuantityString(R.plurals.day_plurals, i1);
        }
        // Set after the range is applied so the stored depth is not clamped against the default
        // range; the label is then refreshed because setting value in code does not trigger the
        // change listener.
        np.value = ControllerAppSettings.archiveStorageDepth
        vText.text = resources.getQuantityString(R.plurals.day_plurals, np.value);
        cb.isChecked = ControllerAppSettings.isCleaningArchive;
        cb.setOnClickListener {
            np.isEnabled = cb.isChecked
        }

        // Only the OK button saves; cancelling or dismissing the dialog leaves depth and cleaning
        // flag unchanged even if the checkbox or picker were moved.
        val arsDialog: AlertDialog = AlertDialog.Builder(context).apply {
            setTitle(R.string.archive_storage_depth)
            setView(v)
            setPositiveButton(R.string.app_ok) { dialogInterface: DialogInterface, i: Int ->
                ControllerAppSettings.archiveStorageDepth = np.value
                ControllerAppSettings.isCleaningArchive = cb.isChecked
                ToolsToast.show(R.string.app_settings_saved)
            }
        }.create()
        // Dialog buttons exist only once the dialog is shown, so the positive button colour is set
        // in the show listener and the lookup is null-checked.
        arsDialog.setOnShowListener { dialogInterface: DialogInterface ->
            val buttonPositive: Button? = arsDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            buttonPositive?.setTextColor(ToolsResources.getSecondaryColor(context))
        }
        arsDialog.show()
        // The width is forced to 330dp after show(), when the window exists, keeping the current
        // height.
        arsDialog.window!!.setLayout((ToolsView.dpToPx(330)).toInt(), arsDialog.window!!.attributes.height)
    }

}
