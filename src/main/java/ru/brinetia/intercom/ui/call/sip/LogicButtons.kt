/*
 * Sizes and positions the call screen's buttons, and routes the door-open and cancel actions to
 * the SIP call. On construction it registers a root layout-change listener that reruns
 * updateLayout, wires LogicOpen so a chosen door's DTMF reaches openDoor, and sizes the buttons
 * once. openDoor checks how long the call has been running, and openDoorNow sends the tones.
 * updateLayout switches padding, gravity and margins by orientation and by whether the call is
 * accepted, then requests a relayout of the root.
 */
package ru.brinetia.intercom.ui.call.sip

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.tools.ToolsView.dpToPx
import com.evsaria.dev.android.views.views.ViewIcon
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.tools.ToolsMath
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.R
import ru.brinetia.intercom.ui.call.ActivityCall

class LogicButtons(val logicCallSip: RootLogicCallSip) {

    /**
     * The cancel button's click handler is set here, while updateIconsSizes and updateLayout look
     * the same view up again by its id.
     */
    private val vCancel: ViewIcon = logicCallSip.vScreenRoot.findViewById(R.id.vControlsCancel)

    private val logicOpen: LogicOpen

    init {
        // Runs when the root's bounds change, so margins follow rotation and call acceptance
        // without a separate listener.
        logicCallSip.vScreenRoot.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob -> if (l != ol || t != ot || r != or || b != ob) updateLayout() }

        // LogicOpen only calls this for doors whose DTMF string is neither null nor empty.
        logicOpen = LogicOpen(logicCallSip.vScreenRoot) { openDoor(it.dtmf) }
        vCancel.setOnClickListener { cancel() }

        // Sizes are computed only here, so they keep the orientation at construction; the layout
        // listener reruns updateLayout only, not this.
        updateIconsSizes()
    }

    private fun updateIconsSizes() {

        // The capture and snapshot buttons get 13% of the width in portrait or of the height
        // otherwise, capped at 64dp. For example, a 1080 px portrait width at density 3 gives
        // min(140.4, 192) = 140 px.
        var size = ToolsMath.min(((if (ToolsAndroid.isScreenPortrait()) ToolsAndroid.getScreenW() else ToolsAndroid.getScreenH()) / 100f * 13), ToolsView.dpToPx(64)).toInt()

        val vCapture = logicCallSip.vScreenRoot.findViewById<View>(R.id.video_capture)
        val vSnapshotCapture = logicCallSip.vScreenRoot.findViewById<View>(R.id.vSnapshotCapture)
        vSnapshotCapture.layoutParams.width = size
        vSnapshotCapture.layoutParams.height = size
        vCapture.layoutParams.width = size
        vCapture.layoutParams.height = size

        // The four open buttons and cancel get 20% of the same side, capped at 96dp. With 1080 px
        // at density 3 that is min(216, 288) = 216 px.
        size = ToolsMath.min(((if (ToolsAndroid.isScreenPortrait()) ToolsAndroid.getScreenW() else ToolsAndroid.getScreenH())/100f*20), ToolsView.dpToPx(96)).toInt()
        val vOpenR1 = logicCallSip.vScreenRoot.findViewById<View>(R.id.open_main)
        val vOpenR2 = logicCallSip.vScreenRoot.findViewById<View>(R.id.open_1)
        val vOpenR3 = logicCallSip.vScreenRoot.findViewById<View>(R.id.open_2)
        val vOpenR4 = logicCallSip.vScreenRoot.findViewById<View>(R.id.open_3)
        // This local shadows the field and refers to the same cancel view.
        val vCancel = logicCallSip.vScreenRoot.findViewById<View>(R.id.vControlsCancel)
        vOpenR1.layoutParams.width = size
        vOpenR1.layoutParams.height = size
        vOpenR2.layoutParams.width = size
        vOpenR2.layoutParams.height = size
        vOpenR3.layoutParams.width = size
        vOpenR3.layoutParams.height = size
        vOpenR4.layoutParams.width = size
        vOpenR4.layoutParams.height = size
        vCancel.layoutParams.width = size
        vCancel.layoutParams.height = size
    }


    //
    //  Open
    //


    private fun openDoor(dtmf: String) {
        // Within the first 2 seconds of the call the DTMF is sent with a delay
        if (logicCallSip.sipCall.sipCallStartTime < System.currentTimeMillis() - 2000) openDoorNow(dtmf)
        else ToolsThreads.main(2000) { openDoorNow(dtmf) }
    }

    /**
     * The success callback does nothing, and a failure is only logged, so the user gets no
     * feedback on a failed send.
     */
    private fun openDoorNow(dtmf: String) {
        logicCallSip.sipCall.sipCall.sendDtmf(dtmf, { }, { _, e -> err("[openDoor] err: $e;") })
    }

    //
    //  Controls
    //

    fun cancel() {
        // The call is released before the activity finishes. The cast requires the root view's
        // context to be an ActivityCall.
        logicCallSip.call.release()
        (logicCallSip.vScreenRoot.context as ActivityCall).finish()
    }

    fun updateLayout() {

        val vMarginContainer = logicCallSip.vScreenRoot.findViewById<View>(R.id.margin_container)
        val vControlsContainer = logicCallSip.vScreenRoot.findViewById<View>(R.id.controls_container)
        val vOpenContainer = logicCallSip.vScreenRoot.findViewById<View>(R.id.open_container)
        val vCancel = logicCallSip.vScreenRoot.findViewById<View>(R.id.vControlsCancel)

        val vArc = logicCallSip.vScreenRoot.findViewById<View>(R.id.layout_arc)

        val isPortrait = ToolsAndroid.isScreenPortrait()
        val isCallAccepted = logicCallSip.call.isCallAccepted

        // An accepted call reserves 132dp at the bottom in portrait or on the right in landscape.
        // Before acceptance, portrait still reserves the bottom 132dp and landscape reserves
        // nothing.
        if (isCallAccepted) {
            val margin = dpToPx(132).toInt()
            if (isPortrait) {
                vMarginContainer.setPadding(0, 0, 0, margin)
            } else {
                vMarginContainer.setPadding(0, 0, margin, 0)
            }
        } else if (isPortrait) {
            vMarginContainer.setPadding(0, 0, 0, dpToPx(132).toInt())
        } else {
            vMarginContainer.setPadding(0, 0, 0, 0)
        }

        (vControlsContainer.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER or if (isPortrait) Gravity.BOTTOM else Gravity.RIGHT
        (vControlsContainer.layoutParams as FrameLayout.LayoutParams).setMargins(0, 0, if (isPortrait) 0 else dpToPx(28).toInt(), if (isPortrait) dpToPx(28).toInt() else 0)

        (vOpenContainer.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, if (isPortrait) 0 else dpToPx(12).toInt(), if (isPortrait) dpToPx(12).toInt() else 0)
        (vCancel.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, if (isPortrait) 0 else dpToPx(12).toInt(), if (isPortrait) dpToPx(12).toInt() else 0)

        (vArc.layoutParams as ViewGroup.MarginLayoutParams).setMargins(if (isPortrait) dpToPx(24).toInt() else 0, if (isPortrait) 0 else dpToPx(24).toInt(), if (isPortrait) dpToPx(24).toInt() else 0, if (isPortrait) 0 else dpToPx(24).toInt())

        // The margins and gravity above were changed on the existing layoutParams objects, which
        // does not trigger a layout by itself, so a root relayout is requested here.
        ToolsThreads.main(true) { logicCallSip.vScreenRoot.requestLayout() }

    }


}
