package com.evsaria.dev.java.libs.visual_engine.platform

import com.evsaria.dev.java.libs.visual_engine.graphics.VeFont

/**
 * What the engine asks of the platform it draws on.
 */
interface VePlatformInterface {

    fun getFontSize(font: VeFont): Float

    /**
     * VePlatformStub gives 10 chars at size 12 as 60.
     */
    fun getStringSize(string: String, font: VeFont): Float

}
