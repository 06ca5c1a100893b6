/*
 * Edits one SipDoor in a dialog. The init block fills the widgets from the door, limits the DTMF
 * field, wires the buttons and builds the icon spinner. Save copies every widget value back into
 * the same door object, calls onFinish and hides. Cancel only hides, so the door changes only on
 * Save.
 */
package ru.brinetia.intercom.ui.app_settings.sip

import android.text.InputFilter
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SimpleAdapter
import android.widget.Spinner

import com.dev.support.settings.SipDoor
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsTextAndroid
import com.evsaria.dev.android.views.splash.Splash

import java.util.ArrayList
import java.util.HashMap

import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Constants

class WidgetSipDoor(
    val door: SipDoor,
    val onFinish: () -> Unit
) : Splash(R.layout.screen_sip_doors_dialog) {


    private val vLayoutCheckBox = findViewById<View>(R.id.vLayoutCheckBox)
    private val vCancel = findViewById<View>(R.id.vCancelDialog)
    private val vSave = findViewById<View>(R.id.vSave)
    private val vChkEnable = findViewById<CheckBox>(R.id.vEnable)
    private val vSpinnerIcons = findViewById<Spinner>(R.id.vIcon)
    private val vFieldName = findViewById<EditText>(R.id.vName)
    private val vFieldDtmf = findViewById<EditText>(R.id.vEdtCode)
    private val ALLOWED_CHARS = "0123456789*#ABCD"

    init {
        // The enable checkbox row stays visible only when isDirectToTV() returns true; otherwise
        // it is removed from layout with GONE.
        if (!ToolsAndroid.isDirectToTV()) vLayoutCheckBox.visibility = View.GONE

        vChkEnable.isChecked = door.enabled
        vFieldName.setText(door.name)
        vFieldDtmf.setText(door.dtmf)

        // Input not found in the DTMF symbol set is rejected
        ToolsTextAndroid.setFilters(vFieldDtmf, InputFilter { source, _, _, _, _, _ ->
            if (source == null || !ALLOWED_CHARS.contains(source)) ""
            else null
        }, InputFilter.LengthFilter(5))

        // The first door can't be disabled
        vChkEnable.setOnCheckedChangeListener { _, _ ->
            if (door.index == 0) vChkEnable.isChecked = true
        }

        // Cancel writes nothing back, so any edits made in the fields are discarded.
        vCancel.setOnClickListener { hide() }
        vSave.setOnClickListener { save() }

        initSpinner()
    }

    private fun save() {
        door.enabled = vChkEnable.isChecked
        // The stored value is the spinner index, which lines up with the order of
        // Constants.OPEN_ICONS built in initSpinner.
        door.iconPosition = vSpinnerIcons.selectedItemPosition
        door.name = vFieldName.text.toString()
        // An empty field is stored as an empty string; any other text is stored as typed, up to
        // the five-character limit set by the filter.
        door.dtmf = if (vFieldDtmf.text.isEmpty()) "" else vFieldDtmf.text.toString()

        // onFinish runs before hide, so the caller sees the door already updated.
        onFinish.invoke()
        hide()
    }

    private fun initSpinner() {
        // Each icon id becomes a one-entry map under the key "icon", which SimpleAdapter binds to
        // the vImage view in the row layout.
        val list = ArrayList<Map<String, Int>>(Constants.OPEN_ICONS.size)
        for (i in Constants.OPEN_ICONS) {
            val map = HashMap<String, Int>()
            map["icon"] = i
            list.add(map.toMap())
        }

        val adapter = SimpleAdapter(
            view.context,
            list,
            R.layout.screen_settings_item_dialog_doors,
            arrayOf("icon"),
            intArrayOf(R.id.vImage)
        )
        vSpinnerIcons.adapter = adapter
        // Selection is set after the adapter so the saved index refers to the loaded list.
        vSpinnerIcons.setSelection(door.iconPosition)
    }

}
