/*
 * Keeps up to three face captures for the add-face capture screen, tying each slot to its
 * thumbnail, angle label, clear button and two drawables. In three-photos mode, onCapture stores
 * the image in the current slot and moves to the first empty slot, and tells the screen when no
 * slot is empty; otherwise the first capture finishes the screen. Removing a photo asks for
 * confirmation and sends a delete request. On success it clears the slot, makes it current again
 * and renumbers the ids of later images.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.add.capture

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evsaria.dev.android.tools.ToolsApi
import com.evsaria.dev.android.tools.ToolsBitmap
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.splash.SplashAlert

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.http.face.RFaceImageDelete
import ru.brinetia.intercom.controllers.face.FaceUserImage

class LogicPhotos(
    val screen: ScreenFaceAddCapture
) {
    /**
     * Indexed by Photo.index 0 to 2; entries are filled only in three-photos mode, and every !!
     * access below relies on that.
     */
    private val photos = arrayOfNulls<Photo>(3)
    private val bottomPhoto: ImageView = screen.findViewById<ImageView>(R.id.vPic)

    /**
     * Slot that the next capture fills; it starts at 0 without showAngle, so slot 0 is not
     * highlighted until setCurrent runs.
     */
    private var current: Int = 0

    init {
        if (screen.threePhotosMode) {
            photos[0] = Photo(0, R.string.face_add_helper_1, screen.findViewById<ImageView>(R.id.vImage_1), screen.findViewById<TextView>(R.id.vAngle_1), screen.findViewById<View>(R.id.vClearIcon_1), R.drawable.img_face_left_contour, R.drawable.img_face_left)
            photos[1] = Photo(1, R.string.face_add_helper_2, screen.findViewById<ImageView>(R.id.vImage_2), screen.findViewById<TextView>(R.id.vAngle_2), screen.findViewById<View>(R.id.vClearIcon_2), R.drawable.img_face_full_contour, R.drawable.img_face_full)
            photos[2] = Photo(2, R.string.face_add_helper_3, screen.findViewById<ImageView>(R.id.vImage_3), screen.findViewById<TextView>(R.id.vAngle_3), screen.findViewById<View>(R.id.vClearIcon_3), R.drawable.img_face_right_contour, R.drawable.img_face_right)
        } else {
            screen.findViewById<View>(R.id.vPhotosContainer).visibility = View.GONE
        }
    }

    fun onCapture(faceUserImage: FaceUserImage) {
        if (!screen.threePhotosMode) {
            screen.onFinish()
        } else {
            setPhoto(current, faceUserImage)
            // Example: slot 0 is already filled and the capture goes into slot 1; nextPhoto finds
            // slot 2 empty and returns true. After the next capture it finds no empty slot,
            // returns false, and onLastPhotoCaptured fires.
            if (!nextPhoto()) screen.onLastPhotoCaptured()
        }
    }

    fun nextPhoto(): Boolean {
        for (photo in photos) if (photo != null && photo.faceUserImage == null) {
            setCurrent(photo.index)
            return true
        }

        // With every slot filled, the highlight and bottom hint are removed, while current keeps
        // its old index.
        hideAngle(current)
        return false
    }

    fun setCurrent(current: Int) {
        if (!screen.threePhotosMode) return
        // The old slot's highlight is reset first, otherwise two labels would stay highlighted.
        hideAngle(this.current)
        this.current = current
        showAngle(current)
        screen.showHelper(photos[current]!!.helper, ScreenFaceAddCapture.HELPER_TYPE_TIME)
    }

    /*
     *    Inner
     */

    private fun showAngle(index: Int) {
        photos[index]!!.vAngle.setTextColor(ToolsResources.getColor(R.color.grey_100))
        bottomPhoto.visibility = View.VISIBLE
        bottomPhoto.setImageResource(photos[index]!!.imageFullRes)
    }

    private fun hideAngle(index: Int) {
        // Restores the colour the label had when its Photo was built.
        photos[index]!!.vAngle.setTextColor(photos[index]!!.defAngleColor)
        bottomPhoto.visibility = View.INVISIBLE
    }

    private fun setPhoto(index: Int, faceUserImage: FaceUserImage) {
        photos[index]!!.faceUserImage = faceUserImage
        photos[index]!!.vClear.visibility = View.VISIBLE
        photos[index]!!.vClear.isEnabled = true
        photos[index]!!.vClear.isFocusable = true
        // The clear button was enabled above, so a filled slot can now be removed.
        photos[index]!!.vImage.setImageBitmap(ToolsBitmap.decode(faceUserImage.data))
    }

    private fun removePhoto(index: Int) {
        SplashAlert()
            .setTitle(R.string.face_remove_photo)
            .setOnEnter(R.string.app_delete) { removePhotoNow(index) }
            .setOnCancel(R.string.app_cancel)
            .asDialogShow()
    }

    /**
     * Resets the slot locally only, with no delete request and no onPhotoRemoved call, unlike
     * removePhotoNow.
     */
    fun clearPhoto(index: Int) {
        photos[index]!!.faceUserImage = null
        photos[index]!!.vClear.visibility = View.INVISIBLE
        photos[index]!!.vImage.setImageResource(photos[index]!!.imagePreviewRes)
    }

    private fun removePhotoNow(index: Int) {
        // Disabled while the request runs so the same slot cannot be deleted twice; onError
        // enables it again.
        photos[index]!!.vClear.isEnabled = false
        photos[index]!!.vClear.isFocusable = false
        // Read before the request; it is used both for the delete and for the renumbering on
        // success.
        val id = photos[index]!!.faceUserImage!!.id

        ToolsApi.sendProgressDialog(RFaceImageDelete(screen.device, screen.confidant.id, id)
            .onComplete {
                // Kept so the screen can still receive the removed image after the slot is
                // cleared.
                val faceUserImage = photos[index]!!.faceUserImage
                photos[index]!!.faceUserImage = null
                photos[index]!!.vClear.visibility = View.INVISIBLE
                photos[index]!!.vImage.setImageResource(photos[index]!!.imagePreviewRes)
                screen.onPhotoRemoved(faceUserImage!!)
                // Makes the emptied slot current, so the next capture refills it.
                setCurrent(index)

                // Shift down the ids of images that came after the removed one
                for (photo in photos) if (photo!!.faceUserImage != null && photo.faceUserImage!!.id > id) photo.faceUserImage!!.id = photo.faceUserImage!!.id - 1
            }
            .onError {
                photos[index]!!.vClear.isEnabled = true
                photos[index]!!.vClear.isFocusable = true
                ToolsToast.show(R.string.app_error_not_available_device)
            })
    }

    /**
     * Counts filled slots; it is 0 outside three-photos mode because every entry is null there.
     */
    val photosCount: Int
        get() {
            var count = 0
            for (photo in photos) if (photo?.faceUserImage != null) count++
            return count
        }

    /*
     *    Classes
     */

    internal inner class Photo(val index: Int, val helper: Int, val vImage: ImageView, val vAngle: TextView, val vClear: View, val imagePreviewRes: Int, val imageFullRes: Int) {
        var faceUserImage: FaceUserImage? = null
        /**
         * Taken in init before any highlighting, so hideAngle can restore it.
         */
        val defAngleColor: Int

        init {
            // The clear button starts hidden and disabled; setPhoto shows and enables it once the
            // slot holds an image.
            vClear.setOnClickListener { removePhoto(index) }
            vClear.visibility = View.INVISIBLE
            defAngleColor = vAngle.currentTextColor
            vClear.isEnabled = false
            vClear.isFocusable = false
        }
    }
}
