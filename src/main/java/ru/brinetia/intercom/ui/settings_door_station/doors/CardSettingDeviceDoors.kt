/*
 * Shows one door of a device as a list row with its icon, name and enabled checkbox, and writes
 * checkbox changes straight to the doors content provider. Tapping the row opens the edit dialog
 * with the card's current values. After saving, the dialog asks the screen to rebuild the cards;
 * this card never reloads the list itself.
 */
package ru.brinetia.intercom.ui.settings_door_station.doors

import android.content.ContentValues
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.views.cards.Card

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.models.Device

class CardSettingDeviceDoors(
        val screen: ScreenSettingDeviceDoors,
        val device: Device,
        val doorId:Int,
        val icon: Int,
        val name: String,
        var enabled:Boolean)
    : Card(R.layout.screen_device_settings_door_item){

    /**
     * Indexed by the door's stored icon value, so that value must lie in 0..4 or bindView throws.
     */
    private val icons = intArrayOf(
            R.drawable.ic_open_0,
            R.drawable.ic_open_1,
            R.drawable.ic_open_2,
            R.drawable.ic_open_3,
            R.drawable.ic_open_4)

    override fun bindView(view: View) {
        super.bindView(view)

        val vName = view.findViewById<TextView>(R.id.vName)
        val vImage = view.findViewById<ImageView>(R.id.vImage)
        val vEnabled = view.findViewById<CheckBox>(R.id.vEnabled)

        // The lambda reads the enabled field when tapped, so the dialog sees any toggle made since
        // binding.
        view.setOnClickListener {
            WidgetSettingDeviceDoors(screen, device, doorId, name, icon, enabled).asDialogShow()
        }

        vImage.setImageResource(icons[this.icon])
        vName.text = name
        vEnabled.isChecked = this.enabled

        // Set after the initial isChecked so binding does not trigger a write. For door 1,
        // re-checking fires the listener once more with true, which again writes nothing.
        vEnabled.setOnCheckedChangeListener { button, isChecked ->
            // Door 1 cannot be disabled
            if(doorId == 1) button.isChecked = true
            else editDoor(isChecked)
        }


    }

    /**
     * Keeps the field in step for later dialogs, then stores 1 or 0 in the row matching both the
     * camera and the door id.
     */
    private fun editDoor(isChecked: Boolean) {

        this.enabled = isChecked

        val cv = ContentValues()
        cv.put("enable", if(isChecked) 1 else 0)
        SupAndroid.appContext!!.contentResolver.update(Contract.Doors.CONTENT_URI, cv, "camera_id=${device.id} AND _id=$doorId", null)
    }

}
