package com.evsaria.dev.java.tools

import java.io.File

object ToolsFiles {

    fun readFile(file: File): ByteArray = file.readBytes()

    fun readString(path: String): String = File(path).readText()

    /**
     * Inserts the lines into the text file before line index (0 puts them first).
     */
    fun addLines(path: String, index: Int, vararg lines: String) {
        val file = File(path)
        val list = if (file.exists()) file.readLines().toMutableList() else ArrayList()
        // index must be from 0 to the line count, or addAll throws IndexOutOfBoundsException.
        list.addAll(index, lines.toList())
        // Lines are joined with "\n" and no newline at the end, so a trailing newline in the file
        // is dropped.
        file.writeText(list.joinToString("\n"))
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    fun delete(file: File) {
        // The Boolean result, false after a partial failure, is ignored.
        file.deleteRecursively()
    }

}
