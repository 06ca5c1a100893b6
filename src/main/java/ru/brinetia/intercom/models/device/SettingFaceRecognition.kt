/*
 * Face-recognition settings held as five ints, each -1 until assigned. There are three
 * constructors: an empty one, one that takes all five values, and one built from a device. The
 * device one sets enable to 0, threshold to 80 and playMelody to 1 from the companion, and leaves
 * doublePush and trainTimeout at -1.
 */
package ru.brinetia.intercom.models.device

import ru.brinetia.intercom.models.Device
import java.io.Serializable

class SettingFaceRecognition : Serializable {
    var enable: Int = -1
    var doublePush: Int = -1
    var threshold: Int = -1
    var trainTimeout: Int = -1
    var playMelody: Int = -1

    constructor()

    constructor(enable: Int, doublePush: Int, threshold: Int, trainTimeout: Int, playMelody: Int) {
        this.enable = enable
        this.doublePush = doublePush
        this.threshold = threshold
        this.trainTimeout = trainTimeout
        this.playMelody = playMelody
    }

    constructor(deviceEntity: Device?) {
        enable = getEnableDefualt(deviceEntity)
        threshold = getThresholdDefualt(deviceEntity)
        playMelody = getPlayMelodyDefualt(deviceEntity)

    }

    /**
     * Each default is a constant that does not depend on the device passed in.
     */
    companion object {

        fun getEnableDefualt(deviceEntity: Device?): Int {
            return 0
        }

        fun getThresholdDefualt(deviceEntity: Device?): Int {
            return 80
        }

        fun getPlayMelodyDefualt(deviceEntity: Device?): Int {
            return 1
        }
    }
}
