/*
 * Base class for call-screen controllers that holds the screen root and the call. Every hook does
 * nothing and both key handlers return false unless a subclass overrides them.
 */
package ru.brinetia.intercom.ui.call

import android.view.KeyEvent
import android.view.ViewGroup

import ru.brinetia.intercom.controllers.call.Call

abstract class RootLogicCall(val vScreenRoot: ViewGroup, val call: Call) {

    open fun onCallStarted() {}

    open fun onCallAccepted(animation: Boolean) {}

    open fun onGuiAccept() {}

    open fun onGuiCancel() {}

    open fun startMedia(){}

    open fun onKeyDown(keyCode: Int, event: KeyEvent) = false

    open fun onKeyUp(keyCode: Int, event: KeyEvent) = false

    open fun release(){}

}
