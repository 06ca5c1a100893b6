package com.evsaria.dev.android.views.cards

import android.view.View
import com.evsaria.dev.android.androiddevsup.R

/**
 * Empty space of the given height in pixels (8dp by default).
 */
class CardSpace(private val heightPx: Int = -1) : Card(R.layout.card_space) {

    override fun bindView(view: View) {
        super.bindView(view)
        // Any negative height means 8dp. At density 2.0 that is 16px.
        view.layoutParams.height = if (heightPx < 0) (8 * view.resources.displayMetrics.density).toInt() else heightPx
        view.requestLayout()
    }
}
