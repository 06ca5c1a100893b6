/*
 * Shows one block of text in a card by writing the stored string into the layout's info text view
 * each time the card is bound.
 */
package ru.brinetia.intercom.ui.app_settings.error_notification

import android.view.View
import android.widget.TextView

import com.evsaria.dev.android.views.cards.Card

import ru.brinetia.intercom.R

class CardNotificationContent(var textInfo: String) : Card(R.layout.screen_settings_item_notification) {

    override fun bindView(view: View) {
        super.bindView(view)
        view.findViewById<TextView>(R.id.vInfoNotification).text = textInfo
    }
}
