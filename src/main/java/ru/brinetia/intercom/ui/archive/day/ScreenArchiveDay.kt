/*
 * Shows the snapshots of one day group as a grid of cards and lets the user pick some of them and
 * delete them. Construction wires up the menu, the select-all and remove buttons, the adapter and
 * the layout, then calls reload, which asks ControllerArchive for snapshots and fills the adapter
 * with CardArchiveDay cards. The pick list and the remove-mode flag are shared state. Picking the
 * first card turns remove mode on, and turning it off clears the pick list. Deletion sends the
 * picked ids to ControllerArchive and, on success, posts one EventSnapshotRemove per id.
 */
package ru.brinetia.intercom.ui.archive.day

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
import ru.brinetia.intercom.models.events.EventSnapshotRemove
import ru.brinetia.intercom.ui._root.GUI
import ru.brinetia.intercom.ui.archive.views.ScreenArchiveView

class ScreenArchiveDay(val dayGroupId: String, val title: String) : Screen(R.layout.screen_archive_folders) {

    val adapter = RecyclerCardAdapter()
    /**
     * Cards picked for deletion; updateRemoveMode empties it whenever remove mode is off.
     */
    val removeList = ArrayList<CardArchiveDay>()

    private val rvFolders: RecyclerView = findViewById(R.id.vRecycler)
    private val vLoading: ProgressBar = findViewById(R.id.vLoading)
    private val vSelectAll: CheckBox = findViewById(R.id.vSelectAll)
    private val vRemove: Button = findViewById(R.id.vRemove)
    private val vRemoveContainer: View = findViewById(R.id.vRemoveContainer)
    private val vToolbar: View = findViewById(R.id.vToolbar)
    private val vTextEmpty: View = findViewById(R.id.vEmptyText)
    private val vMenu: View = findViewById(R.id.vMenu)

    private var removeMode = false

    // Rebuilds the grid when the orientation changes
    private val eventBus = EventBus.subscribe(EventConfigurationChanged::class) { updateLayoutManager() }

    init {

        GUI.initAppMenuFor(vMenu, false, false, true,false, null)

        setTitle(title)

        // Select-all replaces the picks with every CardArchiveDay in the adapter, or empties them
        // when unchecked, then refreshes each checkbox and the remove button label.
        vSelectAll.setOnClickListener {
            removeList.clear()
            if (vSelectAll.isChecked) removeList.addAll(adapter.get(CardArchiveDay::class))
            updateCardsCheckboxes()
        }
        vRemove.setOnClickListener {
            // With no picks the button acts as cancel and leaves remove mode; otherwise a dialog
            // with singular or plural text runs onDeleteClicked only on confirm.
            if (removeList.isEmpty()) setRemoveMode(false)
            else SplashAlert()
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
        // The grid has 6 columns in landscape and 3 in portrait, and is rebuilt through the
        // configuration-change subscription.
        rvFolders.layoutManager = GridLayoutManager(context, if (ToolsAndroid.isScreenLandscape()) 6 else 3)
    }

    fun updateRemoveMode() {
        if (removeMode) {
            vRemoveContainer.visibility = VISIBLE
            vToolbar.visibility = INVISIBLE
        } else {
            // Leaving remove mode drops all picks and unchecks select-all, so re-entering starts
            // empty.
            removeList.clear()
            vRemoveContainer.visibility = GONE
            vToolbar.visibility = VISIBLE
            vSelectAll.isChecked = false
        }

    }
    internal fun setRemoveMode(removeMode: Boolean) {
        // The early return stops repeated calls from redrawing every card's checkbox.
        if (this.removeMode == removeMode) return
        this.removeMode = removeMode
        updateCardsCheckboxes()
        updateRemoveMode()
    }

    override fun onBackPressed(): Boolean {
        // Back leaves remove mode first instead of closing the screen.
        if (removeMode) {
            setRemoveMode(false)
            return true
        }
        return super.onBackPressed()
    }

    fun onCardClicked(cardArchiveDay: CardArchiveDay) {
        if (removeMode) onCardRemoveClicked(cardArchiveDay)
        else Navigator.to(ScreenArchiveView(dayGroupId, cardArchiveDay.snapshot.id))
    }

    /**
     * A long press leaves remove mode when it is active; otherwise it picks this card, which also
     * enters remove mode.
     */
    fun onCardLongClick(cardArchiveDay: CardArchiveDay) {
        if (removeMode) setRemoveMode(false)
        else onCardRemoveClicked(cardArchiveDay)
    }

    private fun onCardRemoveClicked(cardArchiveDay: CardArchiveDay) {
        // Unpicking only refreshes this card's checkbox; picking enters remove mode, which
        // refreshes all checkboxes, then fully updates this card.
        val contains = removeList.contains(cardArchiveDay)
        if (contains) {
            removeList.remove(cardArchiveDay)
            cardArchiveDay.updateCheckBox()
        } else {
            removeList.add(cardArchiveDay)
            setRemoveMode(true)
            cardArchiveDay.update()
        }
        // Select-all is checked only when the pick count equals the adapter size; for example,
        // with 3 cards and all 3 picked it is checked, and unpicking one unchecks it.
        vSelectAll.isChecked = removeList.size == adapter.size()
        vRemove.setText(if (removeList.isEmpty()) R.string.app_cancel else R.string.device_remove)
    }

    private fun updateCardsCheckboxes() {
        vRemove.setText(if (removeList.isEmpty()) R.string.app_cancel else R.string.device_remove)
        for (day in adapter.get(CardArchiveDay::class)) day.updateCheckBox()
    }

    private fun reload() {
        vTextEmpty.visibility = GONE
        vLoading.visibility = VISIBLE
        // The adapter is cleared before the request so that a repeated reload does not duplicate
        // cards.
        adapter.clear()
        ControllerArchive.getSnapshots(dayGroupId, { snapshots ->
            vLoading.visibility = INVISIBLE
            for (entity in snapshots) adapter.add(CardArchiveDay(this, entity))
            vTextEmpty.visibility = if (adapter.isEmpty) VISIBLE else GONE
            // With no snapshots the empty text shows and onBackPressed runs, which leaves remove
            // mode if it is on and otherwise uses Screen's back handling.
            if (adapter.isEmpty) onBackPressed()
        }, {
            vLoading.visibility = INVISIBLE
            ToolsToast.show(R.string.archive_error_get_list_snapshot)
        })
    }

    fun onDeleteClicked() {
        val transparent = ToolsView.showProgressDialog()

        // The ids are copied first because setRemoveMode(false) in the success callback clears
        // removeList before the events are posted.
        val list = ArrayList<String>()
        for(day in removeList){
            list.add(day.snapshot.id)
        }
        ControllerArchive.deleteSnapshots(dayGroupId, list, {
                transparent.hide()
                setRemoveMode(false)
                for (id in list) EventBus.post(EventSnapshotRemove(id))
            }, {
                // On failure the picks and remove mode stay as they were, so the user can retry.
                err(it)
                transparent.hide()
                ToolsToast.show(R.string.archive_error_delete_snapshot)
            })
    }

    /**
     * Gives callers outside this class read-only access to the remove-mode flag.
     */
    val isRemoveMode: Boolean
        get() = removeMode

}
