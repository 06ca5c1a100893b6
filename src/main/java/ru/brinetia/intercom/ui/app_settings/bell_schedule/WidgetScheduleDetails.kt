/*
 * Dialog for creating or editing one bell schedule entry. It changes the passed MSchedule
 * directly. The init block sets defaults for a new entry, wires the buttons, and opens sub-dialogs
 * for time and days; each sub-dialog receives reset() as its callback so the two labels can
 * refresh. save() checks for a collision through ControllerBellSchedule, then stores the entry
 * with replace or put and posts the matching EventBus event. delete() asks for confirmation before
 * removing the entry.
 */
package ru.brinetia.intercom.ui.app_settings.bell_schedule

import android.view.View
import android.widget.TextView

import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.settings.SettingWithLabel
import com.evsaria.dev.android.views.splash.Splash
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.android.views.views.ViewIcon
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.bell_schedule.ControllerBellSchedule
import ru.brinetia.intercom.models.MSchedule
import ru.brinetia.intercom.models.events.EventBellScheduleAdd
import ru.brinetia.intercom.models.events.EventBellScheduleChanged
import ru.brinetia.intercom.models.events.EventBellScheduleRemove

class WidgetScheduleDetails(
    val isCreationMode: Boolean,
    val mSchedule: MSchedule
) : Splash(R.layout.screen_settings_dialog_ring_schedule_settings_detail) {

    val vSave: TextView = findViewById(R.id.vSave)
    val vCancel: TextView = findViewById(R.id.vCancel)
    val vRemove: ViewIcon = findViewById(R.id.vRemove)
    val vSettingTime: SettingWithLabel = findViewById(R.id.vSettingTime)
    val vSettingDate: SettingWithLabel = findViewById(R.id.vSettingDate)

    /**
     * In creation mode the new entry starts with notifications and active set to true, and the
     * remove button is hidden. In edit mode the remove button is shown and wired to delete().
     */
    init {
        if (isCreationMode) {
            mSchedule.notifications = true
            vSave.setText(R.string.app_create)
        }

        vSave.setOnClickListener { save() }
        vCancel.setOnClickListener { hide() }

        if (!isCreationMode) {
            vRemove.visibility = View.VISIBLE
            vRemove.setOnClickListener { delete() }
        } else {
            vRemove.visibility = View.GONE
            mSchedule.active = true
        }

        vSettingDate.setLabel(mSchedule.daysString)

        // Both sub-dialogs receive the same mSchedule instance and are handed reset() as a
        // callback, which rewrites the time and days labels from it.
        vSettingTime.setOnClickListener {
            WidgetScheduleDetailTime(mSchedule) { reset() }.asDialogShow()
        }
        vSettingDate.setOnClickListener {
            WidgetScheduleDetailDays(mSchedule) { reset() }.asDialogShow()
        }

        reset()
    }

    private fun reset() {
        vSettingTime.setLabel(mSchedule.onTime())
        vSettingDate.setLabel(mSchedule.daysString)
    }

    private fun save() {
        var needCheckCollision = false

        // A colliding entry is still saved, but with active forced to false, so it is stored
        // inactive and the user is warned by a toast.
        if (ControllerBellSchedule.isCollision(mSchedule)) {
            needCheckCollision = true
            mSchedule.active = false
            ToolsToast.show(R.string.settings_bell_schedule_collision)
        }

        if (!isCreationMode) {
            ControllerBellSchedule.replace(mSchedule)
            EventBus.post(EventBellScheduleChanged())
        } else {
            ControllerBellSchedule.put(mSchedule)
            EventBus.post(EventBellScheduleAdd(mSchedule.id))
        }

        hide()

        // When the collision toast was shown, the saved toast goes through
        // ToolsThreads.thread(2500) instead of being shown at once.
        if (needCheckCollision) {
            ToolsThreads.thread(2500) { ToolsToast.show(R.string.app_settings_saved) }
        } else {
            ToolsToast.show(R.string.app_settings_saved)
        }
    }

    private fun delete() {
        SplashAlert()
            .setTitle(R.string.setting_delete_schedule)
            .setOnEnter(R.string.app_delete) {
                // Removal, the event post and hiding run only inside the confirm callback of the
                // alert.
                ControllerBellSchedule.remove(mSchedule)
                EventBus.post(EventBellScheduleRemove(mSchedule.id))
                hide()
                ToolsToast.show(R.string.app_settings_saved)
            }
            .setOnCancel(R.string.app_cancel)
            .asDialogShow()
    }
}
