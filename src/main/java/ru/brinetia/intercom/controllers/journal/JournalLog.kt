/*
 * Models one journal entry: a category string, comment text, a timestamp and a display color. It
 * turns itself into ContentValues for a database insert. The color setter fills in a per-category
 * default when given 0, so the category must be known before the color is set.
 */
package ru.brinetia.intercom.controllers.journal

import android.content.ContentValues

import com.evsaria.dev.android.tools.ToolsResources

import ru.brinetia.intercom.R

class JournalLog(){

    object Types{
        const val SETTINGS = "settings"
        const val ERROR = "error"
        const val BELL = "bell"
        const val DOOR = "door"
        const val APPLICATION = "application"
    }

    var type:String? = null
    var comment:String? = null
    var date: Long = 0
    /**
     * Rule: a nonzero value is kept as is. For 0, type picks the color, e.g. type "door" gives
     * green_700. An unknown or null type keeps 0.
     */
    var color: Int = 0
        set(value) {
            when {
                value != 0 -> field = value
                type == Types.BELL -> field = ToolsResources.getColor(R.color.light_green_400)
                type == Types.DOOR -> field = ToolsResources.getColor(R.color.green_700)
                type == Types.ERROR -> field = ToolsResources.getColor(R.color.red_500)
                type == Types.SETTINGS -> field = ToolsResources.getColor(R.color.yellow_700)
                type == Types.APPLICATION -> field = ToolsResources.getColor(R.color.blue_900)
                else -> field = value
            }
        }

    constructor(type: String?, comment: String?, date: Long, color: Int) : this() {
        // type must be assigned before color, because the color setter reads type to choose the
        // default.
        this.type = type
        this.comment = comment
        this.date = date
        this.color = color
    }

    /**
     * The column names must match the Logs table that ControllerJournal inserts into. color holds
     * the resolved value, never a placeholder 0 when the type is known.
     */
    fun asContentValues() : ContentValues{
        val contentValues = ContentValues()
        contentValues.put("log_type", type)
        contentValues.put("log_comment", comment)
        contentValues.put("log_color", color)
        contentValues.put("log_date", date)
        return contentValues
    }

}
