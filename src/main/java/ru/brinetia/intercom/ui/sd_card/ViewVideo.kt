/*
 * Plays one video file from a path inside a frame layout, showing a preview image until playback
 * starts, along with a seek line, a time label, pause and sound buttons and a control bar that
 * hides itself. init records the path and loads the preview, but the VideoView is created only
 * when play first runs initVideoView. stop releases the player and brings the preview back, so the
 * same view can be reused for another file. currentPosition is the shared playback position: the
 * update timer copies it from the player while isPlaying is true, and seeking, key presses and
 * play all read or clamp it.
 */
package ru.brinetia.intercom.ui.sd_card

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import com.evsaria.dev.android.libs.image_loader.ImageLoaderFile
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.android.views.support.animation.AnimationViewHideVertical
import com.evsaria.dev.java.classes.Subscription
import com.evsaria.dev.java.tools.ToolsText
import com.evsaria.dev.java.tools.ToolsThreads

import java.io.File

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.sdk.sd_card.ImageLoaderSdk

class ViewVideo @JvmOverloads constructor(context: Context, attrs: AttributeSet?= null) : FrameLayout(context, attrs){

    private val view: View
    private val vVideoContainer: ViewGroup
    internal val vPlayerContainer: View
    internal val vPlayerError: TextView
    private val vTouch: View
    private val vImage: ImageView
    private val vPauseImage: ImageView
    private val vPause: ImageView
    private val vSound: ImageView
    private val vLine: View
    private val vLineBackground: View
    private val vLineMarker: View
    private val vLineTouch: View
    private val vTime: TextView

    /**
     * Null means no player exists; play creates one and stop clears it, and the methods that use
     * !! rely on play having run first.
     */
    private var vVideoView: VideoView? = null
    /**
     * Set only once the video is prepared; setSound does nothing while this is null.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var animationViewHideVertical: AnimationViewHideVertical
    /**
     * Playback position in milliseconds, as VideoView reports it; the stop call in init resets it
     * to 0 before any use.
     */
    private var currentPosition = -1
    private var isPlaying = false
    private var subscriptionUpdate : Subscription? = null

    private var videoPatch: String? = null

    internal var splashAlert = SplashAlert()

    /**
     * Kept across players and applied again each time a new video is prepared.
     */
    private var sound = true

    init {
        view = ToolsView.inflate(context, R.layout.screen_sd_card_video_view)
        addView(view)
        vTouch = view.findViewById(R.id.vTouch)
        vImage = view.findViewById(R.id.vImage)
        vPauseImage = view.findViewById(R.id.vPauseImage)
        vVideoContainer = view.findViewById(R.id.vVideoContainer)
        vPlayerContainer = view.findViewById(R.id.vPlayerContainer)
        vPlayerError = view.findViewById(R.id.vPlayerError)
        vPause = view.findViewById(R.id.vPause)
        vSound = view.findViewById(R.id.vSound)
        vLine = view.findViewById(R.id.vLine)
        vLineBackground = view.findViewById(R.id.vLineBackground)
        vLineMarker = view.findViewById(R.id.vLineMarker)
        vLineTouch = view.findViewById(R.id.vLineTouch)
        vTime = view.findViewById(R.id.vTime)

        animationViewHideVertical = AnimationViewHideVertical(view.findViewById(R.id.vControlsContainer))
        animationViewHideVertical.hide(false)

        vSound.setOnClickListener { setSound(!sound) }
        // Taps toggle the controls only during playback, and returning false leaves the touch
        // unconsumed.
        vTouch.setOnTouchListener { _, event ->
            if(isPlaying) {
                if (event.action == MotionEvent.ACTION_DOWN){
                    animationViewHideVertical.switchShow()
                }

            }
            false
        }
        vPause.setOnClickListener { togglePlay() }
        vPauseImage.setOnClickListener { togglePlay() }
        vLineTouch.setOnTouchListener { view, event -> onLineTouched(view, event) }
    }

