package com.evsaria.dev.java.tools

/**
 * setAlpha(0x80, 0xFF112233) gives 0x80112233. Only the low 8 bits of alpha survive the shift.
 */
object ToolsColor {

    /**
     * The color (0xAARRGGBB) with its alpha replaced, alpha being 0..255.
     */
    fun setAlpha(alpha: Int, color: Int) = (color and 0x00FFFFFF) or (alpha shl 24)

}
