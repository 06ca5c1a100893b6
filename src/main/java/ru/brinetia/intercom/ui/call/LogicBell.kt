/*
 * Drives the incoming-call answer panel: a green icon dragged right to accept, a red icon dragged
 * left to cancel, and three flickering arrows on each side. Touches on each track layout move its
 * icon, and reaching the far end calls onAccept or onCancel, which report to the owning
 * RootLogicCall. The D-pad center key on either icon does the same. The shared callbackSent flag
 * lets only the first of these fire. The arrow animators are kept so release can cancel them.
 */
package ru.brinetia.intercom.ui.call

import android.animation.ValueAnimator
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsAnimator
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.views.ViewIcon
import com.evsaria.dev.java.tools.ToolsColor
import com.evsaria.dev.java.tools.ToolsMath

import ru.brinetia.intercom.R

class LogicBell(val logicCall: RootLogicCall) {

    private val vAcceptLayout = logicCall.vScreenRoot.findViewById<FrameLayout>(R.id.accept_layout)
    private val vCancelLayout = logicCall.vScreenRoot.findViewById<FrameLayout>(R.id.cancel_layout)
    private val vAccept = logicCall.vScreenRoot.findViewById<ViewIcon>(R.id.accept)
    private val vCancel = logicCall.vScreenRoot.findViewById<ViewIcon>(R.id.cancel)

    private val vArrow_left_1 = logicCall.vScreenRoot.findViewById<ImageView>(R.id.arrow_left_1)
    private val vArrow_left_2 = logicCall.vScreenRoot.findViewById<ImageView>(R.id.arrow_left_2)
    private val vArrow_left_3 = logicCall.vScreenRoot.findViewById<ImageView>(R.id.arrow_left_3)
    private val vArrow_right_1 = logicCall.vScreenRoot.findViewById<ImageView>(R.id.arrow_right_1)
    private val vArrow_right_2 = logicCall.vScreenRoot.findViewById<ImageView>(R.id.arrow_right_2)
    private val vArrow_right_3 = logicCall.vScreenRoot.findViewById<ImageView>(R.id.arrow_right_3)

    /**
     * Start phase for the arrows: 800, then 800/3*2 = 532 and 800/3 = 266 (Long division), so the
     * three arrows flicker out of step.
     */
    private val time = 800L
    private val animDuration = 800

    private val greenColor = ToolsResources.getColor(R.color.green_900)
    private val redColor = ToolsResources.getColor(R.color.red_900)
    private val greenColorAlpha = ToolsColor.setAlpha(90, greenColor)
    private val redColorAlpha = ToolsColor.setAlpha(90, redColor)

    /**
     * Filled only by createAnimation; release cancels every entry.
     */
    private val animations = ArrayList<ValueAnimator>()

    /**
     * A drag counts only after a DOWN lands on the icon's rest area; any event other than MOVE
     * clears the flag.
     */
    private var acceptMove = false
    private var cancelMove = false

    /**
     * Record which action fired, so the touch handlers can keep the icon pinned at the end it
     * reached.
     */
    private var accepted = false
    private var canceled = false
    private var callbackSent = false