    //Инициализируем плеер видео
    fun init(card: CardContent, videoPatch: String){
        // Stopping first releases any previous player and shows the preview image again.
        stop()

        vPlayerContainer.visibility = View.VISIBLE
        vPlayerError.visibility = View.INVISIBLE

        // Reopening the same path keeps the stored position, while a different path starts from 0.
        if(videoPatch != this.videoPatch) currentPosition = 0
        this.videoPatch = videoPatch

        // When the loader yields the file's bytes, they are put into ImageLoaderSdk's cache for
        // the card's device and file, and then the card refreshes its own image.
        ImageLoaderFile(File(videoPatch)).setOnLoadedBytes { bs ->
            ImageLoaderSdk(card.device, card.mCardFile, bs).intoCash()
            card.updateImage()
        }.setKey(card.mCardFile.toString()).into(vImage, null)
    }

    fun initVideoView(){
        stop()

        vPlayerContainer.visibility = View.VISIBLE
        vPlayerError.visibility = View.INVISIBLE

        vImage.visibility = GONE

        // A fresh VideoView is built for every playback, with no media controller, because this
        // view draws its own controls.
        vVideoView = VideoView(view.context)
        vVideoView!!.setVideoPath(videoPatch)
        vVideoView!!.requestFocus(0)
        vVideoView!!.setMediaController(null)
        vVideoContainer.addView(vVideoView)

        animationViewHideVertical.setOnVisibleStartChange { watching -> ToolsView.alpha(vPauseImage, !watching) }

        // setSound ignores calls until this listener stores the player, so the remembered sound
        // state is applied here.
        vVideoView!!.setOnPreparedListener { mp ->
            mediaPlayer = mp
            setSound(sound)
        }

        // Swaps the player for the error text and shows a dialog; returning true marks the error
        // as handled, so the completion listener is not called.
        vVideoView!!.setOnErrorListener{ mp, what, extra ->
            splashAlert.asDialogShow()
            splashAlert.setTitle(R.string.sd_card_error_play)
            splashAlert.setText(R.string.sd_card_error_text)
            vPlayerContainer.visibility = View.INVISIBLE
            vPlayerError.visibility = View.VISIBLE
            splashAlert.setOnEnter(R.string.sd_card_error_close) { splashAlert.hide() }
            true
        }

        vVideoView!!.setOnCompletionListener {
            stop()
            currentPosition = 0
        }

        // Runs on the main thread and refreshes the line only while playing; stop unsubscribes it.
        subscriptionUpdate = ToolsThreads.timerMain(20) {
            if (isPlaying) {
                currentPosition = vVideoView!!.currentPosition
                updateLine()
            }
        }

    }

    fun togglePlay() {
        if (isPlaying) {
            pause()
        } else {
            play()
        }
    }

