/*
 * Builds a main open button plus three extra door buttons, each backed by a SipDoor from
 * ControllerSip. When door 1 or 2 is enabled, the main button toggles the extra buttons instead of
 * opening. Shown buttons hide after ten seconds or on a touch outside the open container. A door
 * button runs open, which rejects a door without DTMF, flashes the button and passes its SipDoor
 * to onOpen. subscriptionHide is non-null exactly while the extra buttons are shown with an
 * auto-hide pending.
 */
package ru.brinetia.intercom.ui.call.sip

import android.view.View

import com.dev.support.settings.SipDoor
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.views.ViewIcon
import com.evsaria.dev.java.classes.Subscription
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.sip.ControllerSip

class LogicOpen(val view: View, val onOpen: (sipDoor: SipDoor) -> Unit) {

    private var mainDoor: Door
    private val doors: Array<Door?>

    private var subscriptionHide: Subscription? = null
    private var multiDoor: Boolean

    init {

        val vOpenContainer = view.findViewById<View>(R.id.open_container)
        val vTouch = view.findViewById<View>(R.id.vTouch)

        // The main button and doors[0] share door 0. Because main is true, it keeps its layout
        // icon and stays visible whenever door 0 is enabled.
        mainDoor = Door(true, ControllerSip.getDoor(0), view.findViewById<ViewIcon>(R.id.open_main))

        doors = arrayOfNulls(3)
        doors[0] = Door(false, ControllerSip.getDoor(0), view.findViewById<ViewIcon>(R.id.open_1))
        doors[1] = Door(false, ControllerSip.getDoor(1), view.findViewById<ViewIcon>(R.id.open_2))
        doors[2] = Door(false, ControllerSip.getDoor(2), view.findViewById<ViewIcon>(R.id.open_3))

        // Only doors 1 and 2 decide this, since doors[0] repeats the main button's door.
        multiDoor = doors[1]!!.sipDoor.enabled || doors[2]!!.sipDoor.enabled

        // A touch outside the open buttons hides them
        view.findViewById<View>(R.id.vTouch).setOnTouchListener { _, event ->
            val pos = ToolsView.viewPointAsScreenPoint(vTouch, event.x, event.y)
            if (!ToolsView.checkHit(vOpenContainer, pos[0].toInt(), pos[1].toInt())) hideButtons()
            // Returning false leaves the touch unconsumed, so views beneath still receive it.
            false
        }
    }

    fun hideButtons() {
        // Cancelling the pending auto-hide prevents a stale timer from firing after a manual hide
        // or a later show.
        subscriptionHide?.unsubscribe()
        subscriptionHide = null
        doors[0]?.hide()
        doors[1]?.hide()
        doors[2]?.hide()
    }

    fun showButtons() {
        subscriptionHide?.unsubscribe()
        subscriptionHide = null
        doors[0]?.show()
        doors[1]?.show()
        doors[2]?.show()
        // The auto-hide fires after 10 000 ms. It clears the field so the next main-button tap
        // calls showButtons again.
        subscriptionHide = ToolsThreads.main(10 * 1000) {
            subscriptionHide = null
            hideButtons()
        }
    }

    fun open(door: Door){
        // The comparison is true when dtmf is null (null != false) or when it is empty, so only a
        // non-empty DTMF reaches onOpen.
        if(door.sipDoor.dtmf?.isEmpty() != false){
            ToolsToast.showSnackIfLocked(view, R.string.sip_error_open_dtmf)
        }else {
            // flash disables the button for three seconds, which blocks repeated sends during that
            // window.
            door.flash()
            onOpen(door.sipDoor)
        }
    }

    inner class Door(val main: Boolean, val sipDoor: SipDoor, val vOpen: ViewIcon) {

        private var subscriptionFlash: Subscription? = null

        init {

            // iconPosition indexes Constants.OPEN_ICONS directly, so it must be within that
            // array's bounds.
            if (!main) vOpen.setImageResource(Constants.OPEN_ICONS[sipDoor.iconPosition])

            // Disabled doors are GONE and never shown. Enabled extra buttons start INVISIBLE until
            // showButtons fades them in.
            if (!sipDoor.enabled) vOpen.visibility = View.GONE
            else if (!main) vOpen.visibility = View.INVISIBLE

            vOpen.setOnClickListener {
                // With a single door, the main button opens door 0 directly instead of toggling.
                if (multiDoor && this == mainDoor) {
                    if (subscriptionHide == null) showButtons()
                    else hideButtons()
                } else {
                    open(this)
                }
            }
        }

        fun flash(){
            // A repeated flash cancels the earlier timer, so the full three seconds restart.
            subscriptionFlash?.unsubscribe()
            vOpen.setIconSelected(true)
            vOpen.isClickable = false
            subscriptionFlash = ToolsThreads.main(3000) { vOpen.setIconSelected(false); vOpen.isClickable = true }
        }

        fun hide() {
            // Disabled doors are skipped here and in show, so they stay GONE.
            if (sipDoor.enabled) ToolsView.toAlpha(vOpen)
        }

        fun show() {
            if (sipDoor.enabled) ToolsView.fromAlpha(vOpen)
        }

    }

}
