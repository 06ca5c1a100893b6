/*
 * Shows a message as an overlay window at the top of the screen, and building the object is what
 * displays it. The constructor inflates the layout, makes the open button start the given intent
 * and hide, and adds a FrameLayout holding the popup to the WindowManager. It then plays the
 * slide-in animation and schedules a hide after ten seconds. Hiding plays the slide-out animation
 * and then removes the window through the handler. The back key, the open button and the timer all
 * end in hide.
 */
package ru.brinetia.intercom.controllers.notifications

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.evsaria.dev.android.app.SupAndroid

import ru.brinetia.intercom.R

internal class LeanbackNotificationService(private val stringMsg: String?, private val notifIntent: Intent) {

    companion object {
        private const val HIDE = 0
        private const val SHOW = 1
        /**
         * Milliseconds before the automatic hide, 10000 being ten seconds.
         */
        private const val delay = 10000
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the object, so that
     * thread needs one.
     */
    private val handler = Handler()

    private var parentView: FrameLayout? = null
    private var popupView: View? = null
    private var showAnim: Animation? = null
    private var hideAnim: Animation? = null

    /**
     * Keeping a single Runnable instance lets removeView cancel the pending auto-hide with
     * removeCallbacks.
     */
    private val hideRunnable = Runnable { hide() }

    init {
        removeView()

        popupView = View.inflate(SupAndroid.appContext, R.layout.view_tv_notification, null)
        val messageView = popupView!!.findViewById<TextView>(R.id.message)
        popupView!!.findViewById<Button>(R.id.btnOpen).setOnClickListener({
            SupAndroid.appContext!!.startActivity(notifIntent)
            hide()
        })
        showAnim = getAnimation(SHOW)
        hideAnim = getAnimation(HIDE)
        messageView.text = stringMsg

        // The window is full width with height wrapping its content. The not-touch-modal and
        // watch-outside flags let touches outside the popup reach the windows behind it.
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.TOP

        parentView = FrameLayout(SupAndroid.appContext!!)
        val wm = SupAndroid.appContext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.addView(parentView, params)
        parentView!!.addView(popupView)
        // Back hides the popup. Returning false leaves the key event unconsumed for other
        // handlers.
        val backKeyListener = View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                hide()
            }
            false
        }
        parentView!!.setOnKeyListener(backKeyListener)
        popupView!!.findViewById<Button>(R.id.btnOpen).setOnKeyListener(backKeyListener)

        show()
    }

    private fun show() {
        popupView!!.startAnimation(showAnim)

        // The auto-hide is queued as soon as the slide-in starts.
        handler.postDelayed(hideRunnable, delay.toLong())
    }

    private fun hide() {
        // Returns while the hide animation is running, so a back press during the timeout does not
        // restart it.
        if (hideAnim!!.hasStarted() && !hideAnim!!.hasEnded()) return

        popupView!!.startAnimation(hideAnim)
        hideAnim!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // Removal is posted, so the window goes away after the animation callback returns
                // rather than during it.
                handler.post { removeView() }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    private fun removeView() {
        // The null check makes removal a no-op the second time.
        if (parentView == null) return

        // Cancels a pending auto-hide so it cannot run after the window is gone.
        handler.removeCallbacks(hideRunnable)
        val wm = SupAndroid.appContext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.removeView(parentView)
        parentView = null
    }

    // SHOW slides the view down into place while fading in, HIDE slides it up while fading out
    private fun getAnimation(type: Int): Animation {
        val animation: AnimationSet
        animation = AnimationSet(true)
        val translateAnim: TranslateAnimation
        var startXType = Animation.ABSOLUTE
        val startXValue = 0f
        // Y values are relative to the view's own height, so -1 means one full height above. SHOW
        // moves from -height to 0, while X stays at 0.
        var startYType = Animation.RELATIVE_TO_SELF
        var startYValue = 0f
        var endXType = Animation.ABSOLUTE
        val endXValue = 0f
        var endYType = Animation.RELATIVE_TO_SELF
        var endYValue = 0f
        var alphaAnim: AlphaAnimation? = null
        when (type) {
            HIDE -> {
                startYValue = 0f
                endYValue = -1f
            }
            SHOW -> {
                startYValue = -1f
                endYValue = 0f
            }
        }
        translateAnim = TranslateAnimation(startXType, startXValue, endXType, endXValue, startYType, startYValue, endYType, endYValue)
        // Both parts last 200 ms and run together, and AnimationSet(true) shares one interpolator
        // between them.
        translateAnim.duration = 200
        animation.addAnimation(translateAnim)
        // Alpha runs from 1 to 0 for HIDE and from 0 to 1 for SHOW.
        alphaAnim = AlphaAnimation(if (type == HIDE) 1f else 0f, if (type == SHOW) 1f else 0f)
        alphaAnim.duration = 200

        animation.addAnimation(alphaAnim)
        return animation
    }
}
