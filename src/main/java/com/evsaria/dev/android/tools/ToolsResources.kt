/*
 * Reads strings, colours, drawables and the theme accent, resolving resources through the
 * application context from SupAndroid. getBitmap turns any drawable into a bitmap.
 */
package com.evsaria.dev.android.tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.evsaria.dev.android.app.SupAndroid

object ToolsResources {

    private fun context() = SupAndroid.appContext!!

    /**
     * With no args the plain getString is used, so a string holding % isn't passed through
     * formatting.
     */
    fun s(res: Int, vararg args: Any?): String =
            if (args.isEmpty()) context().getString(res) else context().getString(res, *args)

    fun getColor(res: Int) = ContextCompat.getColor(context(), res)

    fun getDrawable(res: Int): Drawable? = ContextCompat.getDrawable(context(), res)

    fun getBitmap(res: Int): Bitmap {
        val d = getDrawable(res)!!
        // A BitmapDrawable gives back its own bitmap rather than a newly drawn one.
        if (d is BitmapDrawable) return d.bitmap
        // Other drawables are drawn at their intrinsic size. One with no intrinsic size reports
        // -1, and createBitmap throws on that.
        val bitmap = Bitmap.createBitmap(d.intrinsicWidth, d.intrinsicHeight, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, bitmap.width, bitmap.height)
        d.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * The theme's accent colour.
     */
    fun getSecondaryColor(context: Context): Int {
        val value = TypedValue()
        // true resolves references, so value.data holds the colour itself.
        context.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true)
        return value.data
    }

}