    init {
        // Setting currentPlayTime moves each animator to its starting phase.
        createAnimation(vArrow_left_1, greenColorAlpha, greenColor, animDuration).currentPlayTime = time
        createAnimation(vArrow_left_2, greenColorAlpha, greenColor, animDuration).currentPlayTime = time / 3 * 2
        createAnimation(vArrow_left_3, greenColorAlpha, greenColor, animDuration).currentPlayTime = time / 3

        createAnimation(vArrow_right_1, redColorAlpha, redColor, animDuration).currentPlayTime = time
        createAnimation(vArrow_right_2, redColorAlpha, redColor, animDuration).currentPlayTime = time / 3 * 2
        createAnimation(vArrow_right_3, redColorAlpha, redColor, animDuration).currentPlayTime = time / 3


        // DPAD_CENTER is consumed even after a callback was sent, but it triggers onAccept only
        // once.
        vAccept.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (!callbackSent) onAccept()
                true
            } else false
        }

        vCancel.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (!callbackSent) onCancel()
                true
            } else false
        }

        vAcceptLayout.setOnTouchListener { v, e ->

            if (this.callbackSent) {
                if (accepted)
                    vAccept.x = (vAcceptLayout.width.toFloat() - vAccept.width.toFloat())
                return@setOnTouchListener true
            }

            // Lifting the finger snaps the icon back to the left edge, unless the same gesture
            // already reached the end.
            if (e.action == MotionEvent.ACTION_UP) vAccept.x = 0f

            if (this.acceptMove && e.action == MotionEvent.ACTION_MOVE) {
                // Centres the icon under the finger, clamped to the track. For example, with a 500
                // px layout and a 100 px icon, a finger at 460 gives 410, which is clamped to 400
                // and fires onAccept.
                var newPos = e.x - vAccept.width / 2
                if (newPos < 0) newPos = 0f
                if (newPos >= vAcceptLayout.width - vAccept.width) {
                    newPos = (vAcceptLayout.width.toFloat() - vAccept.width.toFloat())
                    if (!this.callbackSent)
                        onAccept()
                }
                vAccept.x = newPos
            } else acceptMove = false

            // Checked after the move block, so a DOWN first clears acceptMove, then sets it again
            // if it hits the icon's box at x 0 to width.
            if (e.action == MotionEvent.ACTION_DOWN)
                if (e.x >= 0 && e.y >= 0 && e.x <= vAccept.width && e.y <= vAccept.height)
                    acceptMove = true

            // Shifts the event into the icon's own coordinates before forwarding, so the icon
            // receives the touch as well.
            e.offsetLocation(-vAccept.x, -vAccept.y)
            vAccept.dispatchTouchEvent(e)
            return@setOnTouchListener true
        }

        vCancelLayout.setOnTouchListener { v, e ->

            if (this.callbackSent) {
                if (canceled)
                    vAccept.x = 0f
                return@setOnTouchListener true
            }

            // left is the cancel icon's rest position at the right end. The drag target is 0.
            val left = vCancelLayout.width - vCancel.width
            val right = 0

            if (e.action == MotionEvent.ACTION_UP) vCancel.x = left.toFloat()

            if (this.cancelMove && e.action == MotionEvent.ACTION_MOVE) {
                // With a 500 px layout and a 100 px icon, left is 400. A finger at 40 gives -10,
                // which is at or below 0, so the icon goes to 0 and onCancel fires.
                var newPos = e.x - vCancel.width / 2
                if (newPos > left) newPos = left.toFloat()
                if (newPos <= right) {
                    newPos = 0f
                    if (!this.callbackSent)
                        onCancel()
                }
                vCancel.x = newPos
            } else cancelMove = false

            if (e.action == MotionEvent.ACTION_DOWN)
                // The hit box is the icon's rest area, from left to the layout width and from 0 to
                // the icon height.
                if (e.x >= left && e.y >= right && e.x <= vCancelLayout.width && e.y <= vCancel.height)
                    cancelMove = true

            e.offsetLocation(-vCancel.x, -vCancel.y)
            vCancel.dispatchTouchEvent(e)
            return@setOnTouchListener true
        }

        // Icons take 20% of the screen width in portrait or the height in landscape, capped at 96
        // dp. A 1080 px value gives 216 px.
        val r = if (ToolsAndroid.isScreenPortrait()) ToolsAndroid.screenW else ToolsAndroid.screenH
        var size = r / 100f * 20
        size = ToolsMath.min(size, ToolsView.dpToPx(96).toFloat())

        vAccept.layoutParams.width = size.toInt()
        vAccept.layoutParams.height = size.toInt()

        vCancel.layoutParams.width = size.toInt()
        vCancel.layoutParams.height = size.toInt()
    }

    /**
     * Clears the arrow views' animations and cancels every animator created in init.
     */
    fun release() {
        vArrow_left_1.clearAnimation()
        vArrow_left_2.clearAnimation()
        vArrow_left_3.clearAnimation()
        vArrow_right_1.clearAnimation()
        vArrow_right_2.clearAnimation()
        vArrow_right_3.clearAnimation()
        for (a in animations) a.cancel()
    }

    private fun createAnimation(v: ImageView, c1: Int, c2: Int, duration: Int): ValueAnimator {
        val a = ToolsAnimator.flickerFilter(v, c1, c2, duration)
        animations.add(a)
        return a
    }

    /**
     * Flags are set before the callback, so any later key or touch event is ignored.
     */
    private fun onAccept() {
        accepted = true
        callbackSent = true
        logicCall.onGuiAccept()
    }

    private fun onCancel() {
        canceled = true
        callbackSent = true
        logicCall.onGuiCancel()
    }
}
