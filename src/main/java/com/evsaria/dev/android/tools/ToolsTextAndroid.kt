/*
 * Holds InputFilters for text fields. Each filter copies the allowed characters of the new text
 * and returns null when nothing was dropped, which tells Android to keep the input as typed.
 * setFilters installs them on a view.
 */
package com.evsaria.dev.android.tools

import android.text.InputFilter
import android.widget.EditText

object ToolsTextAndroid {

    // Drops characters that are neither letters, digits nor ordinary punctuation.
    val filterSpecChars: InputFilter = InputFilter { source, start, end, _, _, _ ->
        val sb = StringBuilder()
        // Codes 33..126 are printable ASCII without the space, so spaces and all non-ASCII letters
        // are dropped too.
        for (i in start until end) if (source[i].code in 33..126) sb.append(source[i])
        if (sb.length == end - start) null else sb
    }

    val filterLetterOrDigit: InputFilter = InputFilter { source, start, end, _, _, _ ->
        val sb = StringBuilder()
        for (i in start until end) if (source[i].isLetterOrDigit()) sb.append(source[i])
        if (sb.length == end - start) null else sb
    }

    // Function form of filterSpecChars.
    @JvmName("getFilterSpecCharsFun")
    fun getFilterSpecChars() = filterSpecChars

    fun setFilters(v: EditText?, vararg filters: InputFilter) {
        // Replaces every filter already on the view. A null view is ignored.
        v?.filters = arrayOf(*filters)
    }

}
