/*
 * Lists the doors stored for one device as cards, rebuilding the list from the doors content
 * provider each time reload runs. The init block calls reload once, and the edit dialog calls it
 * again after saving. Each card keeps a reference to this screen for that purpose.
 */
package ru.brinetia.intercom.ui.settings_door_station.doors

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.models.Device

class ScreenSettingDeviceDoors(val device: Device) : Screen(R.layout.screen_doors) {


    /**
     * Property initializers run in order, so this view and the adapter exist before the init block
     * uses them.
     */
    private val vRecycler: RecyclerView = findViewById(R.id.vRecycler)

    private val adapter = RecyclerCardAdapter()

    init {
        vRecycler.layoutManager = LinearLayoutManager(context)
        vRecycler.adapter = adapter
        reload()
    }


    fun reload() {

        // Clearing first makes reload replace the cards rather than append duplicates.
        adapter.clear()

        val cursor = context.contentResolver.query(Contract.Doors.CONTENT_URI, null, "camera_id=${device.id}", null, null)

        // A null cursor leaves the list empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val id = cursor.getInt(cursor.getColumnIndex("_id"))
                val icon = cursor.getInt(cursor.getColumnIndex("icon"))
                val name = cursor.getString(cursor.getColumnIndex("name"))
                // Any positive value counts as enabled.
                val enable = cursor.getInt(cursor.getColumnIndex("enable")) > 0


                adapter.add(CardSettingDeviceDoors(this, this.device, id, icon, name, enable))
            }
            cursor.close()
        }

    }

}
