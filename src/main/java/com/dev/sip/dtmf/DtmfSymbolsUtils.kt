package com.dev.sip.dtmf

/**
 * Symbols converter utility
 */
object DtmfSymbolsUtils {

    /**
     * Converts DTMF [charValue] to an Int value.
     */
    fun convertSymbolToInt(charValue: Char): Int {
        val num = Character.getNumericValue(charValue)
        // Character.getNumericValue returns -1 for no numeric value, -2 for non-integer values and
        // 10..35 for letters; '*', '#' and letters fall to the character table.
        return if (num == -1 || num == -2 || num > 9) {
            getDtmfCharValue(charValue)
        } else {
            getDtmfIntValue(num)
        }
    }

    /**
     * Converts DTMF [symbol] to a corresponding SoundHz - 2 short values
     * @return short array or null
     */
    fun convertSymbolToSoundHz(symbol: Char): ShortArray? {
        // Pairs are ordered high-group frequency first, then low-group frequency.
        return when (symbol) {
            '1' -> shortArrayOf(1209, 697)
            '2' -> shortArrayOf(1336, 697)
            '3' -> shortArrayOf(1477, 697)
            '4' -> shortArrayOf(1209, 770)
            '5' -> shortArrayOf(1336, 770)
            '6' -> shortArrayOf(1477, 770)
            '7' -> shortArrayOf(1209, 852)
            '8' -> shortArrayOf(1336, 852)
            '9' -> shortArrayOf(1477, 852)
            '*' -> shortArrayOf(1209, 941)
            '0' -> shortArrayOf(1336, 941)
            '#' -> shortArrayOf(1477, 941)
            'A', 'a' -> shortArrayOf(1633, 697)
            'B', 'b' -> shortArrayOf(1633, 770)
            'C', 'c' -> shortArrayOf(1633, 852)
            'D', 'd' -> shortArrayOf(1633, 941)
            else -> null
        }
    }

    /**
     * Returns the DTMF event code of a character from range [a-d], * or #
     */
    private fun getDtmfCharValue(charValue: Char): Int = when (charValue) {
        '*' -> 10
        '#' -> 11
        'a', 'A' -> 12
        'b', 'B' -> 13
        'c', 'C' -> 14
        'd', 'D' -> 15
        else -> -1
    }

    /**
     * Finds a number corresponding [intValue] of [0..9]
     */
    private fun getDtmfIntValue(intValue: Int): Int {
        // Returns the value unchanged for 0..9 and -1 otherwise.
        for (i in 0..9) {
            if (i.equals(intValue)) {
                return intValue
            }
        }
        return -1
    }
}
