/*
 * A selectable ringtone row whose checked state is kept in the card, so rebinding restores the
 * radio button. Selecting one row clears every other CardRingtone in the same adapter and reports
 * the choice to the owning screen.
 */
package ru.brinetia.intercom.ui.app_settings.ringtone

import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.views.cards.Card

import ru.brinetia.intercom.R

class CardRingtone(val screen: ScreenRingtoneChange, val name: String, val path: String) : Card(R.layout.screen_settings_card_ringtone) {

    private var checked = false


    override fun bindView(view: View) {
        super.bindView(view)
        val vText = view.findViewById<TextView>(R.id.vText)
        val vRadioButton = view.findViewById<RadioButton>(R.id.radio_button)
        val vTouch = view.findViewById<View>(R.id.vTouch)

        // A tap passes false, so a selection made by tapping always reaches
        // screen.onSelectedChange.
        vTouch.setOnClickListener { setChecked(false) }
        vText.text = name
        vRadioButton.isChecked = checked

        if (ToolsAndroid.isDirectToTV() && checked)
            vTouch.requestFocus()
    }

    fun setChecked(salient: Boolean) {
        checked = true
        update()
        for (i in 0 until adapter.size()) {
            val card = adapter.get(i)
            if (card is CardRingtone && card != this) {
                card.checked = false
                card.update()
            }
        }
        // Passing true updates the check marks without notifying the screen.
        if (!salient)
            screen.onSelectedChange(this)
    }

}
