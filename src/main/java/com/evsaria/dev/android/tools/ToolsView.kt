/*
 * Helps with views: unit conversion, inflation, a progress dialog, the keyboard, fades and screen
 * positions. Every fade goes through View.animate(). A new alpha animation on the same view
 * cancels the running one, and a cancelled animation's end action doesn't run. So a fade-in that
 * starts during toAlpha keeps that fade from making the view invisible.
 */
package com.evsaria.dev.android.tools

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.views.splash.SplashProgressTransparent

object ToolsView {

    /**
     * Default fade length in milliseconds. setTextAnimate splits it into two halves of 150.
     */
    val ANIMATION_TIME = 300

    /**
     * Returns a Float; 10 dp at density 2 gives 20f. Callers round it themselves.
     */
    fun dpToPx(dp: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), SupAndroid.appContext!!.resources.displayMetrics)

    fun spToPx(sp: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), SupAndroid.appContext!!.resources.displayMetrics)

    /**
     * With no parent, the root's layout parameters from the layout file are dropped.
     */
    fun inflate(context: Context, layout: Int): View = LayoutInflater.from(context).inflate(layout, null, false)

    /**
     * The parent is used to build layout parameters, but the view is not attached; the caller adds
     * it.
     */
    fun inflate(parent: ViewGroup, layout: Int): View = LayoutInflater.from(parent.context).inflate(layout, parent, false)

    fun showProgressDialog(): SplashProgressTransparent {
        val dialog = SplashProgressTransparent()
        dialog.asDialogShow()
        return dialog
    }

    fun hideKeyboard() {
        val activity = SupAndroid.activity ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to the decor view when nothing has focus; its token belongs to the same
        // window.
        imm.hideSoftInputFromWindow((activity.currentFocus ?: activity.window.decorView).windowToken, 0)
    }

    //
    //  Alpha
    //

    /**
     * Fades the view out when hide is true, in otherwise.
     */
    fun alpha(v: View, hide: Boolean) {
        if (hide) toAlpha(v) else fromAlpha(v)
    }

    /**
     * Makes the view visible and fades it in.
     */
    @JvmOverloads
    fun fromAlpha(v: View, time: Int = ANIMATION_TIME, onFinish: () -> Unit = {}) {
        // Only a view that isn't visible is reset to alpha 0. A visible one fades from its current
        // alpha, so a half-faded view continues instead of jumping.
        if (v.visibility != View.VISIBLE) {
            v.alpha = 0f
            v.visibility = View.VISIBLE
        }
        v.animate().alpha(1f).setDuration(time.toLong()).withEndAction { onFinish() }
    }

    fun fromAlpha(v: View, onFinish: () -> Unit) = fromAlpha(v, ANIMATION_TIME, onFinish)

    /**
     * Fades the view out; it is made invisible when the animation ends.
     */
    @JvmOverloads
    fun toAlpha(v: View, time: Int = ANIMATION_TIME, onFinish: () -> Unit = {}) {
        // INVISIBLE keeps the view's space in the layout.
        v.animate().alpha(0f).setDuration(time.toLong()).withEndAction {
            v.visibility = View.INVISIBLE
            onFinish()
        }
    }

    fun toAlpha(v: View, onFinish: () -> Unit) = toAlpha(v, ANIMATION_TIME, onFinish)

    fun targetAlpha(v: View, alpha: Float) {
        // This has no end action and changes no visibility, so a view that toAlpha made INVISIBLE
        // stays invisible.
        v.animate().alpha(alpha).setDuration(ANIMATION_TIME.toLong())
    }

    /**
     * Fades the old text out and the new one in.
     */
    fun setTextAnimate(v: TextView, text: String) {
        // The text changes only at the halfway point, when alpha reaches 0.
        v.animate().alpha(0f).setDuration(ANIMATION_TIME / 2L).withEndAction {
            v.text = text
            v.animate().alpha(1f).setDuration(ANIMATION_TIME / 2L)
        }
    }

    //
    //  Positions
    //

    fun viewPointAsScreenPoint(v: View, x: Float, y: Float): Array<Int> {
        val location = IntArray(2)
        v.getLocationOnScreen(location)
        // The offsets are truncated: an x of 10.7 adds 10.
        return arrayOf(location[0] + x.toInt(), location[1] + y.toInt())
    }

    /**
     * True when the screen point lies on the view.
     */
    fun checkHit(v: View, x: Int, y: Int): Boolean {
        val location = IntArray(2)
        v.getLocationOnScreen(location)
        // Edges are inclusive on both sides, so a point at left plus width still counts as a hit.
        return x >= location[0] && x <= location[0] + v.width && y >= location[1] && y <= location[1] + v.height
    }

    /**
     * Looks for the id in each parent of the view, nearest first.
     */
    fun findViewOnParents(v: View, id: Int): View? {
        var parent = v.parent
        while (parent is View) {
            // findViewById searches the parent's whole subtree, v and its siblings included. So
            // the match may be v itself or lie outside the direct parent chain.
            val found = parent.findViewById<View>(id)
            if (found != null) return found
            parent = parent.parent
        }
        return null
    }

}
