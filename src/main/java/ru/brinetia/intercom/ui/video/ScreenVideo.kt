/*
 * Shows a swipeable pager of live video cards, one per known device in "position" order, and ties
 * it to the call flow for one call key. The constructor builds the cards, picks the starting page
 * (the calling device when callKey is positive, else the requested device) and shows the ringing
 * icon. Bus events rebuild the pager when a device is removed and refresh the icon when the
 * ringing call changes. Lifecycle methods handle audio focus, the call's release, the proximity
 * track and closing the activity, while any key or touch releases the call through onAction.
 */
package ru.brinetia.intercom.ui.video

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.views.cards.Card
import com.evsaria.dev.android.views.support.adapters.pager.PagerCardOnlineAdapter
import com.evsaria.dev.java.classes.items.Item
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.tools.ToolsCollections
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.app.ControllerApp
import ru.brinetia.intercom.controllers.call.ControllerCall
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.events.EventCallBellChanged
import ru.brinetia.intercom.models.events.EventDeviceRemove
import ru.brinetia.intercom.ui._root.GUI
import ru.brinetia.intercom.ui._root.player.player_view.Track
import ru.brinetia.intercom.ui._root.player.video_control_view.VideoControlView

class ScreenVideo(
        val deviceId: Int,
        var callKey: Long,
        var startVoice: Boolean = false,
) : Screen(R.layout.screen_video) {

    /**
     * Set true by onPause, onStop and onDestroy and reset to false in onResume.
     */
    var isStop = false
    /**
     * Becomes true after the first key or touch event on this screen.
     */
    var wasAction = false

    /**
     * The subscriptions are kept in a field as long as the screen exists.
     */
    private val eventBus = EventBus
            .subscribe(EventDeviceRemove::class) { onDeviceRemoved(it.id) }
            .subscribe(EventCallBellChanged::class) { updateCallIcon() }

    lateinit var videoControlView: VideoControlView
    lateinit var titleView: TextView
    lateinit var pager: ViewPager
    private lateinit var vCallIcon: View
    private lateinit var vMenu: View
    lateinit var adapter: PagerCardOnlineAdapter
    lateinit var proxyLastUpdateTime: Item<Long>
    var track: Track? = null

    init {
        videoControlView = findViewById(R.id.controls_view)
        titleView = findViewById(R.id.title)
        pager = findViewById(R.id.pager)
        vCallIcon = findViewById(R.id.vCallIcon)
        vMenu = findViewById(R.id.vMenu)
        adapter = PagerCardOnlineAdapter()
        proxyLastUpdateTime = Item(0L)

        // The menu asks for the shown device's id only when it is used, so it always follows the
        // current page.
        GUI.initAppMenuFor(vMenu) {
            (adapter.get<Card>(pager.currentItem) as CardVideo).device.id
        }

        track = Track()
        val list = ControllerDevices.getAllDevices("position")

        fillAdapter(list)
        val vToolbar: View = findViewById(R.id.vToolbar)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                adapter.updateAll()
                resizePager(position)
            }

        })
        pager.adapter = adapter

        rootView.isFocusableInTouchMode = true
        rootView.requestFocus()
        vToolbar.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                videoControlView.onScreenTouch(event.x, event.y)
                return false
            }
        })
        // The looked-up call is discarded here.
        ControllerCall.getCall(callKey)
        setTitle("")

        // A positive callKey means the screen opened for a call, so onCall picks the caller's page
        // and may start voice.
        if (callKey > 0) {
            onCall(deviceId, callKey, startVoice)
        } else {
            // The page index is the device's position in the list counted from the adapter's
            // center.
            pager.currentItem = adapter.center + ToolsCollections.indexOf(list) { it.id == deviceId }
        }

        updateCallIcon()

        // From here on, proxyLastUpdateTime holds the same Item object as the track's
        // proximityTime, which onPause reads.
        proxyLastUpdateTime = track!!.proximityTime
    }

    fun resizePager(position: Int) {
        // Pages are found by a tag equal to their position, and there is nothing to resize if that
        // page is not attached.
        val view: View? = pager.findViewWithTag(position)
        if (view == null) {
            return
        }
        view.measure(-2, -2)
        val width = view.measuredWidth
        val height = view.measuredHeight
        // The pager's own layout size is set to the page's measured size, so the pager fits the
        // selected card.
        pager.setLayoutParams(
            FrameLayout.LayoutParams(
                width,
                height
            )
        )
    }

    private fun updateCallIcon() {
        // The icon shows only while this screen's call is the current ringing call.
        vCallIcon.visibility = (
                if (callKey < 1 || ControllerCall.currentBellCallKey != callKey) View.GONE else View.VISIBLE
                )
    }

    // filterId -123 means no device is skipped
    private fun fillAdapter(devices: ArrayList<Device>, filterId: Int = -123) {
        devices.forEach {
            if (filterId != -123 && it.id == filterId) {
                return@forEach
            }
            it.isMute = true
            adapter.add(CardVideo(it, this))
        }
        // With exactly two devices the cards are added a second time
        if (devices.size == 2) {
            devices.forEach {
                if (filterId != -123 && it.id == filterId) {
                    return@forEach
                }
                adapter.add(CardVideo(it, this))
            }
        }
    }

    /**
     * The cast assumes the current page is a CardVideo and fails otherwise.
     */
    val currentDeviceId: Int get() {
        return (adapter.get<Card>(pager.currentItem) as CardVideo).device.id
    }

    val currentTalkDeviceId: Int get() {
        val card = adapter.get<Card>(pager.currentItem) as CardVideo
        // Returns -1 when voice is off, so callers can tell "not talking" from any real device id.
        return if (videoControlView.isVoiceOn()) card.device.id else -1
    }

    override fun onResume() {
        // With no screen behind this one, the navigation icon becomes a close icon.
        if (!Navigator.hasPrevious()) {
            setForceBackIcon(true)
            setToolbarNavigationIcon(R.drawable.ic_clear_white_24dp)
        }
        super.onResume()
        isStop = false
        // The repeated callback stops when another screen becomes current. It also stops once
        // there is no current call or the call is accepted, after requesting audio focus, so focus
        // is not taken while a call is still ringing.
        ToolsThreads.timerMain(100, 30000, { subscription ->
            if (Navigator.getCurrent() != this@ScreenVideo) {
                subscription.unsubscribe()
                return@timerMain
            }
            val currentCall = ControllerCall.getCurrentCall()
            if (currentCall == null || currentCall.isCallAccepted) {
                ToolsAndroid.requestAudioFocus()
                subscription.unsubscribe()
            }
        })
        // The shown card takes the stream of the stored device with the same id.
        if (adapter.size() > 0) {
            val device = ControllerDevices.getDeviceAtId(currentDeviceId)
            if (device != null) {
                val card = adapter.get<Card>(pager.currentItem) as CardVideo?
                card!!.device.stream = device.stream
            }
        }
        adapter.updateAll()

        val call = ControllerCall.getCall(callKey)
        // The call's notification is cancelled once this screen is back in front.
        if (call != null && call.callNotification != null) {
            call.callNotification!!.cancel()
        }
    }

    override fun onPause() {
        super.onPause()
        // Teardown runs only if the proximity time is more than 2000 ms old. For example, an
        // update 500 ms before the pause leaves voice, audio focus and the call untouched, since
        // the pause was likely caused by the proximity sensor.
        if (proxyLastUpdateTime.a < System.currentTimeMillis() - 2000) {
            isStop = true
            ToolsAndroid.releaseAudioFocus()
            // The call is released only while the keyguard is not locked.
            if (!ToolsAndroid.isScreenKeyLocked() && callKey > 0) {
                val call = ControllerCall.getCall(callKey)
                call?.release()
            }
            videoControlView.stop()
            adapter.updateAll()
        }
    }

    override fun onStop() {
        super.onStop()
        isStop = true
        // The track is stopped and dropped, so later lifecycle calls do not stop it twice.
        if (track != null) {
            track!!.stop()
            track = null
        }
        val call = ControllerCall.getCall(callKey)
        call?.release()
        // The check is repeated after one second, so the activity finishes only if no screen was
        // pushed in between.
        if (!Navigator.hasPrevious()) {
            ToolsThreads.main(1000) {
                if (!Navigator.hasPrevious()) {
                    if (SupAndroid.activity != null) {
                        SupAndroid.activity?.finish()
                    }
                }
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        onAction()
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        onAction()
        return super.dispatchTouchEvent(ev)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        onAction()
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Any key or touch counts as user activity, which releases the call for callKey.
     */
    private fun onAction() {
        ControllerCall.getCall(callKey)?.release()
        wasAction = true
    }

    fun onCall(deviceId: Int, callKey: Long, startVoice: Boolean) {
        // If neither the current page nor any card matches deviceId, position stays 0 and the
        // pager moves to the first page.
        var position = 0
        this.callKey = callKey
        // The screen is turned on for 30000 ms when the call arrives.
        ToolsAndroid.screenOn(30000)
        var isCurrent = false
        if (pager.currentItem > -1) {
            val id = (adapter.get<Card>(pager.currentItem) as CardVideo).device.id
            if (id == deviceId) {
                position = pager.currentItem
                isCurrent = true
            }
        }
        if (!isCurrent) {
            for (card in adapter.items) {
                val cardVideo = card as? CardVideo
                if (cardVideo != null) {
                    if (cardVideo.device.id == deviceId) {
                        position = adapter.indexOf(card)
                        break
                    }
                }
            }
        }
        if (position > -1) {
            pager.setCurrentItem(position, true)
            if (startVoice) {
                // Voice starts after 500 ms and only if the user has not paged away in the
                // meantime.
                ToolsThreads.main(500) {
                    if (pager.currentItem == position) {
                        videoControlView.startVoice()
                    }
                }
            }
        }
        updateCallIcon()
    }

    private fun onDeviceRemoved(id: Int) {
        // The whole adapter is rebuilt without the removed id instead of being edited in place,
        // then the pager jumps back to the center.
        adapter = PagerCardOnlineAdapter()
        fillAdapter(ControllerDevices.getAllDevices("position"), id)
        pager.adapter = adapter
        pager.currentItem = adapter.center
        // With no devices left, the screen removes itself from navigation.
        if (adapter.isEmpty) {
            Navigator.remove(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isStop = true
        adapter.updateAll()
        // Closing this screen exits the app unless it was started by the user.
        if (!ControllerApp.isStartByUser()) {
            ControllerApp.exit()
        }
    }
}
