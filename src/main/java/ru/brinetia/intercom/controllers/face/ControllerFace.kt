/*
 * Returns a name character limit: 63 when ToolsText.isOnlyChars passes the name against LATIN,
 * NUMBERS and TEXT_CHARS, otherwise 31.
 */
package ru.brinetia.intercom.controllers.face

import com.evsaria.dev.java.tools.ToolsText

object ControllerFace {

    fun getNameCharsCount(name: String?): Int {
        return if (ToolsText.isOnlyChars(name!!, ToolsText.LATIN, ToolsText.NUMBERS, ToolsText.TEXT_CHARS)) 63 else 31
    }

}
