package ru.brinetia.intercom.controllers.archive

import java.io.File
import java.util.Calendar
import java.util.Random

/**
 * One archive entry (image or video). The id is "<random>_<epochMs>", the first two underscore
 * fields of its archive file name, so the date can be read back from it.
 */
class SnapshotEntity {

    val id: String
    val date: Calendar = Calendar.getInstance()
    var data: ByteArray = ByteArray(0)
    var deviceName: String = ""
    var type: Types = Types.IMAGE
    var source: File? = null
    var mode: Int = MODE_MANUAL
    private var timeCapture = 0L

    constructor(date: Long) {
        this.date.timeInMillis = date
        // The random part keeps apart entries made in the same millisecond.
        id = "${Random().nextInt(Int.MAX_VALUE)}_$date"
    }

    constructor(id: String) {
        this.id = id
        // Throws for an id with no second field or with no number in it.
        date.timeInMillis = id.split("_")[1].toLong()
    }

    fun setTimeCapture(ms: Long) {
        timeCapture = ms
    }

    enum class Types { IMAGE, VIDEO }

    companion object {
        const val MODE_MANUAL = 0
        const val MODE_AUTO = 1
    }
}
