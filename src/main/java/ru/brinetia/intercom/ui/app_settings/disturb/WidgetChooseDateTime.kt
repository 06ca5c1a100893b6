/*
 * Dialog that picks a moment as a calendar date plus a time of day, starting from today and the
 * current time. The chosen day's start is kept in dateMs and the offset into that day in
 * timeOfDayMs. setOnEnter hands their sum to the caller. The time button opens a WidgetChooseTime
 * sub-dialog that reuses this dialog's button texts.
 */
package ru.brinetia.intercom.ui.app_settings.disturb

import android.widget.Button

import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.views.splash.Splash
import com.evsaria.dev.android.views.views.ViewCalendar
import com.evsaria.dev.java.tools.ToolsDate

import ru.brinetia.intercom.R

class WidgetChooseDateTime : Splash(R.layout.widget_choose_date_time) {

    internal val vTime: Button = findViewById(R.id.vTime)!!
    private var vCalendar: ViewCalendar = findViewById(R.id.vCalendar)!!
    internal val vCancel: Button = findViewById(R.id.vCancel)!!
    internal val vEnter: Button = findViewById(R.id.vEnter)!!
    private var dateMs = ToolsDate.getStartOfDay()
    internal var timeOfDayMs = ToolsDate.getCurrentMillisecondsOfDay()

    private var orientation: Int = 0
    /**
     * Example: if dateMs is a day's start and timeOfDayMs is 3,600,000, time is one hour past that
     * start.
     */
    private val time: Long
        get() =  dateMs + timeOfDayMs

    init {
        // Marks are cleared before the clicked date is marked, so at most the chosen day stays
        // highlighted. Until a click, today is marked.
        vCalendar.setOnDateClicked {
            dateMs = it
            vCalendar.clearDateMarks()
            vCalendar.setDateMark(it, ToolsResources.getSecondaryColor(getView().context))
        }
        vCalendar.setDateMark(ToolsDate.getStartOfDay(), ToolsResources.getSecondaryColor(getView().context))

        vTime.text = ToolsDate.dayTimeToString_Ms(timeOfDayMs.toInt())
        vTime.setOnClickListener {
            // The button texts are read at click time, so they show whatever setOnCancel and
            // setOnEnter set.
            WidgetChooseTime(timeOfDayMs)
                .setOnCancel(vCancel.text.toString())
                .setOnEnter(vEnter.text.toString()) { vv, l ->
                    timeOfDayMs = l
                    vTime.text = ToolsDate.dayTimeToString_Ms(timeOfDayMs.toInt())
                }
                .asDialogShow()
        }

        orientation = ToolsAndroid.getScreenOrientation()
    }

    fun setOnEnter(s : Int, onEnter: (splash: Splash, time: Long)->Unit) : WidgetChooseDateTime{
        vEnter.setText(s)
        // The dialog is hidden before the callback receives the combined time.
        vEnter.setOnClickListener { hide();onEnter.invoke(this, time) }
        return this
    }

    fun setOnCancel(s : Int) : WidgetChooseDateTime{
        vCancel.setText(s)
        vCancel.setOnClickListener { hide() }
        return this
    }
}
