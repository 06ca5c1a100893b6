/*
 * Lists archive day groups as a grid of CardArchiveFolders and handles multi-select deletion of
 * them. reload fills the RecyclerCardAdapter from ControllerArchive. Card clicks either open
 * ScreenArchiveDay or, in remove mode, toggle the card in removeList. Confirmed deletion goes
 * through ControllerArchive and then posts one EventSnapshotRemove per id. This screen's own
 * subscription to that event clears the thumbnail cache and reloads.
 */
package ru.brinetia.intercom.ui.archive.folders

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.models.EventConfigurationChanged
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.libs.eventBus.EventBus
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.archive.SnapshotEntity
import ru.brinetia.intercom.models.events.EventSnapshotRemove
import ru.brinetia.intercom.ui._root.GUI
import ru.brinetia.intercom.ui.archive.day.ScreenArchiveDay

class ScreenArchiveFolders : Screen(R.layout.screen_archive_folders) {

    /**
     * Thumbnail cache shared with the cards, mapping a day group id to the first snapshot found
     * for that day.
     */
    val cash = HashMap<String, SnapshotEntity>()

    private val rvFolders = findViewById<RecyclerView>(R.id.vRecycler)
    private val vLoading = findViewById<ProgressBar>(R.id.vLoading)
    private val vSelectAll = findViewById<CheckBox>(R.id.vSelectAll)
    private val vRemove = findViewById<Button>(R.id.vRemove)
    private val vRemoveContainer = findViewById<View>(R.id.vRemoveContainer)
    private val vToolbar = findViewById<View>(R.id.vToolbar)
    private val vMenu = findViewById<View>(R.id.vMenu)
    private val vEmptyText = findViewById<View>(R.id.vEmptyText)
    /**
     * A removal event empties cash before reloading, so the new cards fetch their thumbnails again
     * instead of reusing cached ones.
     */
    private val eventBus = EventBus
        .subscribe(EventSnapshotRemove::class) { cash.clear(); reload() }
        .subscribe(EventConfigurationChanged::class) { updateLayoutManager() }
    /**
     * Cards selected for deletion; each card's updateCheckBox reads it, and onDeleteClicked turns
     * it into ids.
     */
    val removeList = ArrayList<CardArchiveFolders>()

    private var removeMode = false
    private val adapter = RecyclerCardAdapter()

    init {
        GUI.initAppMenuFor(vMenu, false, false, true, false, null)

        // Rebuilds the selection from scratch: checked selects every card in the adapter,
        // unchecked leaves none.
        vSelectAll.setOnClickListener {
            removeList.clear()
            if (vSelectAll.isChecked) removeList.addAll(adapter.get(CardArchiveFolders::class))
            updateCardsCheckboxes()
        }
        vRemove.setOnClickListener {
            // With nothing selected the button reads as cancel, so a press only leaves remove
            // mode.
            if (removeList.isEmpty()) {
                setRemoveMode(false)
                return@setOnClickListener
            }
            SplashAlert()
                .setText(if (removeList.size == 1) R.string.archive_remove_accept_one else R.string.archive_remove_accept_many)
                .setOnCancel(R.string.app_cancel)
                .setOnEnter(R.string.app_delete) { onDeleteClicked() }
                .asDialogShow()
        }

        rvFolders.adapter = adapter
        updateLayoutManager()
        updateRemoveMode()
        reload()
    }

    private fun updateLayoutManager() {
        // Four columns in landscape, two in portrait; it runs again on every configuration change.
        rvFolders.layoutManager = GridLayoutManager(context, if (ToolsAndroid.isScreenLandscape()) 4 else 2)
    }

    /**
     * Leaving remove mode also empties removeList and unticks select all, so the next entry starts
     * with no selection.
     */
    fun updateRemoveMode() {
        if (removeMode) {
            vRemoveContainer.visibility = View.VISIBLE
            vToolbar.visibility = View.INVISIBLE
        } else {
            removeList.clear()
            vRemoveContainer.visibility = View.GONE
            vToolbar.visibility = View.VISIBLE
            vSelectAll.isChecked = false
        }
    }

