/*
 * A splash listing text items inside a scroll view, where each item click hides the menu and then
 * runs its action. Item margins and maximum sizes are stored. Margins apply to each item as it is
 * added and again to all items when they change. Size limits apply in onShow, once the content has
 * been measured.
 */
package com.evsaria.dev.android.views.splash

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.evsaria.dev.android.androiddevsup.R

/**
 * A list of items; a click hides the menu and runs the item's action.
 */
class SplashMenu : Splash(R.layout.splash_menu) {

    private val vScroll: ScrollView = findViewById(R.id.vScroll)
    private val vContainer: LinearLayout = findViewById(R.id.vContainer)
    private var marginTop: Float? = null
    private var marginBottom: Float? = null
    private var maxW: Int? = null
    private var maxH: Int? = null

    override fun setTitle(title: Int): SplashMenu = super.setTitle(title) as SplashMenu

    override fun setTitle(title: String?): SplashMenu = super.setTitle(title) as SplashMenu

    fun add(text: Int, onClick: () -> Unit) = add(view.context.getString(text), onClick)

    fun add(text: String, onClick: () -> Unit): SplashMenu {
        val v = View.inflate(view.context, R.layout.splash_menu_item, null) as TextView
        v.text = text
        v.setOnClickListener {
            hide()
            onClick.invoke()
        }
        vContainer.addView(v)
        applyMargins(v)
        return this
    }

    /**
     * Sets the text size (sp) of the last added item.
     */
    fun textSize(size: Float): SplashMenu {
        (vContainer.getChildAt(vContainer.childCount - 1) as TextView).textSize = size
        return this
    }

    fun setItemMargins(top: Float?, bottom: Float?) {
        marginTop = top
        marginBottom = bottom
        for (i in 0 until vContainer.childCount) applyMargins(vContainer.getChildAt(i))
    }

    fun setMaxSizes(maxW: Int?, maxH: Int?) {
        this.maxW = maxW
        this.maxH = maxH
    }

    override fun onShow() {
        super.onShow()
        // Measuring without constraints gives the content's natural size, which is compared
        // against the limits.
        vRoot.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val w = maxW
        val h = maxH
        // Width is checked on the root but height on the scroll view. With maxH 400 and a scroll
        // view measuring 600, the scroll view is fixed at 400 and scrolls.
        if (w != null && vRoot.measuredWidth > w) vScroll.layoutParams.width = w
        if (h != null && vScroll.measuredHeight > h) vScroll.layoutParams.height = h
        vScroll.requestLayout()
    }

    private fun applyMargins(v: View) {
        val lp = v.layoutParams as ViewGroup.MarginLayoutParams
        // A null margin leaves the item's existing margin unchanged, and values are truncated to
        // whole pixels.
        marginTop?.let { lp.topMargin = it.toInt() }
        marginBottom?.let { lp.bottomMargin = it.toInt() }
        v.layoutParams = lp
    }
}
