/*
 * Builds its whole grid in code: a header row with two arrow texts around the month name, then
 * week rows of day texts. month holds the first day of the shown month at midnight. update()
 * rebuilds every row from it after each arrow click or mark change. Marks are keyed by a day's
 * midnight in milliseconds, the same value a day text passes on click, so any time within a day
 * marks that day.
 */
package com.evsaria.dev.android.views.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A month calendar: arrows change the month, a day click passes the day's start in milliseconds,
 * and marked days are drawn on a circle of their colour.
 */
class ViewCalendar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val month: Calendar = Calendar.getInstance()
    private val marks = HashMap<Long, Int>()
    private var onDateClicked: (Long) -> Unit = {}
    private val vMonth = TextView(context)
    private val vDays = LinearLayout(context)

    init {
        orientation = VERTICAL
        month.set(Calendar.DAY_OF_MONTH, 1)
        startOfDay(month)
        val header = LinearLayout(context)
        header.addView(arrow("<", -1))
        vMonth.gravity = Gravity.CENTER
        header.addView(vMonth, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(arrow(">", 1))
        addView(header)
        vDays.orientation = VERTICAL
        addView(vDays)
        update()
    }

    fun setOnDateClicked(onDateClicked: (Long) -> Unit) {
        this.onDateClicked = onDateClicked
    }

    fun setDateMark(dateMs: Long, color: Int) {
        // Moves the given time to its day's midnight, so 15:30 and 09:00 on one day share a key.
        marks[startOfDay(Calendar.getInstance().apply { timeInMillis = dateMs }).timeInMillis] = color
        update()
    }

    fun clearDateMarks() {
        marks.clear()
        update()
    }

    private fun arrow(text: String, step: Int) = TextView(context).apply {
        this.text = text
        val p = (12 * resources.displayMetrics.density).toInt()
        setPadding(p, p, p, p)
        setOnClickListener {
            month.add(Calendar.MONTH, step)
            update()
        }
    }

    private fun update() {
        vMonth.text = SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(month.time)
        vDays.removeAllViews()
        // Works on a copy so month stays on the 1st, then steps back to the week's first day: a
        // 1st on Wednesday (4) with weeks from Monday (2) goes back (4 - 2 + 7) % 7 = 2 days.
        val day = month.clone() as Calendar
        // Weeks start on the locale's first day.
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - day.firstDayOfWeek + 7) % 7))
        // Adds whole weeks until the next row would start outside the month, so the grid ends with
        // the week holding the month's last day.
        do {
            val week = LinearLayout(context)
            for (i in 0 until 7) {
                week.addView(dayView(day), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                day.add(Calendar.DAY_OF_MONTH, 1)
            }
            vDays.addView(week)
        } while (day.get(Calendar.MONTH) == month.get(Calendar.MONTH))
    }

    private fun dayView(day: Calendar) = TextView(context).apply {
        val ms = day.timeInMillis
        text = day.get(Calendar.DAY_OF_MONTH).toString()
        gravity = Gravity.CENTER
        val p = (8 * resources.displayMetrics.density).toInt()
        setPadding(0, p, 0, p)
        // Days of neighbouring months that pad the first and last rows are dimmed.
        if (day.get(Calendar.MONTH) != month.get(Calendar.MONTH)) alpha = 0.4f
        marks[ms]?.let { color -> background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) } }
        setOnClickListener { onDateClicked.invoke(ms) }
    }

    private fun startOfDay(c: Calendar): Calendar {
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c
    }
}
