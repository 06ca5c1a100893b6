/*
 * Holds the engine's shared GUI constants (named font descriptors with point sizes and opaque
 * 32-bit colors) and answers font and string measurements by forwarding them to a swappable
 * platform object. Measurement calls go to whatever object sits in the private platform field.
 * That field starts as a VePlatformStub instance, and the module calls setPlatform to replace it.
 * Callers that need real measurements should therefore query only after setPlatform has run. Being
 * a Kotlin object, all of this state is a single process-wide instance.
 */
package com.evsaria.dev.java.libs.visual_engine.root

import com.evsaria.dev.java.libs.visual_engine.graphics.VeFont
import com.evsaria.dev.java.libs.visual_engine.platform.VePlatformInterface
import com.evsaria.dev.java.libs.visual_engine.platform.VePlatformStub

/**
 * GUI system class:
 * - Font sizes
 * - Colors
 */
object VeGui {

    /**
     * Shared by both measuring methods. It is initialised eagerly, so queries made before
     * setPlatform still reach an object instead of failing on an uninitialised property.
     */
    private var platform: VePlatformInterface = VePlatformStub()

    //
    // Drawer's values
    //

    val ALPHA = 0

    //
    // Fonts
    //

    val FONT_DISPLAY_4 = VeFont("FONT_DISPLAY_4", 112f)
    /**
     * Italic variants carry the same size as their upright counterpart and differ only in the name
     * string passed to VeFont.
     */
    val FONT_DISPLAY_4_ITALIC = VeFont("FONT_DISPLAY_4_ITALIC", 112f)
    val FONT_DISPLAY_3 = VeFont("FONT_DISPLAY_3", 56f)
    val FONT_DISPLAY_2 = VeFont("FONT_DISPLAY_2", 45f)
    val FONT_DISPLAY_1 = VeFont("FONT_DISPLAY_1", 34f)

    val FONT_HEADLINE = VeFont("FONT_HEADLINE", 24f)

    val FONT_TITLE = VeFont("FONT_TITLE", 20f)
    val FONT_TITLE_ITALIC = VeFont("FONT_TITLE_ITALIC", 20f)
    val FONT_SUBHEADING = VeFont("FONT_SUBHEADING", 15f)
    val FONT_SUBHEADING_ITALIC = VeFont("FONT_SUBHEADING_ITALIC", 15f)

    /**
     * FONT_BODY_2 and FONT_BODY_1 share 13f. They are still separate VeFont objects with distinct
     * names, so code that tells fonts apart by name keeps them distinct.
     */
    val FONT_BODY_2 = VeFont("FONT_BODY_2", 13f)
    val FONT_BODY_2_ITALIC = VeFont("FONT_BODY_2_ITALIC", 13f)
    val FONT_BODY_1 = VeFont("FONT_BODY_1", 13f)

    val FONT_CAPTION = VeFont("FONT_CAPTION", 12f)

    val FONT_BUTTON = VeFont("FONT_BUTTON", 14f)
    val FONT_BUTTON_ITALIC = VeFont("FONT_BUTTON_ITALIC", 14f)

    //
    // Colors
    //

    val WHITE = 0xFFFFFFFF.toInt()
    /**
     * Each hex literal has the high bit set and exceeds Int.MAX_VALUE, so Kotlin types it as Long.
     * toInt() keeps the low 32 bits, which gives negative Ints; for example BLACK = -16777216 and
     * WHITE = -1. The leading FF byte is identical in every color here.
     */
    val BLACK = 0xFF000000.toInt()

    val TEAL_50 = 0xFFE0F2F1.toInt()
    val TEAL_100 = 0xFFB2DFDB.toInt()
    val TEAL_200 = 0xFF80CBC4.toInt()
    val TEAL_300 = 0xFF4DB6AC.toInt()
    val TEAL_400 = 0xFF26A69A.toInt()
    val TEAL_500 = 0xFF009688.toInt()
    val TEAL_600 = 0xFF00897B.toInt()
    val TEAL_700 = 0xFF00796B.toInt()
    val TEAL_800 = 0xFF00695C.toInt()
    val TEAL_900 = 0xFF004D40.toInt()
    val TEAL_A_100 = 0xFFA7FFEB.toInt()
    val TEAL_A_200 = 0xFF64FFDA.toInt()
    val TEAL_A_400 = 0xFF1DE9B6.toInt()
    val TEAL_A_700 = 0xFF00BFA5.toInt()