    /**
     * Play/pause is toggled even when there is no player, but only rewind, fast forward and stop
     * make the method return true.
     */
    fun onKeyPressed(keyCode: Int): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            togglePlay()
        }
        if(vVideoView == null) return false
        var used = false
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            // Jumps by a twentieth of the duration, for example 3000 ms for a 60000 ms video;
            // seekTo clamps the result.
            seekTo(currentPosition - vVideoView!!.duration / 20)
            used = true
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            seekTo(currentPosition + vVideoView!!.duration / 20)

            used = true
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            stop()
            used = true
        }

        return used
    }


    private fun onLineTouched(view: View, motionEvent: MotionEvent): Boolean {
        if(vVideoView == null) return true
        animationViewHideVertical.updateAutoHide()
        if (motionEvent.action == MotionEvent.ACTION_DOWN || motionEvent.action == MotionEvent.ACTION_MOVE) {
            // The marker's centre follows the finger; for example, x 260, marker width 40 and line
            // width 480 give 0.5, which is 30000 ms of a 60000 ms video.
            var p = (motionEvent.x - vLineMarker.width / 2f) / vLineBackground.width
            seekTo((p * vVideoView!!.duration).toInt())
        }
        return true
    }

    fun getPosition() = currentPosition

    /**
     * Needs an existing player and clamps the position to the range 0 to duration before seeking.
     */
    fun seekTo(position: Int) {
        currentPosition = position

        if (currentPosition > vVideoView!!.duration) currentPosition = vVideoView!!.duration
        if (currentPosition < 0) currentPosition = 0

        vVideoView!!.seekTo(currentPosition)
        updateLine()
        animationViewHideVertical.show()
        animationViewHideVertical.updateAutoHide()
    }

    fun play() {
        // The new player is not prepared yet, so the seek is repeated after a delayed main-thread
        // call; the safe call covers a player that stop cleared in between.
        if(vVideoView == null) {
            initVideoView()
            ToolsThreads.main(500) {
                vVideoView?.seekTo(currentPosition)
            }
        }
        vVideoView!!.seekTo(currentPosition)

        isPlaying = true
        vVideoView!!.start()

        animationViewHideVertical.hide()
        animationViewHideVertical.setAutoHide(5000)

        ToolsView.toAlpha(vPauseImage)
        vPauseImage.setImageResource(R.drawable.ic_pause_white_36dp)
        vPause.setImageResource(R.drawable.ic_pause_circle_outline_white_24dp)
    }

    fun stop(){
        // Always rewinds to 0 and cancels the timer before releasing the player.
        currentPosition = 0
        subscriptionUpdate?.unsubscribe()

        if(vVideoView != null) {
            vVideoView!!.stopPlayback()
            vVideoView = null
            mediaPlayer = null
        }

        // At this point the player is already null, so pause only resets the flag, the icons and
        // the controls.
        pause()
        animationViewHideVertical.setOnVisibleStartChange(null)
        animationViewHideVertical.hide(false)

        // Removes the VideoView so that the preview image is visible again.
        vVideoContainer.removeAllViews()
        vImage.visibility = VISIBLE
        vPauseImage.visibility = VISIBLE
    }

    fun pause() {
        isPlaying = false
        vVideoView?.pause()

        animationViewHideVertical.setAutoHide(0)
        vPauseImage.setImageResource(R.drawable.ic_play_arrow_white_36dp)
        vPause.setImageResource(R.drawable.ic_play_circle_outline_white_24dp)

        animationViewHideVertical.show()
    }

    private fun setSound(sound: Boolean) {
        // Before the player is prepared, the call returns without changing the icon or the
        // remembered flag.
        if (mediaPlayer == null) return
        animationViewHideVertical.updateAutoHide()
        vSound.setImageResource(if (sound) R.drawable.ic_volume_up_white_24dp else R.drawable.ic_volume_off_white_24dp)
        this.sound = sound

        // Both the left and right channels get the same volume, 1 or 0.
        mediaPlayer!!.setVolume(if (sound) 1f else 0f, if (!sound) 0f else 1f)
    }

    private fun updateLine() {
        if(vVideoView == null) return

        // Float division keeps the fraction; for example, width 480, position 15000 and duration
        // 60000 give 120 px.
        val p = vLineBackground.width * (currentPosition / vVideoView!!.duration.toFloat())
        vLine.layoutParams.width = p.toInt()
        // The marker is shifted left by a quarter of its width from the end of the filled line.
        vLineMarker.x = p - vLineMarker.width / 4

        vLine.requestLayout()
        vTime.text = ToolsText.toTime(currentPosition)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // In portrait the container fills the width and wraps the height, and in landscape it does
        // the opposite.
        vVideoContainer.layoutParams.width = if(ToolsAndroid.isScreenPortrait()) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        vVideoContainer.layoutParams.height = if(ToolsAndroid.isScreenPortrait()) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Redraws the line shortly after measuring so that it uses the background's new width.
        ToolsThreads.main(100) { updateLine() }

    }

}
