/*
 * A clickable title card that inserts its child cards right after itself in a RecyclerCardAdapter
 * when expanded, and removes them when collapsed. Each setter stores state and calls update, which
 * rebinds the view only while the card is bound. bindView then draws the title, the arrow rotation
 * and the dividers from that state. Expand listeners run after the list has changed and the card
 * has been rebound.
 */
package com.evsaria.dev.android.views.cards

import android.view.View
import android.widget.TextView
import com.evsaria.dev.android.androiddevsup.R
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter

/**
 * A title that shows or hides its cards below itself in the same RecyclerCardAdapter when clicked.
 */
class CardSpoiler : Card(R.layout.card_spoiler) {

    private val cards = ArrayList<Card>()
    private val onExpandChanged = ArrayList<(Boolean) -> Unit>()
    private var title = ""
    private var expanded = false
    private var autoHideBottomDividerOnExpand = false
    private var dividerTopVisible = false

    fun setTitle(title: String) {
        this.title = title
        update()
    }

    fun setAutoHideBottomDividerOnExpand(b: Boolean) {
        autoHideBottomDividerOnExpand = b
        update()
    }

    fun setDividerTopVisible(b: Boolean) {
        dividerTopVisible = b
        update()
    }

    fun add(card: Card) {
        cards.add(card)
    }

    fun addOnExpandChanged(onChanged: (Boolean) -> Unit) {
        onExpandChanged.add(onChanged)
    }

    fun isExpanded() = expanded

    override fun bindView(view: View) {
        super.bindView(view)
        view.findViewById<TextView>(R.id.vTitle)!!.text = title
        view.findViewById<View>(R.id.vArrow)!!.rotation = if (expanded) 180f else 0f
        view.findViewById<View>(R.id.vDividerTop)!!.visibility = if (dividerTopVisible) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.vDividerBottom)!!.visibility = if (expanded && autoHideBottomDividerOnExpand) View.GONE else View.VISIBLE
        view.setOnClickListener { setExpanded(!expanded) }
    }

    private fun setExpanded(expanded: Boolean) {
        // The card's adapter must be a RecyclerCardAdapter, or this cast fails on click.
        val adapter = adapter as RecyclerCardAdapter
        this.expanded = expanded
        if (expanded) {
            // Each child goes at this card's current index plus one plus its position. With the
            // spoiler at 3 and two children, they land at 4 and 5 in order.
            for ((i, card) in cards.withIndex()) adapter.add(adapter.indexOf(this) + 1 + i, card)
        } else {
            for (card in cards) adapter.remove(card)
        }
        update()
        for (l in onExpandChanged) l.invoke(expanded)
    }
}
