/*
 * Six audio levels where -1 means not set. setDefault always sets mic and volume. It sets the
 * multi pair and the talk pair only when the given settingAudioEntity has both values of that pair
 * above -1. Every default getter in the companion returns 8, whatever device is passed.
 */
package ru.brinetia.intercom.models.device

import ru.brinetia.intercom.models.Device
import java.io.Serializable

class SettingAudio : Serializable {
    var mic: Int = -1
    var volume: Int = -1
    var micMulti: Int = -1
    var volumeMulti: Int = -1
    var micTalk: Int = -1
    var volumeTalk: Int = -1

    fun setDefault(deviceEntity: Device?, settingAudioEntity: SettingAudio) {
        mic = getMicDefault(deviceEntity)
        volume = getVolumeDefault(deviceEntity)

        // Both values must be set. If micMulti is 5 and volumeMulti is -1, the multi pair on this
        // object keeps its current values. The check reads the argument, which may be this object
        // or another one.
        if (settingAudioEntity.micMulti > -1 && settingAudioEntity.volumeMulti > -1) {
            micMulti = getMicMultiDefault(deviceEntity)
            volumeMulti = getVolumeMultiDefault(deviceEntity)
        }
        if (settingAudioEntity.micTalk > -1 && settingAudioEntity.volumeTalk > -1) {
            micTalk = getMicTalkDefault(deviceEntity)
            volumeTalk = getVolumeTalkDefault(deviceEntity)
        }

    }

    companion object {

        fun getMicDefault(deviceEntity: Device?): Int {
            return 8
        }

        fun getVolumeDefault(deviceEntity: Device?): Int {
            return 8
        }

        fun getMicMultiDefault(deviceEntity: Device?): Int {
            return 8
        }

        fun getVolumeMultiDefault(deviceEntity: Device?): Int {
            return 8
        }


        fun getMicTalkDefault(deviceEntity: Device?): Int {
            return 8
        }

        fun getVolumeTalkDefault(deviceEntity: Device?): Int {
            return 8
        }
    }
}