    val GREEN_50 = 0xFFE8F5E9.toInt()
    val GREEN_100 = 0xFFC8E6C9.toInt()
    val GREEN_200 = 0xFFA5D6A7.toInt()
    val GREEN_300 = 0xFF81C784.toInt()
    val GREEN_400 = 0xFF66BB6A.toInt()
    val GREEN_500 = 0xFF4CAF50.toInt()
    val GREEN_600 = 0xFF43A047.toInt()
    val GREEN_700 = 0xFF388E3C.toInt()
    val GREEN_800 = 0xFF2E7D32.toInt()
    val GREEN_900 = 0xFF1B5E20.toInt()
    val GREEN_A_100 = 0xFFB9F6CA.toInt()
    val GREEN_A_200 = 0xFF69F0AE.toInt()
    val GREEN_A_400 = 0xFF00E676.toInt()
    val GREEN_A_700 = 0xFF00C853.toInt()

    val LIGHT_GREEN_50 = 0xFFF1F8E9.toInt()
    val LIGHT_GREEN_100 = 0xFFDCEDC8.toInt()
    val LIGHT_GREEN_200 = 0xFFC5E1A5.toInt()
    val LIGHT_GREEN_300 = 0xFFAED581.toInt()
    val LIGHT_GREEN_400 = 0xFF9CCC65.toInt()
    val LIGHT_GREEN_500 = 0xFF8BC34A.toInt()
    val LIGHT_GREEN_600 = 0xFF7CB342.toInt()
    /**
     * This copies the value of GREEN_700 instead of using its own literal. Object properties
     * initialise top to bottom, so GREEN_700 must stay declared above this line; otherwise this
     * would read the default 0.
     */
    val LIGHT_GREEN_700 = GREEN_700
    val LIGHT_GREEN_800 = 0xFF558B2F.toInt()
    val LIGHT_GREEN_900 = 0xFF33691E.toInt()
    val LIGHT_GREEN_A_100 = 0xFFCCFF90.toInt()
    val LIGHT_GREEN_A_200 = 0xFFB2FF59.toInt()
    val LIGHT_GREEN_A_400 = 0xFF76FF03.toInt()
    val LIGHT_GREEN_A_700 = 0xFF64DD17.toInt()

    val GREY_50 = 0xFFFAFAFA.toInt()
    val GREY_100 = 0xFFF5F5F5.toInt()
    val GREY_200 = 0xFFEEEEEE.toInt()
    val GREY_300 = 0xFFE0E0E0.toInt()
    val GREY_400 = 0xFFBDBDBD.toInt()
    val GREY_500 = 0xFF9E9E9E.toInt()
    val GREY_600 = 0xFF757575.toInt()
    val GREY_700 = 0xFF616161.toInt()
    /**
     * The 750, 825, 850, 875 and 925 to 1000 entries add finer dark steps between and beyond the
     * standard ones, ending at 0xFF101010.
     */
    val GREY_750 = 0xFF515151.toInt()
    val GREY_800 = 0xFF424242.toInt()
    val GREY_825 = 0xFF363636.toInt()
    val GREY_850 = 0xFF303030.toInt()
    val GREY_875 = 0xFF252525.toInt()
    val GREY_900 = 0xFF212121.toInt()
    val GREY_925 = 0xFF181818.toInt()
    val GREY_950 = 0xFF161616.toInt()
    val GREY_975 = 0xFF131313.toInt()
    val GREY_1000 = 0xFF101010.toInt()

    val RED_50 = 0xFFFFEBEE.toInt()
    val RED_100 = 0xFFFFCDD2.toInt()
    val RED_200 = 0xFFEF9A9A.toInt()
    val RED_300 = 0xFFE57373.toInt()
    val RED_400 = 0xFFEF5350.toInt()
    val RED_500 = 0xFFF44336.toInt()
    val RED_600 = 0xFFE53935.toInt()
    val RED_700 = 0xFFD32F2F.toInt()
    val RED_800 = 0xFFC62828.toInt()
    val RED_900 = 0xFFB71C1C.toInt()
    val RED_A_100 = 0xFFFF8A80.toInt()
    val RED_A_200 = 0xFFFF5252.toInt()
    val RED_A_400 = 0xFFFF1744.toInt()
    val RED_A_700 = 0xFFD50000.toInt()

