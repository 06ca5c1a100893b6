package com.evsaria.dev.java.tools

object ToolsText {

    const val LATIN = "abcdefghijklmnopqrstuvwxyz"
    const val LATIN_UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    const val NUMBERS = "0123456789"
    const val TEXT_CHARS = " .,:;!?-_'\"()"

    fun toBytes(s: String) = s.toByteArray(Charsets.UTF_8)

    fun toString(bytes: ByteArray): String? = String(bytes, Charsets.UTF_8)

    /**
     * True when every char of s is in chars.
     */
    fun isOnly(s: String, chars: String) = s.all { chars.indexOf(it) != -1 }

    /**
     * True when every char of s is in one of the char sets; letters are compared ignoring case.
     */
    fun isOnlyChars(s: String, vararg chars: String) = s.all { c -> chars.any { it.contains(c, true) } }

    /**
     * True when s has at least one char from the char sets.
     */
    fun isContainsChars(s: String, chars: Array<String>) = s.any { c -> chars.any { it.indexOf(c) != -1 } }

    /**
     * Only values in Int range count. "+5" passes, "5.0" does not.
     */
    fun isInteger(s: String) = s.toIntOrNull() != null

    /**
     * The number rounded to the given count of decimals: (1.236, 2) gives "1.24".
     */
    fun numToStringRound(v: Double, decimals: Int): String {
        val p = Math.pow(10.0, decimals.toDouble())
        // Math.round rounds halves up, so (2.5, 0) gives "3.0". Double text always has a decimal
        // and may switch to exponent notation.
        return (Math.round(v * p) / p).toString()
    }

    /**
     * "AA:BB-CC" gives "AABBCC".
     */
    fun removeMacSeparators(mac: String) = mac.replace(":", "").replace("-", "")

    /**
     * Milliseconds as "mm:ss", with hours in front ("h:mm:ss") from one hour on.
     */
    fun toTime(ms: Long): String {
        val s = ms / 1000
        // Hours do not wrap: 90000000 ms gives "25:00:00".
        return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format("%02d:%02d", s / 60, s % 60)
    }

    fun toTime(ms: Int) = toTime(ms.toLong())

}
