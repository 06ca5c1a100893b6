/*
 * A card that shows a string resource as its title and applies the resource id each time it is
 * bound.
 */
package com.evsaria.dev.android.views.cards

import android.view.View
import android.widget.TextView
import com.evsaria.dev.android.androiddevsup.R

/**
 * A small section title.
 */
class CardTitleMini(private val title: Int) : Card(R.layout.card_title_mini) {

    override fun bindView(view: View) {
        super.bindView(view)
        view.findViewById<TextView>(R.id.vTitle)!!.setText(title)
    }
}