    val ORANGE_50 = 0xFFFFF3E0.toInt()
    val ORANGE_100 = 0xFFFFE0B2.toInt()
    val ORANGE_200 = 0xFFFFCC80.toInt()
    val ORANGE_300 = 0xFFFFB74D.toInt()
    val ORANGE_400 = 0xFFFFA726.toInt()
    val ORANGE_500 = 0xFFFF9800.toInt()
    val ORANGE_600 = 0xFFFB8C00.toInt()
    val ORANGE_700 = 0xFFF57C00.toInt()
    val ORANGE_800 = 0xFFEF6C00.toInt()
    val ORANGE_900 = 0xFFE65100.toInt()
    val ORANGE_A_100 = 0xFFFFD180.toInt()
    val ORANGE_A_200 = 0xFFFFAB40.toInt()
    val ORANGE_A_400 = 0xFFFF9100.toInt()
    val ORANGE_A_700 = 0xFFFF6D00.toInt()

    val DEEP_ORANGE_50 = 0xFFFBE9E7.toInt()
    val DEEP_ORANGE_100 = 0xFFFFCCBC.toInt()
    val DEEP_ORANGE_200 = 0xFFFFAB91.toInt()
    val DEEP_ORANGE_300 = 0xFFFF8A65.toInt()
    val DEEP_ORANGE_400 = 0xFFFF7043.toInt()
    val DEEP_ORANGE_500 = 0xFFFF5722.toInt()
    val DEEP_ORANGE_600 = 0xFFF4511E.toInt()
    val DEEP_ORANGE_700 = 0xFFE64A19.toInt()
    val DEEP_ORANGE_800 = 0xFFD84315.toInt()
    val DEEP_ORANGE_900 = 0xFFBF360C.toInt()
    val DEEP_ORANGE_A_100 = 0xFFFF9E80.toInt()
    val DEEP_ORANGE_A_200 = 0xFFFF6E40.toInt()
    val DEEP_ORANGE_A_400 = 0xFFFF3D00.toInt()
    val DEEP_ORANGE_A_700 = 0xFFDD2C00.toInt()

    val YELLOW_50 = 0xFFFFFDE7.toInt()
    val YELLOW_100 = 0xFFFFF9C4.toInt()
    val YELLOW_200 = 0xFFFFF59D.toInt()
    val YELLOW_300 = 0xFFFFF176.toInt()
    val YELLOW_400 = 0xFFFFEE58.toInt()
    val YELLOW_500 = 0xFFFFEB3B.toInt()
    val YELLOW_600 = 0xFFFDD835.toInt()
    val YELLOW_700 = 0xFFFBC02D.toInt()
    val YELLOW_800 = 0xFFF9A825.toInt()
    val YELLOW_900 = 0xFFF57F17.toInt()
    val YELLOW_A_100 = 0xFFFFFF8D.toInt()
    val YELLOW_A_200 = 0xFFFFFF00.toInt()
    val YELLOW_A_400 = 0xFFFFEA00.toInt()
    val YELLOW_A_700 = 0xFFFFD600.toInt()


    //
    // Internal methods
    //

    /**
     * Set engine's platform
     */
    internal fun setPlatform(platform: VePlatformInterface) {
        // The parameter shadows the property, so the object name is needed to assign the field.
        // Every later getFontSize and getStringSize call on any thread-visible path then uses this
        // new platform.
        VeGui.platform = platform
    }

    //
    // Public methods
    //

    /**
     * Get size of the given font
     */
    fun getFontSize(font: VeFont): Float {
        // Returns the platform's answer unchanged. Before setPlatform runs, the answer comes from
        // the stub.
        return platform.getFontSize(font)
    }

    /**
     * Get width of the given string
     */
    fun getStringSize(string: String, font: VeFont): Float {
        // Passes the string and font straight through without checks. An empty string is handed to
        // the platform as is.
        return platform.getStringSize(string, font)
    }

}
