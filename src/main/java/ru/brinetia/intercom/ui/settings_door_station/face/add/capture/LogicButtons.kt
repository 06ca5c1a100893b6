/*
 * Runs the capture and finish buttons of ScreenFaceAddCapture and the upload of one face photo.
 * capture() asks the server to create an image for the confidant, then fetches that image by id
 * and hands it to screen.onCapture. When no id comes back, it either closes the screen or reloads
 * every image. Each request carries a key taken from the clock, and every callback checks the key
 * first. After stop() or a newer capture, older responses are therefore ignored. Server errors are
 * turned into helper messages, or into a toast followed by leaving the screen.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.add.capture

import android.view.View
import android.widget.ImageView
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.libs.eventBus.EventBus
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.http.ControllerApiHttp
import ru.brinetia.intercom.controllers.api.http.face.RFaceImageCreate
import ru.brinetia.intercom.controllers.api.http.face.RFaceImageGet
import ru.brinetia.intercom.controllers.api.http.face.exceptions.ConfidantImageDataBaseIsFull
import ru.brinetia.intercom.controllers.api.http.face.exceptions.ConfidantNotFoundException
import ru.brinetia.intercom.controllers.api.http.face.exceptions.FaceNotDetectException
import ru.brinetia.intercom.ui.settings_door_station.face._events.EventConfidantPhotoUpdate

class LogicButtons (val screen: ScreenFaceAddCapture) {

    /**
     * Zero means no request is being awaited. A real key is never zero, so stop() cancels every
     * pending callback.
     */
    private var requestKey:Long = 0L

    private val captureButton = screen.findViewById<ImageView>(R.id.vSnapshotCapture)
    private val finish = screen.findViewById<View>(R.id.vFinish)

    init {
        finish.visibility = View.INVISIBLE

        captureButton.setOnClickListener{capture()}
        finish.setOnClickListener {screen.onFinish()}

        setCaptureMode()
        // The capture button starts disabled, and something outside this class must call enable()
        // before the first shot.
        disable()
    }

    fun stop(){
        requestKey = 0L
    }

    fun enable(){
        captureButton.isClickable = true
        captureButton.isEnabled = true
        captureButton.isFocusable = true
        ToolsView.targetAlpha(captureButton, 1f)
    }

    fun disable(){
        captureButton.isEnabled = false
        captureButton.isFocusable = false
        ToolsView.targetAlpha(captureButton, .4f)
    }

    fun setCaptureMode(){
        finish.visibility = View.INVISIBLE
    }

    fun setFinishMode(){
        finish.visibility = View.VISIBLE
        screen.hideHelper()
    }

    /**
     * Finish mode has no flag of its own; it is read only from the finish view's visibility.
     */
    fun isFinishMode() = finish.visibility == View.VISIBLE

    private fun capture(){
        // The local copy is captured by the callbacks and compared with the field, which stop() or
        // the next capture may change.
        val requestKey = System.currentTimeMillis()
        this.requestKey = requestKey //  extract key for cancel action
        screen.showHelper(R.string.face_add_message_9, 1)
        // The button stays disabled on success; only onError re-enables it here.
        disable()

        val progress = ToolsView.showProgressDialog()

        RFaceImageCreate(screen.device, screen.confidant.id)
                .onResponse {
                    if (this.requestKey == requestKey) {

                        // When there is no image id: in single-photo mode an update event is
                        // posted and the screen closes. In three-photo mode the full image list is
                        // fetched, the shown photos are cleared and each image is re-added in
                        // order. An empty list or a failed request leaves the screen as it was.
                        if (it.id == -1) { //  No image id in the response
                            if (!screen.threePhotosMode) {
                                EventBus.post(EventConfidantPhotoUpdate())
                                Navigator.remove(screen)
                            } else {
                                ControllerApiHttp.getFaceImages(screen.device, screen.confidant.id,
                                        onComplete = { array ->
                                            if (array.size > 0) {
                                                screen.onClearCapture()
                                                screen.confidant.faceCount = array.size
                                                array.map {
                                                    screen.onCapture(it)
                                                }
                                            }
                                        },
                                        onError = {_ ->}
                                )
                            }
                            // The progress dialog closes before the image list arrives.
                            progress.hide()
                            return@onResponse
                        }

                        // The request is cancelled again by key, because stop() may run between
                        // the two server calls.
                        RFaceImageGet(screen.device, screen.confidant.id, it.id)
                                .onResponse {
                                    if (this.requestKey == requestKey)
                                        screen.onCapture(it.image)
                                }
                                .onError { e ->
                                    if (this.requestKey == requestKey)
                                        onError(e)
                                }
                                .send()
                        // The progress dialog closes as soon as the second request is sent, not
                        // when it finishes.
                        progress.hide()
                    }
                }
                .onError {
                    if (this.requestKey == requestKey) {
                        progress.hide()
                        onError(it)
                    }
                }
                .send()
    }
    internal fun onError(ex: Exception) {
        // A photo without a detectable face lets the user retry at once. A missing confidant or a
        // full image store ends the screen. Any other error is logged and reported as the device
        // being unavailable, and the button is re-enabled.
        if (ex is FaceNotDetectException) {
           enable()
            screen.showHelper(R.string.face_add_error_bad_photo, 3)
        } else if (ex is ConfidantNotFoundException) {
            ToolsToast.show(R.string.face_add_error_confidant_not_exist)
            screen.onBackPressed()
        } else if (ex is ConfidantImageDataBaseIsFull) {
            ToolsToast.show(R.string.face_add_error_confidant_photos_max_count)
            screen.onBackPressed()
        } else {

            enable()
            Debug.err(ex)
            screen.showHelper(R.string.app_error_not_available_device, 3)
        }

    }

}
