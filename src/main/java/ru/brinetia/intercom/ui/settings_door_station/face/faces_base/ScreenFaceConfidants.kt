/*
 * Lists the confidants stored in a door station's face base and lets the user open one, or, in
 * choose mode, pick one for photo capture. reload() fetches users with RFaceUsersGet, fills the
 * RecyclerCardAdapter with CardConfidant items, and switches among four views (loading, list,
 * empty, error) through setState. EventBus subscriptions made at construction patch single cards
 * when confidants are removed, renamed or gain or lose photos, so the list follows these changes
 * without a full reload. Cards call back into onClick, and update() picks the empty or list view
 * from the adapter's item count.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.faces_base

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter
import com.evsaria.dev.java.libs.eventBus.EventBus
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.http.face.RFaceUsersGet
import ru.brinetia.intercom.controllers.face.FaceUser
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.settings_door_station.face._events.EventConfidantPhotoAdd
import ru.brinetia.intercom.ui.settings_door_station.face._events.EventConfidantPhotosRemoved
import ru.brinetia.intercom.ui.settings_door_station.face._events.EventConfidantRemoved
import ru.brinetia.intercom.ui.settings_door_station.face._events.EventConfidantRenamed
import ru.brinetia.intercom.ui.settings_door_station.face.add.capture.ScreenFaceAddCapture

class ScreenFaceConfidants(val device: Device, val chooseMode: Boolean) : Screen(R.layout.screen_face_confindants) {

    private val adapter = RecyclerCardAdapter()

    /**
     * The subscriptions are registered by this field initializer, before init runs. Each handler
     * finds the first card whose confidant id matches the event and changes only that card.
     */
    private val eventBus = EventBus
            .subscribe(EventConfidantRemoved::class) { onConfidantRemoved(it) }
            .subscribe(EventConfidantRenamed::class) { onConfidantRenamed(it) }
            .subscribe(EventConfidantPhotosRemoved::class) { onConfidantPhotoRemoved(it) }
            .subscribe(EventConfidantPhotoAdd::class) { onPhotoAdd(it) }

    private lateinit var vEmptyTextView: TextView
    private lateinit var vLoadingView: View
    private lateinit var vSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var vRecyclerView: RecyclerView
    private lateinit var vErrorView: View
    private lateinit var vErrorTextView: TextView
    private lateinit var vRetryButton: Button

    init {

        vEmptyTextView = findViewById(R.id.vEmptyText)
        vLoadingView = findViewById(R.id.vLoadingView)
        vSwipeRefreshLayout = findViewById(R.id.vRefresh)
        vRecyclerView = findViewById(R.id.vRecycler)
        vErrorView = findViewById(R.id.vErrorView)
        vErrorTextView = findViewById(R.id.vErrorText)
        vRetryButton = findViewById(R.id.vRetry)

        vRecyclerView.adapter = adapter
        vRecyclerView.layoutManager = LinearLayoutManager(context)

        vRetryButton.setOnClickListener { reload() }
        vSwipeRefreshLayout.setOnRefreshListener { reload() }

        // All four state views start GONE, and reload() below moves straight to LOADING.
        vLoadingView.visibility = View.GONE
        vRecyclerView.visibility = View.GONE
        vEmptyTextView.visibility = View.GONE
        vErrorView.visibility = View.GONE

        title = ToolsResources.s(R.string.face_base) + ": " + device.name

        reload()

    }

    /**
     * In choose mode, a confidant with fewer than 5 photos opens ScreenFaceAddCapture, whose third
     * argument is true only below 3 photos (2 gives true, 4 gives false). With 5 or more photos, a
     * toast is shown instead. In both cases this list is then removed from the navigator.
     */
    fun onClick(confidant: FaceUser) {
        if (chooseMode) {
            if (confidant.faceCount < 5) {
                Navigator.to(ScreenFaceAddCapture(device, confidant, confidant.faceCount < 3, true))
            } else ToolsToast.show(R.string.face_add_error_confidant_photos_max_count)
            Navigator.remove(this)
        } else Navigator.to(ScreenFaceConfidant(device, confidant))
    }

    private fun reload() {
        // Stops the pull-to-refresh spinner and drops the old cards before the request, so stale
        // cards are not mixed with the fetched ones.
        vSwipeRefreshLayout.isRefreshing = false
        adapter.clear()
        setState(State.LOADING)
        RFaceUsersGet(device)
                .onResponse {
                    for (u in it.users)
                        adapter.add(CardConfidant(this, u))
                    // update() chooses EMPTY when the response held no users, otherwise RECYCLER.
                    update()
                }
                .onError {
                    adapter.clear()
                    setState(State.ERROR)
                }
                .send()
    }

    /**
     * Each view gets a flag that is false only for the view matching state, so exactly one of the
     * four is treated as the current one.
     */
    fun setState(state: State) {
        ToolsView.alpha(vLoadingView, state != State.LOADING)
        ToolsView.alpha(vRecyclerView, state != State.RECYCLER)
        ToolsView.alpha(vEmptyTextView, state != State.EMPTY)
        ToolsView.alpha(vErrorView, state != State.ERROR)
    }

    fun update() {
        setState(if (adapter.getItemCount() == 0) State.EMPTY else State.RECYCLER)
    }

    private fun onConfidantRemoved(event: EventConfidantRemoved) {
        for (card in adapter.get(CardConfidant::class)) {
            if (card.confidant.id == event.confidantId) {
                adapter.remove(card)
                break
            }
        }
    }

    private fun onConfidantRenamed(event: EventConfidantRenamed) {
        for (card in adapter.get(CardConfidant::class)) {
            if (card.confidant.id == event.confidantId) {
                card.confidant.name = event.newName
                card.update()
                break
            }
        }
    }

    private fun onConfidantPhotoRemoved(event: EventConfidantPhotosRemoved) {
        for (card in adapter.get(CardConfidant::class)) {
            if (card.confidant.id == event.confidantId) {
                card.setImage(event.image)
                // A new FaceUser keeps the id and name but carries event.newPhotosCount, so the
                // photo-count checks in onClick see the new count.
                card.confidant = FaceUser(card.confidant.id, card.confidant.name, event.newPhotosCount)
                card.update()
                break
            }
        }
    }

    private fun onPhotoAdd(event: EventConfidantPhotoAdd) {
        for (card in adapter.get(CardConfidant::class)) {
            if (card.confidant.id == event.confidantId) {
                // This is the same update as for removed photos: the event's image becomes the
                // card's preview.
                card.setImage(event.image)
                card.confidant = FaceUser(card.confidant.id, card.confidant.name, event.newPhotosCount)
                card.update()
                break
            }
        }
    }

    enum class State {
        LOADING,
        EMPTY,
        ERROR,
        RECYCLER
    }

}
