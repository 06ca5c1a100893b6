/*
 * Shows a 24-hour time picker preset from a millisecond-of-day value. The caller wires the two
 * buttons by chaining setOnEnter and setOnCancel before showing the dialog. The enter callback
 * gets the dialog and the picked time, converted back to milliseconds of the day.
 */
package ru.brinetia.intercom.ui.app_settings.disturb

import android.widget.Button
import android.widget.TimePicker
import com.evsaria.dev.android.views.splash.Splash
import ru.brinetia.intercom.R

/**
 * Dialog picking a time of day (24-hour), returned in milliseconds of the day.
 */
class WidgetChooseTime(timeOfDayMs: Long) : Splash(R.layout.widget_choose_time) {

    private val vTimePicker: TimePicker = findViewById(R.id.vTimePicker)
    private val vCancel: Button = findViewById(R.id.vCancel)
    private val vEnter: Button = findViewById(R.id.vEnter)

    init {
        vTimePicker.setIs24HourView(true)
        // Example: 45,900,000 ms gives hour 12 (45,900,000 / 3,600,000 = 12.75, truncated) and
        // minute 765 % 60 = 45. Any seconds within the minute are dropped.
        vTimePicker.currentHour = (timeOfDayMs / 3600000).toInt()
        vTimePicker.currentMinute = (timeOfDayMs / 60000 % 60).toInt()
    }

    fun setOnEnter(text: String, onEnter: (Splash, Long) -> Unit): WidgetChooseTime {
        vEnter.text = text
        // Hides first, then passes the chosen time to the callback.
        vEnter.setOnClickListener {
            hide()
            // 12:45 gives (12 * 60 + 45) * 60000 = 45,900,000. The 60L keeps the whole product in
            // Long.
            onEnter.invoke(this, (vTimePicker.currentHour * 60L + vTimePicker.currentMinute) * 60000)
        }
        return this
    }

    fun setOnCancel(text: String): WidgetChooseTime {
        vCancel.text = text
        vCancel.setOnClickListener { hide() }
        return this
    }
}
