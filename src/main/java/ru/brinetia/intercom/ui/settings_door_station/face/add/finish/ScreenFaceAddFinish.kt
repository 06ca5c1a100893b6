/*
 * Shows the result after a face was added to a confidant: the title holds the user's name and the
 * image shows that user's latest face. The scroll area stays hidden until the image request ends,
 * so it stays hidden if the user lookup fails. Finish and back both clear the add flow through
 * ScreenFaceAddInfo screens. Add only closes this screen.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.add.finish

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsApi
import com.evsaria.dev.android.tools.ToolsBitmap
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.java.libs.debug.Debug

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.http.face.RFaceImageGet
import ru.brinetia.intercom.controllers.api.http.face.RFaceUserGet
import ru.brinetia.intercom.controllers.api.http.face.exceptions.ConfidantNotFoundException
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.settings_door_station.face.add.info.ScreenFaceAddInfo

class ScreenFaceAddFinish(val device: Device, val confidantIndex: Int) : Screen(R.layout.screen_face_add_finish) {

    init {
        var vScroll = findViewById<View>(R.id.vScroll)
        vScroll.visibility = View.INVISIBLE
        findViewById<View>(R.id.vFinish).setOnClickListener { onFinishClicked() }
        findViewById<View>(R.id.vAdd).setOnClickListener { onAddClicked() }
        // Fetches the user by confidantIndex behind a progress dialog. The image request below is
        // chained inside its response.
        ToolsApi.sendProgressDialog(RFaceUserGet(device, confidantIndex)
                .onResponse {
                    val user = it.user
                    // A response with no user is sent to the same path as a request error.
                    if (user == null) {
                        onError(IllegalStateException("User is null"))
                        return@onResponse
                    }
                    findViewById<TextView>(R.id.vTitle).text = String.format(resources.getString(R.string.face_add_finish), user.name)
                    // faceCount - 1 picks the newest face: with 3 faces it asks for index 2.
                    RFaceImageGet(device, user.id, user.faceCount - 1)
                            .onResponse {
                                findViewById<ImageView>(R.id.vImage).setImageBitmap(ToolsBitmap.decode(it.image.data))
                            }
                            .onFinish {
                                findViewById<View>(R.id.vScroll).visibility = View.VISIBLE
                            }
                            .send()
                }
                .onError {
                    onError(it)
                }
        )

    }

    internal fun onError(ex: Exception) {
        // A missing confidant leaves the flow through onBackPressed. Any other error is logged and
        // this screen stays open.
        if (ex is ConfidantNotFoundException) {
            ToolsToast.show(R.string.face_add_error_confidant_not_exist)
            onBackPressed()
        } else {
            Debug.err(ex)
            ToolsToast.show(R.string.app_error_not_available_device)
        }
    }

    /**
     * Returns true after running the finish logic, so back acts exactly like the finish button.
     */
    override fun onBackPressed(): Boolean {
        onFinishClicked()
        return true
    }

    private fun onFinishClicked() {
        // Removes every ScreenFaceAddInfo screen first, then this one, which closes the whole add
        // flow.
        Navigator.removeAll(ScreenFaceAddInfo::class)
        Navigator.remove(this)
    }

    private fun onAddClicked() {
        // Removes only this screen, so the screen below it is shown again for adding another face.
        Navigator.remove(this)
    }
}
