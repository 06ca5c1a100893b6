/*
 * Shows journal log rows from the logs content provider in a recycler list, newest first, limited
 * to the log types enabled by stored filter flags. One cursor is the shared state: reload closes
 * it, opens a new filtered query and tells the adapter to reload, and the adapter's bottom loader
 * then reads rows from that cursor 50 at a time through loadNextPack. Reload runs at startup, on
 * each EventJournalUpdate, after clearing and after the filter dialog is confirmed. A seek bar
 * sets the card text size, which is saved on destroy, when the cursor is also closed.
 */
package ru.brinetia.intercom.ui.journal

import android.database.Cursor
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.android.views.splash.SplashCheckBoxes
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapterLoading
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.libs.eventBus.EventBusSubscriber
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.controllers.journal.JournalLog
import ru.brinetia.intercom.models.events.EventJournalUpdate
import ru.brinetia.intercom.ui._root.GUI

class ScreenJournal : Screen(
    R.layout.screen_journal
) {

    /**
     * Each EventJournalUpdate on the bus calls reload, so the list is requeried and refilled.
     */
    val eventBus: EventBusSubscriber = EventBus.subscribe(EventJournalUpdate::class) { reload() }

    /**
     * loadNextPack only moves this cursor forward, so each page continues where the previous one
     * stopped until reload replaces the cursor.
     */
    private var cursor: Cursor? = null

    private val vClear: View = findViewById(R.id.vClear)
    private val vFilters: View = findViewById(R.id.vFilters)
    private val vRecycler: RecyclerView = findViewById(R.id.vRecycler)
    private val vTextSizeSB: SeekBar = findViewById(R.id.vTextSizeSB)
    private val vMenu: View = findViewById(R.id.vMenu)

    /**
     * Each card gets this screen so it can read textSize when it is bound.
     */
    private val adapter = RecyclerCardAdapterLoading<CardJournal, JournalLog>(CardJournal::class) { CardJournal(this, it) }

    var textSize = 0F
        private set

    init {
        GUI.initAppMenuFor(vMenu, disableSettings = false, disableJournal = true)

        val minSize = ToolsView.spToPx(9)
        val maxSize = ToolsView.spToPx(18).toInt()
        // Only maxSize is divided by 3. For example, with spToPx(9) = 18 and spToPx(18) = 36,
        // defSize = 18 + 12 = 30.
        val defSize: Float = (minSize + maxSize / 3f)
        // A stored size overrides the computed default.
        textSize = ToolsStorage.getFloat(PREF_TEXT_SIZE, defSize)

        vClear.setOnClickListener { clear() }
        vFilters.setOnClickListener { showSettings() }

        vRecycler.layoutManager = LinearLayoutManager(context)
        vRecycler.adapter = adapter
        // When the adapter needs more rows, it is given the next page from the current cursor, or
        // null if there is no open cursor.
        adapter.setBottomLoader { onLoaded, _ -> onLoaded.invoke(loadNextPack()) }
        adapter.setShowLoadingCard(false)

        // The seek bar progress is the offset above the minimum text size
        vTextSizeSB.max = maxSize
        // For example, textSize 30 with minSize 18 gives progress 12. The listener is attached
        // after this line, so this assignment does not trigger a rebind.
        vTextSizeSB.progress = (textSize - minSize).toInt()
        vTextSizeSB.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress runs from 0 to maxSize, so textSize ranges from minSize to minSize +
                // maxSize. updateAll rebinds the cards so they pick up the value.
                textSize = minSize + progress
                adapter.updateAll()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        reload()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The text size is stored only here, so a size chosen on the seek bar is kept only once
        // the screen is destroyed.
        ToolsStorage.put(PREF_TEXT_SIZE, textSize)
        cursor?.close()
    }

    private fun clear() {
        SplashAlert()
            .setText(R.string.journal_clear_title)
            .setOnCancel(R.string.app_no)
            .setOnEnter(R.string.app_yes) {
                // A null selection deletes every row behind the logs URI, whatever the current
                // filters are.
                context.contentResolver.delete(Contract.Logs.CONTENT_URI, null, null)
                reload()
            }
            .asDialogShow()
    }

    private fun showSettings() {
        SplashCheckBoxes()
            .setMinimumSelectedCount(1)
            .add(ToolsResources.s(R.string.type_app)).checked(filter_Application())
            .add(ToolsResources.s(R.string.type_door)).checked(filter_Door())
            .add(ToolsResources.s(R.string.type_bell)).checked(filter_Bell())
            .add(ToolsResources.s(R.string.type_setting)).checked(filter_Settings())
            .add(ToolsResources.s(R.string.type_error)).checked(filter_Error())
            .setOnEnter(R.string.app_ok) {
                // The indices follow the order of the add calls, from 0 for application to 4 for
                // error. Reordering the adds means reordering these puts.
                ToolsStorage.put(filter_Application, it.contains(0))
                ToolsStorage.put(filter_Door, it.contains(1))
                ToolsStorage.put(filter_Bell, it.contains(2))
                ToolsStorage.put(filter_Settings, it.contains(3))
                ToolsStorage.put(filter_Error, it.contains(4))
                reload()
            }
            .setTitle(R.string.journal_filter)
            .asDialogShow()
    }

    private fun reload() {
        // The old cursor is closed before it is replaced, so only one query stays open.
        cursor?.close()
        cursor = instanceCursor()
        adapter.reloadBottom()
    }

    /**
     * Returns up to PACK_SIZE rows read from the cursor's current position. It returns an empty
     * array once the cursor is exhausted.
     */
    private fun loadNextPack(): Array<JournalLog>? {
        val c = cursor ?: return null
        if (c.isClosed) return null

        val list = ArrayList<JournalLog>()
        while (c.moveToNext()) {
            val log = JournalLog()
            log.comment = c.getString(c.getColumnIndex("log_comment"))
            log.type = c.getString(c.getColumnIndex("log_type"))
            log.date = c.getLong(c.getColumnIndex("log_date"))
            log.color = c.getInt(c.getColumnIndex("log_color"))
            list.add(log)
            if (list.size >= PACK_SIZE) break
        }
        return list.toTypedArray()
    }

    /**
     * Builds an OR of log_type matches from the enabled filters. With the default flags, door and
     * bell give "log_type = 'door' OR log_type = 'bell'", sorted by log_date descending.
     */
    private fun instanceCursor(): Cursor? {
        val projection = arrayOf("_id", "log_comment", "log_type", "log_date", "log_color")
        val selection = mutableListOf<String>()
        if (filter_Application()) selection.add("application")
        if (filter_Door()) selection.add("door")
        if (filter_Bell()) selection.add("bell")
        if (filter_Settings()) selection.add("settings")
        if (filter_Error()) selection.add("error")

        val sb = StringBuilder()
        if (!filter_Application() && !filter_Door() && !filter_Bell() && !filter_Settings() && !filter_Error()) {
            // With no type enabled, the query still runs but matches only rows whose type is NONE.
            sb.append("log_type = 'NONE'")
        } else {
            for (i in selection.indices) {
                // The separator is added only after the first term has been written.
                if (sb.toString() != "") sb.append(" OR ")
                sb.append("log_type = '${selection[i]}'")
            }
        }

        val sql = sb.toString()
        return context.contentResolver.query(Contract.Logs.CONTENT_URI, projection, sql, null, "log_date DESC")
    }

    /**
     * These defaults apply when no flag is stored: door and bell are shown, the other types are
     * hidden.
     */
    private fun filter_Application() = ToolsStorage.getBoolean(filter_Application, false)
    private fun filter_Door() = ToolsStorage.getBoolean(filter_Door, true)
    private fun filter_Bell() = ToolsStorage.getBoolean(filter_Bell, true)
    private fun filter_Settings() = ToolsStorage.getBoolean(filter_Settings, false)
    private fun filter_Error() = ToolsStorage.getBoolean(filter_Error, false)

    companion object {
        // This preference key holds the text size in pixels.
        private val PREF_TEXT_SIZE = "ScreenJournal.text_size"
        // Rows read per loadNextPack call.
        private val PACK_SIZE = 50

        private val filter_Application = "filter_Application"
        private val filter_Door = "filter_Door"
        private val filter_Bell = "filter_Bell"
        private val filter_Settings = "filter_Settings"
        private val filter_Error = "filter_Error"
    }
}
