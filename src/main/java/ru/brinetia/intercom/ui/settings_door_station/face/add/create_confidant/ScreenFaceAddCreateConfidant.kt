/*
 * Builds the screen where the user names a new confidant for a door station and sends that name to
 * the device. The constructor keeps only the create button that fits TV or touch use, then hooks
 * text changes to updateActionEnabled so the button and counter follow the typed name. Clicking
 * create sends RFaceUserAdd with a progress dialog. On success this screen is replaced by the
 * capture screen for the new user, and on failure a toast is shown.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.add.create_confidant

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.google.android.material.textfield.TextInputLayout
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsApi
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.support.watchers.TextWatcherChanged
import com.evsaria.dev.java.libs.debug.Debug

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.http.face.RFaceUserAdd
import ru.brinetia.intercom.controllers.api.http.face.exceptions.ConfidantReachedMaximum
import ru.brinetia.intercom.controllers.face.ControllerFace
import ru.brinetia.intercom.controllers.face.FaceUser
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.settings_door_station.face.add.capture.ScreenFaceAddCapture

class ScreenFaceAddCreateConfidant(val device: Device) : Screen(R.layout.screen_face_confidant_create) {

    private var vEditText: EditText = findViewById(R.id.vField)
    private var vInputTextLayout: TextInputLayout = findViewById(R.id.vInputLayout)
    private var vCreate: Button = findViewById(R.id.vCreate)

    init {
        // Keep only the create button that matches the device type; on TV the TV button takes over the regular id
        if (ToolsAndroid.isDirectToTV()) {
            findViewById<View>(R.id.vCreate).parent.let { (it as ViewGroup).removeView(findViewById(R.id.vCreate)) }
            findViewById<View>(R.id.vCreateTv).setId(R.id.vCreate)
        } else {
            findViewById<View>(R.id.vCreateTv).parent.let { (it as ViewGroup).removeView(findViewById(R.id.vCreateTv)) }
        }
        // The field initializer found the original vCreate, which was removed on TV, so the lookup
        // is repeated to get the button that now carries this id.
        vCreate = findViewById(R.id.vCreate)
        vCreate.setOnClickListener { createConfidant() }
        vEditText.addTextChangedListener(TextWatcherChanged {
            updateActionEnabled()
        })
        // Turns on the counter that updateActionEnabled then fills with a limit.
        vInputTextLayout.isCounterEnabled = true;

        // Runs once at start so an empty field shows a disabled button before any typing.
        updateActionEnabled()
    }

    /**
     * Recomputes the counter limit and button state from the current text on every change.
     */
    private fun updateActionEnabled() {
        val name = vEditText.text.toString()
        // The limit comes from the name itself, so it can change as characters are typed, and it
        // is rebuilt each time.
        val maxLength = ControllerFace.getNameCharsCount(name)
        vInputTextLayout.counterMaxLength = maxLength
        // An empty name, or one longer than the limit, disables creation. With a limit of 20,
        // "Anna" (4) enables it and "" (0) does not.
        vCreate.setEnabled(name.count() in 1..maxLength)
    }

    private fun createConfidant() {
        val name = vEditText.text.toString()
        ToolsApi.sendProgressDialog(RFaceUserAdd(device, name)
                .onResponse {
                    // Replace rather than push, so going back from capture skips this name screen;
                    // the new FaceUser starts with a face count of 0.
                    Navigator.replace(this, ScreenFaceAddCapture(device, FaceUser(it.id, name, 0), true, false))
                }
                .onError {
                    if (it is ConfidantReachedMaximum) ToolsToast.show(R.string.face_add_error_confidant_max_count)
                    else {
                        Debug.err(it)
                        ToolsToast.show(R.string.app_error_not_available_device)
                    }
                }
        )
    }
}
