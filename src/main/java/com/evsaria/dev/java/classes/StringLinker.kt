/*
 * Joins strings, putting the separator only between items; setSplitter affects later add calls
 * only.
 */
package com.evsaria.dev.java.classes

class StringLinker {

    private val stringBuilder = StringBuilder()
    private var splitter = ""

    fun setSplitter(splitter: String) {
        this.splitter = splitter
    }

    fun add(s: String?) {
        // If the first added string is empty, the next add adds no separator.
        if (!isEmpty()) stringBuilder.append(splitter)
        stringBuilder.append(s)
    }

    fun isEmpty() = stringBuilder.toString().isEmpty()

    override fun toString() = stringBuilder.toString()

}
