/*
 * Video-encoding parameters kept per stream, MAIN or ALTERNATIVE. Each parameter has its own map
 * keyed by Stream, so a stream can have some parameters set and others not. Setters overwrite the
 * value for that stream.
 */
package ru.brinetia.intercom.models.device

class SettingVideoCoding {

    private val encType: HashMap<Stream, String> = hashMapOf()
    private val keyInterval: HashMap<Stream, Int> = hashMapOf()
    private val frameRate: HashMap<Stream, Int> = hashMapOf()
    private val bitrate: HashMap<Stream, Int> = hashMapOf()


    fun setEncType(stream: Stream, encType: String) {
        this.encType[stream] = encType
    }

    fun setKeyInterval(stream: Stream, keyInterval: Int) {
        this.keyInterval[stream] = keyInterval
    }

    fun setFrameRate(stream: Stream, frameRate: Int) {
        this.frameRate[stream] = frameRate
    }

    fun setBitrate(stream: Stream, bitrate: Int) {
        this.bitrate[stream] = bitrate
    }

    /**
     * Accepts a null stream and returns null when no encoding type has been stored for it.
     */
    fun getEncType(stream: Stream?) = this.encType[stream]
    /**
     * These three getters use !!, so calling one before its setter has run for that stream throws
     * NullPointerException.
     */
    fun getKeyInterval(stream: Stream) = this.keyInterval[stream]!!
    fun getFrameRate(stream: Stream) = this.frameRate[stream]!!
    fun getBitrate(stream: Stream) = this.bitrate[stream]!!

    enum class Stream {
        MAIN, ALTERNATIVE
    }
}
