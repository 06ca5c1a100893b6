/*
 * Shows the three SIP doors that ControllerSip returns for indices 0 to 2, each with its icon,
 * name, DTMF code and enabled checkbox, and lets the user edit them. Tapping a row opens a
 * WidgetSipDoor dialog for that door. Toggling a checkbox writes the flag back through
 * ControllerSip.setDoor. Every change ends in updateDoorsParams, which redraws all three rows from
 * the door objects held in fields.
 */
package ru.brinetia.intercom.ui.app_settings.sip

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import com.dev.support.settings.SipDoor
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.tools.ToolsResources

import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.sip.ControllerSip

class ScreenSipDoorsSettings : Screen(R.layout.screen_sip_doors) {

    private val vSipDoorItem1 = findViewById<View>(R.id.vSipDoorItem1)
    private val vSipDoorItem2 = findViewById<View>(R.id.vSipDoorItem2)
    private val vSipDoorItem3 = findViewById<View>(R.id.vSipDoorItem3)

    private val vSipDoorImage1 = findViewById<ImageView>(R.id.vSipDoorImage1)
    private val vSipDoorImage2 = findViewById<ImageView>(R.id.vSipDoorImage2)
    private val vSipDoorImage3 = findViewById<ImageView>(R.id.vSipDoorImage3)

    private val vSipDoorName1 = findViewById<TextView>(R.id.vSipDoorName1)
    private val vSipDoorName2 = findViewById<TextView>(R.id.vSipDoorName2)
    private val vSipDoorName3 = findViewById<TextView>(R.id.vSipDoorName3)

    private val vSipDoorDtmfCode1 = findViewById<TextView>(R.id.vSipDoorDtmfCode1)
    private val vSipDoorDtmfCode2 = findViewById<TextView>(R.id.vSipDoorDtmfCode2)
    private val vSipDoorDtmfCode3 = findViewById<TextView>(R.id.vSipDoorDtmfCode3)

    private val vSipDoorCheck1 = findViewById<CheckBox>(R.id.vSipDoorCheck1)
    private val vSipDoorCheck2 = findViewById<CheckBox>(R.id.vSipDoorCheck2)
    private val vSipDoorCheck3 = findViewById<CheckBox>(R.id.vSipDoorCheck3)

    /**
     * The doors are fetched once, when the screen is built. Edits change these same objects and
     * then save them by their index, so the rows always draw from them.
     */
    private val door1 = ControllerSip.getDoor(0)
    private val door2 = ControllerSip.getDoor(1)
    private val door3 = ControllerSip.getDoor(2)

    init {
        vSipDoorItem1.setOnClickListener { showSettingsDialog(door1) }
        vSipDoorItem2.setOnClickListener { showSettingsDialog(door2) }
        vSipDoorItem3.setOnClickListener { showSettingsDialog(door3) }

        updateDoorsParams()
    }

    private fun updateDoorsParams() {
        // Without this step, setting isChecked below would fire the listeners, and each one saves
        // its door and redraws again. The listeners are attached again only after every row holds
        // its new values.
        clearCheckListeners()

        // iconPosition is used directly as an index into OPEN_ICONS, so it must lie within that
        // array's bounds.
        vSipDoorImage1.setImageResource(Constants.OPEN_ICONS[door1.iconPosition])
        vSipDoorImage2.setImageResource(Constants.OPEN_ICONS[door2.iconPosition])
        vSipDoorImage3.setImageResource(Constants.OPEN_ICONS[door3.iconPosition])

        vSipDoorName1.text = door1.name
        vSipDoorName2.text = door2.name
        vSipDoorName3.text = door3.name

        // An empty DTMF code shows the app_no_set text. Otherwise the row shows the sip_dtmf
        // label, a space, then the code; for example, the code 12# appears as the label followed
        // by " 12#".
        vSipDoorDtmfCode1.text =
            if (door1.dtmf.isEmpty()) ToolsResources.s(R.string.app_no_set) else ToolsResources.s(R.string.sip_dtmf) + " " + door1.dtmf
        vSipDoorDtmfCode2.text =
            if (door2.dtmf.isEmpty()) ToolsResources.s(R.string.app_no_set) else ToolsResources.s(R.string.sip_dtmf) + " " + door2.dtmf
        vSipDoorDtmfCode3.text =
            if (door3.dtmf.isEmpty()) ToolsResources.s(R.string.app_no_set) else ToolsResources.s(R.string.sip_dtmf) + " " + door3.dtmf

        vSipDoorCheck1.isChecked = door1.enabled
        vSipDoorCheck2.isChecked = door2.enabled
        vSipDoorCheck3.isChecked = door3.enabled

        initOnCheckListeners()
    }

    private fun clearCheckListeners() {
        vSipDoorCheck1.setOnCheckedChangeListener(null)
        vSipDoorCheck2.setOnCheckedChangeListener(null)
        vSipDoorCheck3.setOnCheckedChangeListener(null)
    }

    private fun initOnCheckListeners() {
        // The first door cannot be switched off: any change re-enables it
        vSipDoorCheck1.setOnCheckedChangeListener { compoundButton, isChecked ->
            vSipDoorCheck1.isChecked = true
            door1.enabled = true
            // Door 1 is saved with enabled set to true every time, even when its stored state has
            // not changed.
            ControllerSip.setDoor(door1.index, door1)
            updateDoorsParams()
        }

        vSipDoorCheck2.setOnCheckedChangeListener { compoundButton, isChecked ->
            door2.enabled = isChecked
            ControllerSip.setDoor(door2.index, door2)
            updateDoorsParams()
        }

        vSipDoorCheck3.setOnCheckedChangeListener { compoundButton, isChecked ->
            door3.enabled = isChecked
            ControllerSip.setDoor(door3.index, door3)
            updateDoorsParams()
        }
    }

    private fun showSettingsDialog(door: SipDoor) {
        // When the dialog reports back, the rows are redrawn from the edited door object, and the
        // door is then saved at its own index.
        WidgetSipDoor(door) {
            updateDoorsParams()
            ControllerSip.setDoor(door.index, door)
        }.asDialogShow()
    }

}
