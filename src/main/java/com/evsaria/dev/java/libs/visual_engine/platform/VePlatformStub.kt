package com.evsaria.dev.java.libs.visual_engine.platform

import com.evsaria.dev.java.libs.visual_engine.graphics.VeFont

/**
 * Platform used before a real one is set: sizes come from the font itself, and a string is taken
 * to be half a font size wide per character.
 */
class VePlatformStub : VePlatformInterface {

    override fun getFontSize(font: VeFont) = font.size

    /**
     * Length counts UTF-16 chars: "abcd" at size 10 gives 20.
     */
    override fun getStringSize(string: String, font: VeFont) = string.length * font.size / 2f

}
