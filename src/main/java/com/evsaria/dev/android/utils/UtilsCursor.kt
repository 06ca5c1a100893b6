package com.evsaria.dev.android.utils

import android.database.Cursor

/**
 * Reads the cursor's current row by column name; a missing column or a null value gives def.
 */
class UtilsCursor(private val cursor: Cursor) {

    private fun index(column: String): Int {
        val i = cursor.getColumnIndex(column)
        // A SQL NULL is treated like a missing column, so the defaults cover it too.
        return if (i == -1 || cursor.isNull(i)) -1 else i
    }

    fun integer(column: String, def: Int = 0): Int {
        val i = index(column)
        return if (i == -1) def else cursor.getInt(i)
    }

    fun bool(column: String, def: Boolean = false): Boolean {
        val i = index(column)
        // Any nonzero value is true.
        return if (i == -1) def else cursor.getInt(i) != 0
    }

    fun string(column: String): String? {
        val i = index(column)
        return if (i == -1) null else cursor.getString(i)
    }

    fun string(column: String, def: String): String = string(column) ?: def

}
