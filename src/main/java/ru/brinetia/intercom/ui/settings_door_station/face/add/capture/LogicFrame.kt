/*
 * Runs face framing for capture: a background thread feeds player snapshots to Detector, whose
 * callback onFaceDetected maps each face box from video pixels to view pixels and classifies it
 * into one of the STATE_ codes. setState passes the matching hint to the screen and reports
 * whether framing is correct. onDraw, hooked to vDraw, paints the box, arrows, masks and side
 * zones from the shared screen_* fields and state. onPlay must follow the start of playback, and
 * setDetectionLockTime pauses classification until a given time.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.add.capture

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.views.ViewDraw
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.R
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui._root.player.video_view.VideoView

class LogicFrame(val screen: ScreenFaceAddCapture) {

    private val paint = Paint()
    /**
     * onFaceDetected treats -1 in any of the four values as no face.
     */
    private val detector = Detector { r -> onFaceDetected(r.x, r.y, r.w, r.h) }

    //
    //  Views
    //
    private val vVideo: VideoView = screen.findViewById(R.id.vVideoView)
    private val vDraw: ViewDraw = screen.findViewById(R.id.vDrawView)

    //
    //  Variables
    //
    private var detectionLockTime = 0L
    /**
     * Face box in view pixels, set by setScreenPoints; -1 in all four means no box, and onDraw
     * then skips the box and masks.
     */
    private var screen_x = 0f
    private var screen_y = 0f
    private var screen_w = 0f
    private var screen_h = 0f
    var arrowToL: Path? = null
    var arrowToR: Path? = null
    /**
     * Starts at 0, which equals STATE_NONE, so the setState(STATE_NONE) call in init returns early
     * without touching the helper.
     */
    private var state: Int = 0
    private var framesThread: Thread? = null

    init {

        //
        //  Player
        //
        vVideo.setAlternateVideoStream(true)

        //
        //  Draw
        //
        paint.strokeWidth = ToolsView.dpToPx(2).toFloat()
        paint.style = Paint.Style.STROKE
        vDraw.setOnDraw { onDraw(it) }

        //
        //  Arrows
        //
        setState(STATE_NONE)
        // With scale 0.3, arrowHeight is 22.5 and headHeight 7.5; the path starts at the origin so
        // onDraw can place it with translate.
        val scale = 30f / 100


        val arrowWidth = 100
        val arrowHeight = 75 * scale
        val headHeight = scale * 25
        arrowToL = Path()
        arrowToL!!.rLineTo(arrowWidth.toFloat(), 0f)
        arrowToL!!.rLineTo(-arrowHeight, -arrowHeight)
        arrowToL!!.rLineTo(+headHeight, -headHeight)
        arrowToL!!.rLineTo(36f, 36f)
        arrowToL!!.rLineTo(-36f, 36f)
        arrowToL!!.rLineTo(-headHeight, -headHeight)
        arrowToL!!.rLineTo(+arrowHeight, -arrowHeight)
        arrowToL!!.rLineTo(-arrowWidth.toFloat(), 0f)
        arrowToL!!.close()
        arrowToR = Path(arrowToL)
        val matrix = Matrix()
        // Mirroring about x = 0 makes arrowToR extend toward negative x, which is why onDraw
        // anchors it at the left edge of the box and arrowToL at the right edge.
        matrix.preScale(-1f, 1f)
        arrowToR!!.transform(matrix)

    }

    //
    //  Flow
    //

    fun play(device: Device?) {
        vVideo.loadPreview(device)
        // The !! throws on a null device only after the preview has been loaded.
        vVideo.play(device!!)
    }

    /**
     * The frames thread loops only while isPlay is true, so this must run once playback is active
     * or the loop ends at once.
     */
    fun onPlay() {
        startFramesThread()
        setState(STATE_NO_FACE)
    }

    fun setDetectionLockTime(time: Long) {
        // Clearing the state and box hides the hint and rectangle for the whole lock.
        setState(STATE_NONE)
        setScreenPoints(-1f, -1f, -1f, -1f)
        detectionLockTime = time
        val delay = detectionLockTime - System.currentTimeMillis()
        // The main-thread task restores STATE_NO_FACE only if no newer lock time was set and the
        // state is still NONE; e.g. time = now + 3000 checks in 3 s, while a past time schedules
        // nothing and detection resumes on the next frame.
        if (delay > 0 && delay != Long.MAX_VALUE) ToolsThreads.main(delay) { if (time > 0 && detectionLockTime == time && state == STATE_NONE) setState(STATE_NO_FACE) }
    }

    private fun startFramesThread() {
        // The previous thread is interrupted before the reference is replaced; the new loop exits
        // when playback stops.
        if (framesThread != null) framesThread!!.interrupt()
        framesThread = Thread{
            while (vVideo.isPlay) {
                detector.analysis(vVideo.playerView.brinetiaMediaPlayer.snapshot)
            }
        }
        framesThread!!.start()
    }

    fun stop() {
        vVideo.stop()
    }

    fun release() {
        detector.release()
    }

    //
    //  Private
    //

    private fun setState(state: Int) {
        // A redraw is requested before the duplicate check, so a repeated state still refreshes
        // vDraw.
        vDraw.invalidate()
        if (this.state == state) return
        this.state = state
        when (state) {
            // The second argument sets the helper color: LogicHelper paints green for 1 or 5, so
            // only STATE_CORRECT, which passes STATE_NEED_BACK (5), gets green. All others pass 4
            // and get red, and -1 hides the hint.
            STATE_NONE -> screen.showHelper(-1, -1)
            STATE_CORRECT -> screen.showHelper(R.string.face_add_message_1, STATE_NEED_BACK)
            STATE_NEED_RIGHT -> screen.showHelper(R.string.face_add_message_2, STATE_NEED_FORWARD)
            STATE_NEED_LEFT -> screen.showHelper(R.string.face_add_message_3, STATE_NEED_FORWARD)
            STATE_NEED_FORWARD -> screen.showHelper(R.string.face_add_message_4, STATE_NEED_FORWARD)
            STATE_NEED_BACK -> screen.showHelper(R.string.face_add_message_5, STATE_NEED_FORWARD)
            STATE_NO_FULL -> screen.showHelper(R.string.face_add_message_6, STATE_NEED_FORWARD)
            STATE_NO_FACE -> screen.showHelper(R.string.face_add_message_7, STATE_NEED_FORWARD)
        }
        screen.onFaceDetectionChange(state == STATE_CORRECT)
    }

    private fun onFaceDetected(x: Float, y: Float, w: Float, h: Float) {
        vDraw.invalidate()

        // During the lock every result is dropped, leaving the state and box as
        // setDetectionLockTime cleared them.
        if (detectionLockTime > System.currentTimeMillis()) return

        if (!vVideo.isPlay) {
            setState(STATE_NONE)
            return
        }

        if (x == -1f || y == -1f || w == -1f || h == -1f) {
            setState(STATE_NO_FACE)
            setScreenPoints(-1f, -1f, -1f, -1f)
            return
        }

        setScreenPoints(x, y, w, h)
        // areaFull is 1% of the player area, so the tests mean over 35% or under 3% of the view;
        // e.g. a 1000x800 view gives 8000, so a box above 280000 px² is too close and one below
        // 24000 too far.
        val area = screen_w * screen_h
        val playerView = vVideo.playerView
        val areaFull = playerView.width.toFloat() * playerView.height / 100

        val state = when {
            areaFull * 35 < area -> STATE_NEED_BACK
            areaFull * 3 > area -> STATE_NEED_FORWARD
            else -> {
                when {
                    // The margin uses integer division first: width 1080 gives 10 * 15 = 150 px,
                    // close to the shaded side zones in onDraw. A box reaching the left zone gives
                    // STATE_NEED_LEFT, and one reaching the right zone gives STATE_NEED_RIGHT.
                    screen_x - playerView.width / 100 * 15 < vVideo.playerPointL -> STATE_NEED_LEFT
                    screen_x + screen_w + playerView.width / 100 * 15 > vVideo.playerPointR -> STATE_NEED_RIGHT
                    screen_y < vVideo.playerPointT
                            || screen_y + screen_h > vVideo.playerPointB -> STATE_NO_FULL
                    else -> STATE_CORRECT
                }
            }
        }
        setState(state)
    }

    private fun setScreenPoints(x: Float, y: Float, w: Float, h: Float) {
        if (x == -1f || y == -1f || w == -1f || h == -1f) {
            screen_x = -1f
            screen_y = -1f
            screen_w = -1f
            screen_h = -1f
            return
        }

        val playerView = vVideo.playerView
        val bmp = playerView.brinetiaMediaPlayer
        val bw = bmp.videoWidth.toFloat()
        val bh = bmp.videoHeight.toFloat()
        // E.g. 640x480 video in a 1280x960 view gives factor 2, so x = 100 maps to 200 plus half
        // the gap between videoRootW and the view width.
        val coeficientW = (playerView.width.toFloat() / bw)
        val coeficientH = (playerView.height.toFloat() / bh)
        screen_x = x * coeficientW + (vVideo.videoRootW - playerView.width) / 2
        screen_y = y * coeficientH + (vVideo.videoRootH - playerView.height) / 2
        screen_w = w * coeficientW
        screen_h = h * coeficientH
    }

    private fun onDraw(canvas: Canvas) {
        if (vVideo.isPlay) {

            val pointL = vVideo.playerPointL.toFloat()
            val pointT = vVideo.playerPointT.toFloat()
            val pointR = vVideo.playerPointR.toFloat()
            val pointB = vVideo.playerPointB.toFloat()
            val playerView = vVideo.playerView
            val recW = playerView.width / 100f * 15


            //
            //  Faces
            //

            val state = state
            // The box, arrows and black masks appear only with a detected face and a state other
            // than NONE.
            if (state != STATE_NONE && screen_x != -1f && screen_y != -1f && screen_w != -1f && screen_h != -1f) {
                //  draw cadr
                paint.color = if (state == STATE_CORRECT) COLOR_GREEN else COLOR_RED
                paint.style = Paint.Style.STROKE
                canvas.drawRect(screen_x, screen_y, screen_x + screen_w, screen_y + screen_h, paint)

                //  draw zone
                paint.style = Paint.Style.FILL
                if (this.state == STATE_NEED_LEFT) {
                    // Each translate is undone right after drawing so later rectangles use plain
                    // coordinates; the arrow sits 10 px right of the box and 6 px above its
                    // vertical middle.
                    canvas.translate(screen_x + screen_w + 10, screen_y + screen_h/2 - 6)
                    canvas.drawPath(arrowToL!!, paint)
                    canvas.translate(-(screen_x + screen_w + 10), -(screen_y + screen_h/2 - 6))
                }
                if (this.state == STATE_NEED_RIGHT) {
                    canvas.translate(screen_x - 10, screen_y + screen_h/2 - 6)
                    canvas.drawPath(arrowToR!!, paint)
                    canvas.translate(-(screen_x - 10), -(screen_y + screen_h/2 - 6))
                }
                paint.color = Color.BLACK
                // Black rectangles cover the areas outside the playerPointL/T/R/B frame.
                canvas.drawRect(0f, 0f, pointR, pointT, paint)
                canvas.drawRect(pointR, 0f, vVideo.width.toFloat(), pointB, paint)
                canvas.drawRect(0f, 0f, pointL, pointB, paint)
                canvas.drawRect(0f, pointB, pointR, vVideo.height.toFloat(), paint)
            }

            //
            //  Zones
            //

            paint.style = Paint.Style.FILL
            // Translucent side strips, each 15% of the player width, are drawn whenever video
            // plays.
            paint.color = 0x50000000
            canvas.drawRect(pointL, pointT, pointL + recW, pointB, paint)
            canvas.drawRect(pointR - recW, pointT, pointR, pointB, paint)


        }
    }

    //
    //  StaticInterface
    //

    companion object {

        /**
         * These numbers also reach LogicHelper.showHelper as its state argument, which it tests by
         * value (1 and 5).
         */
        private const val STATE_NONE = 0
        private const val STATE_CORRECT = 1
        private const val STATE_NEED_RIGHT = 2
        private const val STATE_NEED_LEFT = 3
        private const val STATE_NEED_FORWARD = 4
        private const val STATE_NEED_BACK = 5
        private const val STATE_NO_FULL = 6
        private const val STATE_NO_FACE = 7

        private val COLOR_GREEN = ToolsResources.getColor(R.color.green_300)
        private val COLOR_RED = ToolsResources.getColor(R.color.style_red)
    }

}
