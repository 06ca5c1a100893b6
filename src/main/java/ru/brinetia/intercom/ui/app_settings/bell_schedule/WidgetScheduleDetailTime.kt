package ru.brinetia.intercom.ui.app_settings.bell_schedule

import android.view.View
import android.widget.TimePicker
import com.evsaria.dev.android.views.splash.Splash
import ru.brinetia.intercom.R
import ru.brinetia.intercom.models.MSchedule

/**
 * Dialog that edits the start and end time of the given schedule in place; onFinish runs on both
 * save and cancel.
 */
class WidgetScheduleDetailTime(
        val mSchedule: MSchedule,
        val onFinish: () -> Unit
) : Splash(R.layout.screen_settings_dialog_ring_schedule_settings_detail_time) {

    private val vSave: View = findViewById(R.id.vSave)
    private val vCancel: View = findViewById(R.id.vCancel)
    private val vTimeStart: TimePicker = findViewById(R.id.vTimeStart)
    private val vTimeEnd: TimePicker = findViewById(R.id.vTimeEnd)

    init {
        setTitle(R.string.setting_time)

        set(vTimeStart, mSchedule.timeStartMsOfDay)
        set(vTimeEnd, mSchedule.timeEndMsOfDay)

        vSave.setOnClickListener {
            // Times are written only on save, so cancel leaves the schedule untouched.
            mSchedule.timeStartMsOfDay = get(vTimeStart)
            mSchedule.timeEndMsOfDay = get(vTimeEnd)
            onFinish.invoke()
            hide()
        }

        // Cancel also calls onFinish, so the caller is told after either button.
        vCancel.setOnClickListener {
            onFinish.invoke()
            hide()
        }
    }

    override fun onShow() {
        super.onShow()
        vSave.requestFocus()
    }

    private fun set(picker: TimePicker, msOfDay: Long) {
        picker.setIs24HourView(true)
        // Example: 30600000 ms is hour 8 and, from 510 whole minutes mod 60, minute 30. Seconds
        // and milliseconds are dropped.
        picker.currentHour = (msOfDay / 3600000).toInt()
        picker.currentMinute = (msOfDay / 60000 % 60).toInt()
    }

    /**
     * Whole minutes only: 8:30 gives (8 * 60 + 30) * 60000 = 30600000, so a value read back loses
     * any seconds it was set with.
     */
    private fun get(picker: TimePicker) = (picker.currentHour * 60L + picker.currentMinute) * 60000
}
