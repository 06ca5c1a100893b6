/*
 * Lets the user choose how to add a face to a door station's base: pick an existing confidant or
 * create a new one. Only one of two button pairs is kept, depending on
 * ToolsAndroid.isDirectToTV(), and the kept pair ends up under the same ids, so the click wiring
 * after the branch works for both. Each action pushes the next screen through Navigator with the
 * same device.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.add.info

import android.view.View
import android.view.ViewGroup
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import ru.brinetia.intercom.R
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.settings_door_station.face.add.create_confidant.ScreenFaceAddCreateConfidant
import ru.brinetia.intercom.ui.settings_door_station.face.faces_base.ScreenFaceConfidants

class ScreenFaceAddInfo(val device: Device) : Screen(R.layout.screen_face_add_info) {

    init {

        // Keep either the TV or the regular pair of buttons and drop the other one
        if (ToolsAndroid.isDirectToTV()) {
            findViewById<View>(R.id.vSelectUserSelect).parent.let { (it as ViewGroup).removeView(findViewById<View>(R.id.vSelectUserSelect)) }
            findViewById<View>(R.id.vSelectUserCreate).parent.let { (it as ViewGroup).removeView(findViewById<View>(R.id.vSelectUserCreate)) }
            // The regular buttons are already gone, so the TV views take over their ids and the
            // lookups below find whichever pair remains.
            findViewById<View>(R.id.vSelectUserSelectYv).id = R.id.vSelectUserSelect
            findViewById<View>(R.id.vSelectUserCreateTv).id = R.id.vSelectUserCreate
        } else {
            findViewById<View>(R.id.vSelectUserSelectYv).parent.let { (it as ViewGroup).removeView(findViewById<View>(R.id.vSelectUserSelectYv)) }
            findViewById<View>(R.id.vSelectUserCreateTv).parent.let { (it as ViewGroup).removeView(findViewById<View>(R.id.vSelectUserCreateTv)) }
        }

        findViewById<View>(R.id.vSelectUserSelect).setOnClickListener { selectConfidant() }
        findViewById<View>(R.id.vSelectUserCreate).setOnClickListener { createConfidant() }

    }

    private fun selectConfidant() {
        // Passing true opens ScreenFaceConfidants in choose mode, where tapping a confidant leads
        // to photo capture instead of the confidant's details.
        Navigator.to(ScreenFaceConfidants(device, true))
    }

    private fun createConfidant() {
        Navigator.to(ScreenFaceAddCreateConfidant(device))
    }

}
