/*
 * Fills one journal card with a single JournalLog: its timestamp split into a date and a time
 * string, its comment, and its color, using the text size held by the owning ScreenJournal.
 */
package ru.brinetia.intercom.ui.journal

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.evsaria.dev.android.views.cards.Card
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.journal.JournalLog

class CardJournal(
    val screen: ScreenJournal,
    val log: JournalLog
) : Card(
    R.layout.screen_journal_card
) {

    /**
     * Text size is read from the screen on every bind, so rebinding the card after the seek bar
     * moves applies the new size.
     */
    override fun bindView(view: View) {
        super.bindView(view)

        val vDate: TextView = view.findViewById(R.id.vDate)
        val vTime: TextView = view.findViewById(R.id.vTime)
        val vComment: TextView = view.findViewById(R.id.vComment)

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Pattern kk counts hours from 1 to 24, so a time in the first hour after midnight prints
        // as 24, e.g. 24:05:00.
        val timeFormat = SimpleDateFormat("kk:mm:ss", Locale.getDefault())
        val dateString = dateFormat.format(Date(log.date))
        val timeString = timeFormat.format(Date(log.date))

        vDate.text = dateString
        vTime.text = timeString
        vComment.text = log.comment

        vDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.textSize)
        vTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.textSize)
        vComment.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.textSize)

        vDate.setTextColor(log.color)
        vTime.setTextColor(log.color)
        vComment.setTextColor(log.color)

        vComment.requestLayout()
    }
}
