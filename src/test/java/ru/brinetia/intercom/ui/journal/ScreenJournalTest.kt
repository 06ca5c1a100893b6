/*
 * Tests of the journal screen on the shared-storage base. They cover the default door and bell
 * filter, adding the Application type, keeping the text size, clearing, and the 1000-entry cap
 * with 50-entry pages. rows() reads the log table straight through the content provider, newest
 * first. This lets the list on screen be compared with what is stored. openJournal() reaches the
 * screen from the current screen's menu, so it needs a screen with vMenu on top.
 */
package ru.brinetia.intercom.ui.journal

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brinetia.intercom.R
import ru.brinetia.intercom.SharedStorageTest
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.controllers.journal.ControllerJournal

class ScreenJournalTest : SharedStorageTest() {

    /** A bell written by a call shows (door+bell by default); the filter adds app entries; text size is kept; Clear empties it. */
    @Test
    fun journalShowsBellFiltersSizesAndClears() {
        launch()
        storeStation("Porch")
        waitFor(10000, "alarm stream") { station.alarmClients() > 0 }
        station.bell()
        // The bell is written to the journal as type "bell" with the station's name in the
        // comment.
        waitFor(10000, "bell entry") { rows().any { it.first == "bell" && it.second == "Call from Porch" } }

        // the splash writes the start entry once a process; this JVM's earlier test may have had it
        ControllerJournal.logAppStart()

        val journal = openJournal()
        // The list must equal the stored door and bell rows, in the same newest-first order.
        waitFor { comments(journal) == rows().filter { it.first in listOf("door", "bell") }.map { it.second } }
        assertTrue(comments(journal).contains("Call from Porch"))

        tap(journal.findViewById<View>(R.id.vFilters))
        tapIn(ShadowDialog.getLatestDialog().window!!.decorView, "Application")
        tapIn(ShadowDialog.getLatestDialog().window!!.decorView, "OK")
        waitFor { comments(journal) == rows().filter { it.first in listOf("application", "door", "bell") }.map { it.second } }
        assertTrue(comments(journal).contains("Application started"))

        // Progress 0 gives the smallest size, which the screen applies to its comment views.
        journal.findViewById<SeekBar>(R.id.vTextSizeSB).progress = 0
        pass(200)
        val small = journal.textSize
        assertEquals(small, (find(journal) { it.id == R.id.vComment } as TextView).textSize)
        // Removing the screen stores its text size under "ScreenJournal.text_size".
        Navigator.remove(journal)
        pass(200)
        assertEquals(small, ToolsStorage.getFloat("ScreenJournal.text_size", -1f))

        val again = openJournal()
        // A newly opened journal reads the kept size back.
        assertEquals(small, again.textSize)
        tap(again.findViewById<View>(R.id.vClear))
        tapIn(ShadowDialog.getLatestDialog().window!!.decorView, "Yes")
        waitFor { rows().isEmpty() && comments(again).isEmpty() }
    }

    /** The journal keeps the newest 1000 entries and pages through them 50 at a time, newest first. */
    @Test
    fun journalKeepsNewestThousandAndPagesByFifty() {
        launch()
        // A minute in the future, so these entries sort above anything logged during startup.
        val base = System.currentTimeMillis() + 60_000L
        for (i in 0 until 1010) ControllerJournal.addLog("door", "entry $i", 0, base + i)
        // Only 1000 of the 1010 entries are kept; the oldest ten, 0 to 9, are dropped, leaving
        // 1009 as the newest and 10 as the oldest.
        assertEquals(1000, rows().size)
        assertEquals("entry 1009", rows().first().second)
        assertEquals("entry 10", rows().last().second)

        val journal = openJournal()
        waitFor { comments(journal).size == 50 }
        // The first page holds the 50 newest entries, 1009 down to 960.
        assertEquals((1009 downTo 960).map { "entry $it" }, comments(journal))
        val recycler = journal.findViewById<RecyclerView>(R.id.vRecycler)
        // Scrolling to the last loaded position loads the next page; entry 100 is 1009 − 99 = 910.
        recycler.scrollToPosition(49)
        waitFor { comments(journal).size == 100 }
        assertEquals("entry 910", comments(journal).last())
    }

    private fun openJournal(): ScreenJournal {
        tap(Navigator.getCurrent()!!.findViewById<View>(R.id.vMenu))
        tapIn(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, "Journal")
        return screen()
    }

    private fun tapIn(root: View, text: String) = tap(find(root) { it is TextView && it.text.toString() == text }!!)

    private fun comments(journal: ScreenJournal): List<String> =
            (journal.findViewById<RecyclerView>(R.id.vRecycler).adapter as RecyclerCardAdapter).get(CardJournal::class).map { it.log.comment!! }

    /** (type, comment) of the journal table, newest first. */
    private fun rows(): List<Pair<String, String>> {
        // Sorted by log_date DESC, so index 0 is the newest entry.
        val c = RuntimeEnvironment.getApplication().contentResolver.query(Contract.Logs.CONTENT_URI, arrayOf("log_type", "log_comment"), null, null, "log_date DESC")!!
        // Reads each row until moveToNext fails; use closes the cursor afterwards.
        return c.use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toList() }
    }
}
