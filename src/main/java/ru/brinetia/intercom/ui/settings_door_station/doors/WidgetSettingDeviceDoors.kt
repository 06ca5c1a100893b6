/*
 * Dialog for editing one door's name, icon and enabled flag. The init block fills an icon spinner
 * from the same five drawables the card uses, preselects the values passed in, and wires the
 * buttons. Enter writes all three fields to this device's door row, asks the screen to reload so
 * the cards show the new values, then closes. Cancel closes without writing.
 */
package ru.brinetia.intercom.ui.settings_door_station.doors

import android.content.ContentValues
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SimpleAdapter
import android.widget.Spinner

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.views.splash.Splash

import java.util.HashMap

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.models.Device

class WidgetSettingDeviceDoors(
        val screen: ScreenSettingDeviceDoors,
        val device: Device,
        val doorId:Int,
        val name: String,
        val iconPosition: Int,
        val enable: Boolean) : Splash(R.layout.screen_device_settings_dialog_doors) {

    val icons = intArrayOf(
            R.drawable.ic_open_0,
            R.drawable.ic_open_1,
            R.drawable.ic_open_2,
            R.drawable.ic_open_3,
            R.drawable.ic_open_4)

    val vName: EditText = view.findViewById(R.id.vName)
    val vIcon: Spinner = view.findViewById(R.id.vIcon)
    val vEnable: CheckBox = view.findViewById(R.id.vEnable)
    val vLayoutCheckBox: LinearLayout = view.findViewById(R.id.vLayoutCheckBox)
    val vEnter: View = view.findViewById(R.id.vEnter)
    val vCancel: View = view.findViewById(R.id.vCancel)

    init {

        // One map per drawable, its "icon" key bound by SimpleAdapter to the item's vImage, so a
        // spinner position equals the icon index.
        val maps = arrayOfNulls<Map<String, Any>>(icons.size)

        var i = 0
        for (image in icons) {
            val map = HashMap<String, Any>()
            map["icon"] = image
            maps[i++] = map
        }

        val adapter = SimpleAdapter(view.context, maps.asList(), R.layout.screen_settings_item_dialog_doors, arrayOf("icon"), intArrayOf(R.id.vImage))

        // The checkbox row is hidden unless isDirectToTV() is true; it still holds the initial
        // value, so Enter writes that flag back unchanged.
        if (!ToolsAndroid.isDirectToTV()){
            vLayoutCheckBox.visibility = View.GONE
        }

        vIcon.adapter = adapter
        // iconPosition comes from the card's stored icon, in the same 0..4 range.
        vIcon.setSelection(iconPosition)

        vEnable.isChecked = enable

        vName.setText(name)

        vCancel.setOnClickListener { hide() }
        vEnter.setOnClickListener { onEnter() }

    }


    private fun onEnter() {
        val cv = ContentValues()
        cv.put("name", vName.text.toString())
        // The position is stored as the icon index: picking the third entry saves 2, which the
        // card shows as ic_open_2.
        cv.put("icon", vIcon.selectedItemPosition)
        cv.put("enable", vEnable.isChecked)
        SupAndroid.appContext!!.contentResolver.update(Contract.Doors.CONTENT_URI, cv, "camera_id=${device.id} AND _id=$doorId", null)
        // Runs after the update so the query sees the new values; hide comes last.
        screen.reload()

        hide()
    }

}
