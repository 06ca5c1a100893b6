/*
 * Lists bell schedules as cards: first the default card with id 0, then one card per stored
 * schedule. A floating button opens the details dialog for a new MSchedule. Bus events keep the
 * list in step: an added id appends its card, a removed id drops matching cards, and any change
 * rebinds every card.
 */
package ru.brinetia.intercom.ui.app_settings.bell_schedule

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter
import com.evsaria.dev.java.libs.eventBus.EventBus
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.bell_schedule.ControllerBellSchedule
import ru.brinetia.intercom.models.MSchedule
import ru.brinetia.intercom.models.events.EventBellScheduleAdd
import ru.brinetia.intercom.models.events.EventBellScheduleChanged
import ru.brinetia.intercom.models.events.EventBellScheduleRemove

class ScreenBellSchedule : Screen(R.layout.screen_bell_schedule) {

    private val vRecycler: RecyclerView = findViewById(R.id.vRecycler)
    private val vFab: FloatingActionButton = findViewById(R.id.vFab)

    private val adapter = RecyclerCardAdapter()
    private val eventBus = EventBus
        .subscribe(EventBellScheduleChanged::class) { updateCard() }
        .subscribe(EventBellScheduleAdd::class) { addCard(it.id) }
        .subscribe(EventBellScheduleRemove::class) { removeCard(it.id) }


    init {
        // No item animations run when updateAll rebinds the whole list after each event.
        vRecycler.itemAnimator = null
        vRecycler.layoutManager = LinearLayoutManager(context)
        vRecycler.adapter = adapter
        vFab.setOnClickListener { WidgetScheduleDetails(true,MSchedule()).asDialogShow() }

        adapter.add(CardSchedule(0L))
        for (schedule in ControllerBellSchedule.getAll()) {
            adapter.add(CardSchedule(schedule.id))
        }
    }

    /**
     * A card is added only if the controller already returns a schedule with that id; otherwise
     * the list is just rebound.
     */
    fun addCard(cardId: Long) {
        for (schedule in ControllerBellSchedule.getAll()){
            if (schedule.id == cardId){
                adapter.add(CardSchedule(schedule.id))
            }
        }
        adapter.updateAll()
    }

    fun updateCard() {
        for (item in adapter.get(CardSchedule::class)) {
            item.update()
        }
        adapter.updateAll()
    }

    fun removeCard(cardId: Long) {
        // Every card with the given id is removed, not only the first.
        for (item in adapter.get(CardSchedule::class)) {
            if (item.id == cardId) adapter.remove(item)
        }
        adapter.updateAll()
    }

}
