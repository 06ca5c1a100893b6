/*
 * Four image levels: brightness, contrast, chroma and saturation. The copy constructor first
 * passes 112, 100, 113 and 128, then overwrites all four from the source, so those starting values
 * never remain. reset loads a preset chosen by model name.
 */
package ru.brinetia.intercom.models.device

import java.io.Serializable

class VideoParameters(
        var brightness: Int,
        var contrast: Int,
        var chroma: Int,
        var saturation: Int) : Serializable {

    constructor(parameters: VideoParameters) : this(112, 100, 113, 128) {
        copyParams(parameters)
    }

    fun copyParams(parameters: VideoParameters) {
        brightness = parameters.brightness
        contrast = parameters.contrast
        chroma = parameters.chroma
        saturation = parameters.saturation
    }

    /**
     * The model must equal one of these strings exactly, case included; null and any unknown name
     * fall to the else branch. AD209IPC, AD209IP, S03M, DK103, DS03M and DK103M share
     * 112/100/113/128, while DS06, S06P and DS05M(P) share 151/127/130/99.
     */
    fun reset(model: String?) {
        when (model) {
            "AD103IPP" -> {
                brightness = 151
                contrast = 127
                chroma = 156
                saturation = 190
            }
            "AD209IPC" -> {
                brightness = 112
                contrast = 100
                chroma = 113
                saturation = 128
            }
            "AD209IP" -> {
                brightness = 112
                contrast = 100
                chroma = 113
                saturation = 128
            }
            "DS06" -> {
                brightness = 151
                contrast = 127
                chroma = 130
                saturation = 99
            }
            "S03M" -> {
                brightness = 112
                contrast = 100
                chroma = 113
                saturation = 128
            }
            "S06N" -> {
                brightness = 128
                contrast = 115
                chroma = 128
                saturation = 100
            }
            "S06P" -> {
                brightness = 151
                contrast = 127
                chroma = 130
                saturation = 99
            }
            "DK103" -> {
                brightness = 112
                contrast = 100
                chroma = 113
                saturation = 128
            }
            "DS03M" -> {
                brightness = 112
                contrast = 100
                chroma = 113
                saturation = 128
            }
            "DS05M" -> {
                // DS05M differs from DS05M(P): contrast 40 and chroma/saturation 156/190 rather
                // than 127 and 130/99.
                brightness = 125
                contrast = 40
                chroma = 156
                saturation = 190
            }
            "DS05M(P)" -> {
                brightness = 151
                contrast = 127
                chroma = 130
                saturation = 99
            }
            "DK103M" -> {
                brightness = 112
                contrast = 100
                chroma = 113
                saturation = 128
            }
            else -> {
                // Fallback for null or unlisted models: all four levels set to 128.
                brightness = 128
                contrast = 128
                chroma = 128
                saturation = 128
            }
        }
    }
}
