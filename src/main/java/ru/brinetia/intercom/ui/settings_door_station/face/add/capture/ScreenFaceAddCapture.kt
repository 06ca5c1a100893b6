/*
 * A screen that captures face photos for a confidant from a device's live video. It hands the work
 * to helper objects for photo slots, video frames, buttons and on-screen hints, plus a speak
 * helper for door stations. The player's callbacks drive the flow: the first successful start
 * selects photo slot 0, and a player error hides the hint and disables the buttons. Capturing or
 * removing a photo changes confidant.faceCount, posts an event and refreshes the title. After the
 * last photo, onFinish picks where to navigate from the constructor flags. Every measure pass
 * resizes the controls for the current orientation.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.add.capture

import android.view.View
import android.widget.FrameLayout

import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.java.classes.callbacks.Callback
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.tools.ToolsMath

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.device_voice_open.ControllerDeviceVoiceOpen
import ru.brinetia.intercom.controllers.face.FaceUser
import ru.brinetia.intercom.controllers.face.FaceUserImage
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui._root.player.video_control_view.LogicSpeak
import ru.brinetia.intercom.ui._root.player.video_control_view.VideoController
import ru.brinetia.intercom.ui._root.player.video_view.VideoView
import ru.brinetia.intercom.ui.settings_door_station.face._events.EventConfidantPhotoAdd
import ru.brinetia.intercom.ui.settings_door_station.face._events.EventConfidantPhotosRemoved
import ru.brinetia.intercom.ui.settings_door_station.face.add.finish.ScreenFaceAddFinish
import ru.brinetia.intercom.ui.settings_door_station.face.faces_base.ScreenFaceConfidant

class ScreenFaceAddCapture(
    private val device: Device,
    val confidant: FaceUser,
    val threePhotosMode: Boolean,
    val toConfidantAfterFinish: Boolean
) : Screen(R.layout.screen_face_add_capture), VideoController {

    companion object {
        /**
         * Milliseconds added to the current time when a HELPER_TYPE_TIME hint is shown; the two
         * LOCK types lock detection with no time limit.
         */
        private const val DETECTION_LOCK_TIME: Long = 5000
        /**
         * Only TIME and the two LOCK types change the detection lock in showHelper; the two NONE
         * types just show the hint.
         */
        const val HELPER_TYPE_LOCK_GREEN = 1
        const val HELPER_TYPE_LOCK_RED = 2
        const val HELPER_TYPE_TIME = 3
        const val HELPER_TYPE_NONE_ERROR = 4
        const val HELPER_TYPE_NONE_GREEN = 5
    }

    private val videoView: VideoView = findViewById(R.id.vVideoView)
    override fun getVideoView() = videoView
    private val logicPhotos = LogicPhotos(this)
    private val logicVideo = LogicFrame(this)
    private val logicButtons = LogicButtons(this)
    private val logicHelper = LogicHelper(this)
    private val deviceAPIController = ControllerDeviceVoiceOpen(device)
    override fun getDevice() = device
    override fun getDeviceAPIController() = deviceAPIController
    /**
     * Stays null unless the device is a door station, so every call on it is null-safe.
     */
    private var logicSpeak: LogicSpeak? = null

    /**
     * Ensures slot 0 is selected only on the first playback start, so a restart after onResume
     * keeps the current slot.
     */
    private var firstPlayerStartExecuted = false

    init {
        videoView.setUseCustomMargins(false)
        videoView.setBuffer(0)

        videoView.setOnPlay(object : Callback {
            override fun callback() {
                onPlayerStart()
            }
        })
        videoView.setOnError(object : Callback {
            override fun callback() {
                onPlayerError()
            }
        })

        this.updateTitle()

        // The hint stays hidden until the player reports that it is playing.
        logicHelper.hide()

        if(device.deviceType == Device.DeviceType.DOOR_STATION)
            logicSpeak = LogicSpeak(this, findViewById(R.id.vScreenPhotos))

    }

    //
    //  Stages
    //

    override fun onResume() {
        super.onResume()
        // Playback starts on each resume and stops in onStop, and the player is released only in
        // onDestroy.
        logicVideo.play(device)
        logicSpeak?.onDeviceChanged()
    }

    override fun onStop() {
        super.onStop()
        logicVideo.stop()
        logicSpeak?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        logicVideo.release()
    }

    //
    //  API
    //

    fun showHelper(text: Int, helperType: Int) {
        // Example: a TIME hint shown at T sets the lock to T + 5000. A LOCK hint uses
        // Long.MAX_VALUE, so detection stays locked until something resets the lock, as
        // onPhotoRemoved does with 0.
        if (helperType == HELPER_TYPE_TIME)
            logicVideo.setDetectionLockTime(System.currentTimeMillis() + DETECTION_LOCK_TIME)
        if (helperType == HELPER_TYPE_LOCK_GREEN || helperType == HELPER_TYPE_LOCK_RED)
            logicVideo.setDetectionLockTime(Long.MAX_VALUE)
        logicHelper.showHelper(text, helperType)
    }

    fun hideHelper() {
        logicHelper.hide()
    }

    fun finishButton(): Boolean = this.logicButtons.isFinishMode()

    //
    //  Player
    //

    private fun onPlayerStart() {
        // In finish mode the hint is not brought back when playback restarts.
        if (!finishButton()) logicHelper.show()
        this.logicVideo.onPlay()

        if (!firstPlayerStartExecuted) {
            firstPlayerStartExecuted = true
            logicPhotos.setCurrent(0)
        }

    }

    private fun onPlayerError() {
        this.logicHelper.hide()
        this.logicButtons.disable()
    }

    fun onFaceDetectionChange(faceDetected: Boolean) {
        // Capture is allowed only while a face is detected and the video is playing; any other
        // case disables the buttons.
        if (faceDetected && videoView.isPlay())
            this.logicButtons.enable()
        else
            this.logicButtons.disable()
    }


    /**
     * Reverses a capture. The count drops, the buttons leave finish mode, and a lock of 0 lets
     * detection run again at once. The event carries the new count.
     */
    fun onPhotoRemoved(removed: FaceUserImage) {
        //  Update UI
        confidant.faceCount--
        logicButtons.setCaptureMode()
        //  Reset detection lock time
        logicVideo.setDetectionLockTime(0)
        //  Notify about removed photo
        EventBus.post(EventConfidantPhotosRemoved(confidant.id, confidant.faceCount, removed.id))
        //  Update title
        updateTitle()
        logicHelper.show()
    }

    fun onCapture(photo: FaceUserImage) {
        // Incremented before the post so the event carries the new count, e.g. 1 becomes 2 for the
        // second photo.
        this.confidant.faceCount++;
        // Posted before the photo is placed: in single-photo mode that opens the confidant's page,
        // which loads all photos itself and must not add this one again.
        EventBus.post(EventConfidantPhotoAdd(confidant.id, confidant.faceCount, photo))
        this.logicPhotos.onCapture(photo)
        updateTitle()
    }

    fun onClearCapture() {
        // Clears slots 0 through faceCount - 1. With a count of 0 nothing is cleared.
        for (i in 0 until confidant.faceCount)
            logicPhotos.clearPhoto(i)
    }

    fun onLastPhotoCaptured() {
        this.logicButtons.setFinishMode()
        // A text of -1 comes with a LOCK type, so detection is locked with no time limit. The
        // buttons are then disabled, which overrides any earlier enable from face detection.
        this.showHelper(-1, HELPER_TYPE_LOCK_GREEN)
        this.logicButtons.disable()
    }

    fun onFinish() {
        // toConfidantAfterFinish wins over threePhotosMode. If neither is set, the screen is
        // removed and the user returns to the previous screen.
        if(toConfidantAfterFinish) Navigator.replace(this, ScreenFaceConfidant(device, confidant))
        else if (threePhotosMode) Navigator.replace(this, ScreenFaceAddFinish(device, confidant.id))
        else Navigator.remove(this)
    }

    //
    //  Other
    //

    private fun updateTitle() {
        // In three-photo mode the title formats logicPhotos.photosCount into the string; otherwise
        // it is a fixed finish title.
        if (threePhotosMode)
            setTitle(
                String.format(
                    ToolsResources.s(R.string.face_capture_title),
                    logicPhotos.photosCount
                )
            )
        else setTitle(R.string.face_add_finish_title)
    }

    //
    //  Layout
    //

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Layout params are set before super.onMeasure so that this measure pass already uses the
        // new sizes.
        updateLayout()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun updateLayout() {

        val vButtonsContainer = findViewById<FrameLayout>(R.id.vButtonsContainer)
        val vSnapshotCapture = findViewById<View>(R.id.vSnapshotCapture)
        val vPic = findViewById<View>(R.id.vPic)
        val vSpeak = findViewById<View>(R.id.vSpeak)
        val vPhotosContainer1 = findViewById<View>(R.id.vPhotosContainer_1)
        val vPhotosContainer2 = findViewById<View>(R.id.vPhotosContainer_2)
        val vPhotosContainer3 = findViewById<View>(R.id.vPhotosContainer_3)

        val margin = ToolsView.dpToPx(8)

        val buttonsWeight = 0.3F

        // This is the width in portrait and the height less 60dp in landscape. Example: a portrait
        // width of 1080 px gives a buttons container of 1080 * 0.3 = 324 px.
        val screenSize =
            if (ToolsAndroid.isScreenPortrait()) ToolsAndroid.getScreenW() else ToolsAndroid.getScreenH() - ToolsView.dpToPx(
                60
            ).toInt()

        val buttonsContainerSize = (screenSize * buttonsWeight).toInt()

        // In portrait the button strip runs across the screen, vSpeak is pushed right and vPic
        // left by the container size. Landscape swaps these for a vertical strip with top and
        // bottom margins. The unused margins are zeroed so values from the other orientation do
        // not stay.
        if (ToolsAndroid.isScreenPortrait()) {
            vButtonsContainer.layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
            vButtonsContainer.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            (vSpeak.layoutParams as FrameLayout.LayoutParams).leftMargin = buttonsContainerSize
            (vSpeak.layoutParams as FrameLayout.LayoutParams).topMargin = 0
            (vPic.layoutParams as FrameLayout.LayoutParams).rightMargin = buttonsContainerSize
            (vPic.layoutParams as FrameLayout.LayoutParams).bottomMargin = 0
        } else {
            vButtonsContainer.layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
            vButtonsContainer.layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
            (vSpeak.layoutParams as FrameLayout.LayoutParams).topMargin = buttonsContainerSize
            (vSpeak.layoutParams as FrameLayout.LayoutParams).leftMargin = 0
            (vPic.layoutParams as FrameLayout.LayoutParams).bottomMargin = buttonsContainerSize
            (vPic.layoutParams as FrameLayout.LayoutParams).rightMargin = 0

        }

        val speakWeight = 20
        // This is the smaller of 20% of the screen's width (portrait) or height (landscape) and
        // 96dp. Example: 1080 px gives 216, and 96dp at 3x density is 288, so 216 is used.
        val speakSize = ToolsMath.min(
            (if (ToolsAndroid.isScreenPortrait()) ToolsAndroid.getScreenW() else ToolsAndroid.getScreenH()) / 100F * speakWeight,
            ToolsView.dpToPx(96).toFloat()
        ).toInt()

        vSpeak.layoutParams.width = speakSize
        vSpeak.layoutParams.height = speakSize

        val snapShotWeight = 13
        // Same rule at 13% with a 64dp cap. Example: 1080 * 0.13 = 140.4 against 192, giving 140
        // after truncation.
        val snapshotSize = ToolsMath.min(
            (if (ToolsAndroid.isScreenPortrait()) ToolsAndroid.getScreenW() else ToolsAndroid.getScreenH()) / 100F * snapShotWeight,
            ToolsView.dpToPx(64).toFloat()
        ).toInt()

        vSnapshotCapture.layoutParams.width = snapshotSize
        vSnapshotCapture.layoutParams.height = snapshotSize



        // The three photo slots and vPic are squares whose side equals the buttons container size.
        vPhotosContainer1.layoutParams.width = buttonsContainerSize
        vPhotosContainer1.layoutParams.height = buttonsContainerSize

        vPhotosContainer2.layoutParams.width = buttonsContainerSize
        vPhotosContainer2.layoutParams.height = buttonsContainerSize

        vPhotosContainer3.layoutParams.width = buttonsContainerSize
        vPhotosContainer3.layoutParams.height = buttonsContainerSize

        vPic.layoutParams.width = buttonsContainerSize
        vPic.layoutParams.height = buttonsContainerSize

    }
}
