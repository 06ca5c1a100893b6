/*
 * Renders one bell schedule as a switcher row in the schedule list. A zero id stands for a default
 * schedule that is built on the fly, covers the whole day on every day and is never stored. Any
 * other id is read from ControllerBellSchedule and must exist there. Flipping the switch goes
 * through onSave, which may turn the schedule off on a collision, writes back only stored
 * schedules and then posts EventBellScheduleChanged so the list rebinds its cards.
 */
package ru.brinetia.intercom.ui.app_settings.bell_schedule

import android.view.View
import android.widget.TextView
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.cards.Card
import com.evsaria.dev.android.views.settings.SettingsSwitcher
import com.evsaria.dev.java.libs.eventBus.EventBus
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.bell_schedule.ControllerBellSchedule
import ru.brinetia.intercom.models.MSchedule
import ru.brinetia.intercom.models.events.EventBellScheduleChanged

class CardSchedule(
        var id: Long
) : Card(R.layout.screen_settings_item_dialog_schedule_settings) {

    override fun bindView(view: View) {
        val mschedule = getMschedule()

        super.bindView(view)

        val switcher = view.findViewById<SettingsSwitcher>(R.id.vSettingSwitcher)
        if (id != 0L) {
            buildDefaultMSchedule()
        }
        switcher.setTitle(mschedule.onTime())
        switcher.setSubtitle(mschedule.daysString)
        switcher.isChecked = mschedule.active
        switcher.setOnRootClickListener { onClick() }
        switcher.setOnSwitchListener {
            mschedule.active = switcher.isChecked
            onSave(mschedule)
        }

        var schedules = ControllerBellSchedule.getAll()

        // Activate only if there are no active schedules
        if (id == 0L) {
            var active = 0
            for (schedule in schedules) {
                if (schedule.active) {
                    active++
                }
            }
            // Example: with one stored schedule active, active is 1 and the default card shows
            // unchecked; with none active it shows checked.
            switcher.isChecked = active < 1
        }

        // isEnabled returns true for an inactive schedule that collides, and that case gets the
        // disabled colours. Otherwise the default schedule decides: enabled colours when some
        // stored schedule is active, disabled colours when none is.
        if (isEnabled()) {
            isColorTitle = ToolsResources.getColor(R.color.style_disabled_text)
            isColorSubtitle = ToolsResources.getColor(R.color.style_disabled_text)
        } else {
            if (!buildDefaultMSchedule().active) {
                isColorTitle = ToolsResources.getColor(R.color.style_enabled_title)
                isColorSubtitle = ToolsResources.getColor(R.color.style_enabled_subtitle)
            } else {
                isColorTitle = ToolsResources.getColor(R.color.style_disabled_text)
                isColorSubtitle = ToolsResources.getColor(R.color.style_disabled_text)
            }
        }

        switcher.vTitle?.setTextColor(isColorTitle)
        switcher.vSubtitle?.setTextColor(isColorSubtitle)
        // A checked switch always ends with the enabled colours, whatever was picked above.
        if (switcher.isChecked) {
            switcher.vTitle?.setTextColor(ToolsResources.getColor(R.color.style_enabled_title))
            switcher.vSubtitle?.setTextColor(ToolsResources.getColor(R.color.style_enabled_subtitle))
        }

    }

    /**
     * Colours from the last bind, recomputed on every bindView.
     */
    var isColorTitle: Int = 0
    var isColorSubtitle: Int = 0

    fun onSave(mSchedule: MSchedule) {
        // A colliding schedule is kept switched off and the user is told.
        if (ControllerBellSchedule.isCollision(mSchedule)) {
            mSchedule.active = false
            ToolsToast.show(R.string.settings_bell_schedule_collision)
        }

        if (mSchedule.id != 0L) {
            ControllerBellSchedule.replace(mSchedule)
        }
        EventBus.post(EventBellScheduleChanged())
    }

    fun getMschedule(): MSchedule {
        // The !! throws if a nonzero id is no longer known to the controller.
        return if (id != 0L) ControllerBellSchedule.getMSchedule(id)!! else buildDefaultMSchedule()
    }

    fun buildDefaultMSchedule(): MSchedule {
        val schedule = MSchedule()
        val schedules = ControllerBellSchedule.getAll()

        // The default is active only while no stored schedule is; a single active stored schedule
        // makes it inactive.
        val active = schedules.filter { schedule1 -> schedule1.active }.count()
        schedule.id = 0
        schedule.active = active < 1
        schedule.timeStartMsOfDay = 0
        // 86340000 ms is 23:59, so the default runs from 00:00 to 23:59.
        schedule.timeEndMsOfDay = 86340000
        for (i in schedule.days.indices) {
            schedule.days[i] = true
        }
        schedule.notifications = true
        update()
        return schedule
    }


    fun onClick() {
        this.getMschedule().also {
            // Only stored schedules open the details dialog, with false where the add button
            // passes true; the default card only shows a toast.
            if (it.id != 0L) {
                WidgetScheduleDetails(
                        false,
                        it.copy()
                ).asDialogShow()
            } else {
                ToolsToast.show(R.string.setting_schedule_editing)
            }
        }
    }

    fun isEnabled(): Boolean {
        val mschedule = getMschedule()
        return !mschedule.active && ControllerBellSchedule.isCollision(mschedule)
    }
}
