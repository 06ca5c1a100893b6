/*
 * Compares and reformats MAC-address strings. isMacEquals strips the separators from both sides
 * and compares them ignoring case, while putMacSeparators turns a bare 12-character form back into
 * a separated one.
 */
package ru.brinetia.intercom.support

import java.util.Locale

object ToolsMac {

    fun isMacEquals(m1: String?, m2: String?): Boolean {
        // Null on either side gives false, but a string of the wrong length still throws from
        // removeMacSeparators.
        return if (m1 == null || m2 == null) false else equalsNoCase(ToolsMac.removeMacSeparators(m1), ToolsMac.removeMacSeparators(m2))
    }

    fun equalsNoCase(vararg s: String): Boolean {
        val s1 = s[0]
        // Needs at least one argument, since s[0] is read unconditionally. Each later string must
        // match it under Locale.ROOT lowercasing.
        for (i in 1 until s.size) if (s1.lowercase(Locale.ROOT) != s[i].lowercase(Locale.ROOT)) return false
        return true

    }


    /*
     * Remove separators between mac address octets e.g.
     * FF:00:FF:00:FF:00 to FF00FF00FF00
     * @param mac - address to trim separators from
     */
    @JvmStatic
    fun removeMacSeparators(mac: String): String {
        var mac = mac
        // The accepted lengths are 17 (FF:00:FF:00:FF:00), 14 (FF00.FF00.FF00) and 12, which is
        // returned unchanged. Separator characters are skipped by position, never checked.
        if (mac.length != 17 && mac.length != 12 && mac.length != 14)
            throw IllegalArgumentException("Invalid mac address [$mac]")
        if (mac.length == 17)
            mac = mac[0].toString() + "" + mac[1] + "" + mac[3] + "" + mac[4] + "" + mac[6] + "" + mac[7] + "" + mac[9] + "" + mac[10] + "" + mac[12] + "" + mac[13] + "" + mac[15] + "" + mac[16]
        if (mac.length == 14)
            mac = mac[0].toString() + "" + mac[1] + "" + mac[2] + "" + mac[3] + "" + mac[5] + "" + mac[6] + "" + mac[7] + "" + mac[8] + "" + mac[10] + "" + mac[11] + "" + mac[12] + "" + mac[13]
        return mac
    }


    @JvmStatic
    fun putMacSeparators(mac: String, sep: String, lengthType: Int): String {
        var result = ""
        if (mac.length != 12)
            throw IllegalArgumentException("Invalid mac address [$mac]. Must not include separators [FF00FF00FF00]")
        if (lengthType == 17)
            // With a one-character sep, 17 gives six two-character pairs and 14 gives three
            // four-character groups.
            result = mac[0].toString() + "" + mac[1] + "" + sep + mac[2] + mac[3] + sep + mac[4] + mac[5] + sep + mac[6] + mac[7] + sep + mac[8] + mac[9] + sep + mac[10] + mac[11]
        else if (lengthType == 14)
            result = mac[0].toString() + "" + mac[1] + mac[2] + mac[3] + sep + mac[4] + mac[5] + mac[6] + mac[7] + sep + mac[8] + mac[9] + mac[10] + mac[11]
        else
            throw IllegalArgumentException("Unsupported lengthType [$lengthType]")
        return result
    }


}
