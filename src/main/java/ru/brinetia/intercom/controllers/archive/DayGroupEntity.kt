package ru.brinetia.intercom.controllers.archive

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * One archive day folder; the id is the folder name "yyyy_MM_dd". A name that is no date throws.
 */
class DayGroupEntity(val id: String) {

    val date: Calendar = Calendar.getInstance()

    init {
        val f = SimpleDateFormat("yyyy_MM_dd")
        // Strict parsing, so a day of 32 throws instead of rolling into the next month.
        f.isLenient = false
        // The time is local midnight of that day.
        date.time = f.parse(id)!!
    }

    fun formatedDate(): String = DateFormat.getDateInstance(DateFormat.LONG).format(date.time)
}
