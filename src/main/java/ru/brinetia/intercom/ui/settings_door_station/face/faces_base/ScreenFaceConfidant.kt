/*
 * Shows one face-recognition confidant of a door-station device and lets the user rename it,
 * delete it, delete single photos or start capturing a new photo. Photos are fetched from the
 * device over HTTP in reloadPhotos, and addPhoto draws each one and records it in photos next to
 * its view, so a delete can remove both. Rename, confidant delete and photo delete each run
 * through a progress dialog and, on success, post an event on the event bus. The screen also
 * listens on that bus for added photos, photo updates and removal of this confidant. faceCount on
 * the confidant object is updated in place so the five-photo limit and the empty-state check stay
 * in step with the server.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.faces_base

import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import com.google.android.material.textfield.TextInputLayout
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsApi
import com.evsaria.dev.android.tools.ToolsBitmap
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.android.views.support.watchers.TextWatcherChanged
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.tools.ToolsThreads

import java.util.ArrayList

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.http.ControllerApiHttp
import ru.brinetia.intercom.controllers.api.http.face.RFaceImageDelete
import ru.brinetia.intercom.controllers.api.http.face.RFaceUserDelete
import ru.brinetia.intercom.controllers.api.http.face.RFaceUserEdit
import ru.brinetia.intercom.controllers.face.ControllerFace
import ru.brinetia.intercom.controllers.face.FaceUser
import ru.brinetia.intercom.controllers.face.FaceUserImage
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.settings_door_station.face._events.EventConfidantPhotoAdd
import ru.brinetia.intercom.ui.settings_door_station.face._events.EventConfidantPhotoUpdate
import ru.brinetia.intercom.ui.settings_door_station.face._events.EventConfidantPhotosRemoved
import ru.brinetia.intercom.ui.settings_door_station.face._events.EventConfidantRemoved
import ru.brinetia.intercom.ui.settings_door_station.face._events.EventConfidantRenamed
import ru.brinetia.intercom.ui.settings_door_station.face.add.capture.ScreenFaceAddCapture

class ScreenFaceConfidant(val device: Device, val confidant: FaceUser) : Screen(R.layout.screen_face_base_confidant) {

    /**
     * The subscriptions start when the screen is built. Removal closes the screen only for a
     * matching confidant id, while a photo update reloads the list whatever the id. Filtering of
     * added photos happens in onPhotoAdd.
     */
    private val eventBus = EventBus
            .subscribe(EventConfidantPhotoAdd::class) { onPhotoAdd(it) }
            .subscribe(EventConfidantRemoved::class) { if (it.confidantId == confidant.id) Navigator.remove(this) }
            .subscribe(EventConfidantPhotoUpdate::class) { reloadPhotos() }


    private val vName:              EditText            = findViewById(R.id.vName)
    private val vPhotosContainer:   ViewGroup           = findViewById(R.id.vPhotosContainer)
    private val vNameInputLayout:   TextInputLayout     = findViewById(R.id.vNameInputLayout)
    /**
     * Property initializers run before the init block, so on TV these two fields are already bound
     * to the TV buttons before init removes the regular ones and renames the ids.
     */
    private val vSave:              Button              = findViewById(if (ToolsAndroid.isDirectToTV()) R.id.vSaveTv else R.id.vSave)
    private val vCapture:           Button              = findViewById(if (ToolsAndroid.isDirectToTV()) R.id.vCaptureFaceTv else R.id.vCaptureFace)
    private val vRetry:             Button              = findViewById(R.id.vRetry)
    private val vLoading:           View                = findViewById(R.id.vLoading)
    private val vRemove:            View                = findViewById(R.id.vRemove)
    private val vPhotosRoot:        View                = findViewById(R.id.vPhotosRoot)


    /**
     * Each pair links a server image to its inflated view, in the order they were added;
     * removePhoto relies on that order when it reports photos[0] as the new first image.
     */
    private val photos: ArrayList<Pair<FaceUserImage, View>> = ArrayList()

    init {

        // On TV the regular buttons are dropped and the TV variants take over their ids
        if(ToolsAndroid.isDirectToTV()){
            // The TV buttons are given the regular ids after the regular ones are removed; the
            // button fields above are bound to the TV variants on TV.
            findViewById<View>(R.id.vCaptureFace).parent.let { (it as ViewGroup).removeView(findViewById(R.id.vCaptureFace)) }
            findViewById<View>(R.id.vSave).parent.let { (it as ViewGroup).removeView(findViewById(R.id.vSave)) }
            findViewById<View>(R.id.vCaptureFaceTv).id = R.id.vCaptureFace
            findViewById<View>(R.id.vSaveTv).id = R.id.vSave
        }else {
            findViewById<View>(R.id.vCaptureFaceTv).parent.let { (it as ViewGroup).removeView(findViewById(R.id.vCaptureFaceTv)) }
            findViewById<View>(R.id.vSaveTv).parent.let { (it as ViewGroup).removeView(findViewById(R.id.vSaveTv)) }
        }

        vName.setText(confidant.name)
        vName.addTextChangedListener(TextWatcherChanged { updateSaveEnabled() })
        vName.setSelection(confidant.name.length)

        vSave.setOnClickListener { save() }
        // The five-photo limit is checked against faceCount, which reloads, additions and
        // deletions keep current.
        vCapture.setOnClickListener { if (confidant.faceCount < 5) Navigator.to(ScreenFaceAddCapture(device, confidant, false,false)) else ToolsToast.show(R.string.face_add_error_confidant_photos_max_count) }
        vRemove.setOnClickListener { removeConfidant() }
        vRetry.setOnClickListener { reloadPhotos() }

        // updateSaveEnabled changes only clickability and alpha, not visibility, so the button
        // stays hidden here.
        vSave.visibility = View.GONE

        reloadPhotos()
        updateSaveEnabled()

    }

    private fun updateSaveEnabled() {
        val name = vName.text.toString()
        var maxLen = ControllerFace.getNameCharsCount(name)
        vNameInputLayout.counterMaxLength = maxLen
        // The name must be non-empty, fit the counter limit and differ from the current name
        // ignoring case. For example, with a limit of 20, changing "anna" to "Maria" enables the
        // button, but "ANNA" or an empty field does not.
        vSave.isClickable = name.length in 1..maxLen && confidant.name.lowercase() != name.lowercase()
        if (vSave.isClickable) ToolsView.fromAlpha(vSave) else ToolsView.toAlpha(vSave)
    }

    private fun reloadPhotos() {
        // Views and the photos list are both cleared here, so a reload after
        // EventConfidantPhotoUpdate keeps only the new pairs.
        vPhotosContainer.removeAllViews()
        photos.clear()

        // With no faces, no request is sent and the whole photo section is hidden.
        if(confidant.faceCount == 0){
            vPhotosRoot.visibility = View.GONE
            return
        }else{
            vPhotosRoot.visibility = View.VISIBLE
        }

        vRetry.visibility = View.GONE
        vPhotosContainer.visibility = View.GONE
        vLoading.visibility = View.VISIBLE

        // The request's start time is used below to keep the loading indicator visible for a
        // minimum time.
        val startField = System.currentTimeMillis()

        // On success the server's image count replaces the local faceCount.
        ControllerApiHttp.getFaceImages(device, confidant.id, { images ->
            confidant.faceCount = images.size
            for (f in images) addPhoto(f)
            // For example, a reply after 300 ms waits another 500 ms before the fade, so the
            // spinner does not just flash. A reply after 1200 ms fades at once.
            if (System.currentTimeMillis() - startField < 1000) {
                ToolsThreads.main(500) {
                    ToolsView.toAlpha(vLoading) { vLoading.visibility = View.GONE }
                    ToolsView.fromAlpha(vPhotosContainer)
                }
            } else {
                ToolsView.toAlpha(vLoading) { vLoading.visibility = View.GONE }
                ToolsView.fromAlpha(vPhotosContainer)
            }
        }, {
            // On failure the photo container stays hidden and only the Retry button fades in.
            ToolsView.toAlpha(vLoading) { vLoading.visibility = View.GONE }
            ToolsView.fromAlpha(vRetry)
        })
    }

    private fun addPhoto(photo: FaceUserImage) {
        val root = ToolsView.inflate(this, R.layout.screen_face_base_image)
        val bitmap = ToolsBitmap.decode(photo.data)
        root.findViewById<ImageView>(R.id.vImage).setImageBitmap(bitmap)

        val pair = Pair(photo, root)
        photos.add(pair)

        // The listener captures this exact pair, so photos.remove in removePhoto finds it;
        // android.util.Pair compares by contents.
        root.findViewById<View>(R.id.remove).setOnClickListener { removePhoto(pair) }

        vPhotosContainer.addView(root)
    }

    private fun save() {
        val name = vName.text.toString()
        // The local name is set before the request completes, so it already holds the new value if
        // the request fails.
        confidant.name = name

        ToolsApi.sendProgressDialog(RFaceUserEdit(device, confidant.id, name)
            .onComplete {
                // Other screens learn of the rename through the event, and this screen then closes
                // itself.
                eventBus.post(EventConfidantRenamed(confidant.id, name))
                Navigator.remove(this)
            }.onError {
                ToolsToast.show(R.string.app_error_not_available_device)
            })

    }

    private fun removeConfidant() {

        SplashAlert()
            .setText(R.string.face_remove_confidant)
            .setOnEnter(R.string.app_delete) {

                ToolsApi.sendProgressDialog(RFaceUserDelete(device, confidant.id)
                    .onComplete {
                        // This screen is not closed here directly. Its own EventConfidantRemoved
                        // subscription matches the id and removes it.
                        eventBus.post(EventConfidantRemoved(confidant.id))
                    }.onError {
                        ToolsToast.show(R.string.app_error_not_available_device)
                    })

            }
            .setOnCancel(R.string.app_cancel)
            .asDialogShow()
    }

    private fun removePhoto(photo: Pair<FaceUserImage, View>) {

        SplashAlert()
            .setText(R.string.face_remove_photo)
            .setOnEnter(R.string.app_delete) {

                ToolsApi.sendProgressDialog(RFaceImageDelete(device, confidant.id, photo.first.id)
                    .onComplete {
                        // Local state changes only after the device confirms the delete.
                        confidant.faceCount--
                        vPhotosContainer.removeView(photo.second)
                        // For example, with image ids 0, 1, 2 and 3, deleting 1 leaves 0, 2 and 3,
                        // which the loop below renumbers to 0, 1 and 2.
                        photos.remove(photo)
                        // Image ids are positional, so the ones after the removed image shift down
                        for (p in photos) if (photo.first.id < p.first.id) p.first.id = p.first.id - 1
                        // The event carries the remaining count, the removed id and the new first
                        // image, or null when no photos are left.
                        eventBus.post(EventConfidantPhotosRemoved(confidant.id, photos.size, photo.first.id, if (photos.isEmpty()) null else photos[0].first))
                    }.onError {
                        ToolsToast.show(R.string.app_error_not_available_device)
                    })

            }
            .setOnCancel(R.string.app_cancel)
            .asDialogShow()
    }

    private fun onPhotoAdd(event: EventConfidantPhotoAdd) {
        // The photo is drawn only for this confidant. The count is taken from the event rather
        // than incremented locally.
        if (event.confidantId == confidant.id) addPhoto(event.image)

        confidant.faceCount = event.newPhotosCount
    }
}