    internal fun setRemoveMode(removeMode: Boolean) {
        // Same-value calls return early, so cards and bars refresh only on a real change.
        if (this.removeMode == removeMode) return

        this.removeMode = removeMode
        updateCardsCheckboxes()
        updateRemoveMode()
    }

    /**
     * Back first exits remove mode and consumes the event.
     */
    override fun onBackPressed(): Boolean {
        if (removeMode) {
            setRemoveMode(false); return true
        }
        return super.onBackPressed()
    }


    fun onCardClicked(cardArchiveFolders: CardArchiveFolders) {
        if (removeMode) onCardRemoveClicked(cardArchiveFolders)
        else Navigator.to(ScreenArchiveDay(cardArchiveFolders.dayGroup.id, cardArchiveFolders.dayGroup.formatedDate()))
    }

    /**
     * A long click enters selection with this card, or cancels remove mode if it is already on; it
     * never opens the day.
     */
    fun onCardLongClick(cardArchiveFolders: CardArchiveFolders) {
        if (removeMode) setRemoveMode(false)
        else onCardRemoveClicked(cardArchiveFolders)
    }

    /**
     * Removing a card refreshes only its checkbox. Adding one also enters remove mode. Example:
     * with three cards and two selected, selecting the third gives 3 == 3, so select all becomes
     * checked.
     */
    private fun onCardRemoveClicked(card: CardArchiveFolders) {
        val has = removeList.contains(card)
        if (has) {
            removeList.remove(card); card.updateCheckBox()
        } else {
            removeList.add(card); setRemoveMode(true); card.update()
        }

        vSelectAll.isChecked = removeList.size == adapter.size()
        vRemove.setText(if (removeList.isEmpty()) R.string.app_cancel else R.string.device_remove)


    }

    /**
     * Refreshes the button label and every card's checkbox after removeList or removeMode changed.
     */
    private fun updateCardsCheckboxes() {

        vRemove.setText(if (removeList.isEmpty()) R.string.app_cancel else R.string.device_remove)
        for (c in adapter.get(CardArchiveFolders::class)) c.updateCheckBox()


    }

    /**
     * The grid is cleared and the spinner shown before the asynchronous fetch.
     */
    private fun reload() {
        vLoading.visibility = View.VISIBLE
        vEmptyText.visibility = View.GONE
        adapter.clear()

        ControllerArchive.getDayGroups({
            vLoading.visibility = View.INVISIBLE

            // Clears again before adding, so the grid holds only this fetch's groups.
            adapter.clear()
            for (e in it) adapter.add(CardArchiveFolders(this, e))

            vEmptyText.visibility = if (adapter.isEmpty()) View.VISIBLE else View.GONE
        }, {
            // On failure the grid stays empty and the empty text stays hidden; only the toast
            // reports the error.
            err(it)
            vLoading.visibility = View.INVISIBLE
            ToolsToast.show(R.string.archive_error_get_list_day_group)
        })
    }

    fun onDeleteClicked() {
        val splash = ToolsView.showProgressDialog()
        // The ids are copied first because setRemoveMode(false) on success empties removeList
        // before the events are posted.
        val ids = ArrayList<String>()
        for (c in removeList) ids.add(c.dayGroup.id)
        ControllerArchive.deleteDayGroups(ids, {
            splash.hide()
            setRemoveMode(false)
            // Each event reaches this screen's subscription, so the cache is cleared and the list
            // reloaded once per deleted id.
            for(id in ids) EventBus.post(EventSnapshotRemove(id))
        }, {
            err(it)
            splash.hide()
            // On failure remove mode and the selection are kept.
            ToolsToast.show(R.string.archive_error_delete_day_group)
        })
    }

    fun isRemoveMode(): Boolean {
        return removeMode
    }
}
