/*
 * Settings row for choosing one label. add stores each string in list and as a SplashMenu item. A
 * click on the row opens the menu as a popup on the arrow icon or as a sheet, and a pick updates
 * currentIndex, the subtitle and both callbacks.
 */
package com.evsaria.dev.android.views.settings

import android.content.Context
import android.util.AttributeSet

import com.evsaria.dev.android.androiddevsup.R
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.views.splash.SplashMenu
import com.evsaria.dev.android.views.views.ViewIcon

class SettingsSelection : Settings {

    val menu = SplashMenu()

    private val list = ArrayList<String>()
    /**
     * The setter shows list[index] as subtitle, so an index beyond list throws; add items before
     * assigning.
     */
    var currentIndex: Int = 0
        set(index) {
            field = index
            setSubtitle(list[index])
        }

    private var onSelected: (Int) -> Unit = {}

    private var isPopupMode: Boolean = false

    private val vArrow = ViewIcon(context)

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        getView().setOnClickListener {
            // Mode is read at click time, so popupMode() takes effect whenever it is called.
            if (isPopupMode)
                menu.asPopupShow(vArrow)
            else
                menu.asSheetShow()
        }
        vArrow.setImageDrawable(ToolsResources.getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp))
        setSubView(vArrow)
    }

    fun setMenuMargins(top: Float?, bottom: Float?) {
        menu.setItemMargins(top, bottom)
    }

    fun setMaxPopupSize(maxW: Int?, maxH: Int?) {
        menu.setMaxSizes(maxW, maxH)
    }

    fun popupMode() {
        isPopupMode = true
    }

    fun add(v: Int, onItemSelected: (Int) -> Unit = {}) {
        add(ToolsResources.s(v), onItemSelected)
    }

    fun add(v: String, onItemSelected: (Int) -> Unit = {}) {
        list.add(v)
        menu.add(v) {
            // indexOf finds the first match, so if "A" is added twice, picking the second one
            // still reports index 0.
            currentIndex = list.indexOf(v)
            setSubtitle(v)
            // The per-item callback runs before the shared onSelected one.
            onItemSelected.invoke(currentIndex)
            onSelected.invoke(currentIndex)
        }
    }

    fun getTitles(): ArrayList<String> {
        return list
    }

    fun onSelected(onSelected: (Int) -> Unit) {
        this.onSelected = onSelected
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        vArrow.setEnabled(enabled)
    }
}
