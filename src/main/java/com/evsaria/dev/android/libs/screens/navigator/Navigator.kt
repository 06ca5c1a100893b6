package com.evsaria.dev.android.libs.screens.navigator

import android.view.ViewGroup
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.screens.Screen
import kotlin.reflect.KClass

/**
 * The screen stack. The current SActivity (SupAndroid.activity) shows its last screen; with no
 * activity alive the stack is only kept, and the next SActivity shows it.
 *
 * A screen that leaves the top is paused and stopped before the stack changes, and a removed
 * screen is destroyed after the new top is shown. Removing the last screen finishes the activity.
 */
object Navigator {

    enum class Animation { NONE, ALPHA }

    /**
     * A var so clear can swap in a new stack before destroying the old screens.
     */
    private var stack = NavigationStack()

    fun getCurrentStack() = stack

    fun getCurrent(): Screen? = stack.getStack().lastOrNull()

    fun hasPrevious() = stack.size() > 1

    fun hasInBackStack(screenClass: KClass<out Screen>) = stack.getStack().any { screenClass.isInstance(it) }

    fun to(screen: Screen, animation: Animation = Animation.ALPHA) {
        // The old top is only stopped and stays below the new one. It resumes when shown again.
        getCurrent()?.screenStop()
        removeOtherInstances(screen)
        stack.getStack().add(screen)
        show(animation)
    }

    fun set(screen: Screen, animation: Animation = Animation.ALPHA) {
        getCurrent()?.screenStop()
        // A copy is taken because the stack is cleared now, while destroy runs only after the new
        // screen is shown.
        val removed = ArrayList(stack.getStack())
        stack.getStack().clear()
        stack.getStack().add(screen)
        show(animation)
        for (s in removed) destroy(s)
    }

    fun replace(oldScreen: Screen, newScreen: Screen, animation: Animation = Animation.ALPHA) {
        val index = stack.getStack().indexOf(oldScreen)
        // The old screen is not in the stack, so the new one is simply pushed.
        if (index == -1) {
            to(newScreen, animation)
            return
        }
        val wasCurrent = oldScreen == getCurrent()
        // Replacing a screen below the top leaves the top running and the view unchanged.
        if (wasCurrent) oldScreen.screenStop()
        stack.getStack()[index] = newScreen
        removeOtherInstances(newScreen)
        if (wasCurrent) show(animation)
        destroy(oldScreen)
    }

    fun action(action: NavigationAction, screen: Screen) {
        when (action) {
            NavigationAction.TO -> to(screen)
            NavigationAction.SET -> set(screen)
            NavigationAction.REPLACE -> {
                val current = getCurrent()
                if (current == null) to(screen) else replace(current, screen)
            }
        }
    }

    /**
     * Moves the last screen of the class to the top, or puts a new one there.
     */
    fun reorderOrCreate(screenClass: KClass<out Screen>, create: () -> Screen) {
        // The topmost instance of the class is the one moved.
        val screen = stack.getStack().lastOrNull { screenClass.isInstance(it) }
        if (screen == null) {
            to(create())
            return
        }
        // Already on top: no stop and no redraw.
        if (screen == getCurrent()) return
        getCurrent()?.screenStop()
        stack.getStack().remove(screen)
        stack.getStack().add(screen)
        show(Animation.ALPHA)
    }

    /**
     * Goes back from the current screen; false when there is none.
     */
    fun back() = getCurrent()?.onBackPressed() ?: false

    fun remove(screen: Screen) {
        // Unknown screens are ignored, so a second remove does nothing.
        if (!stack.getStack().contains(screen)) return
        val wasCurrent = screen == getCurrent()
        stack.getStack().remove(screen)
        // Stopped once off the stack, as when another screen is pushed: its onStop no longer sees itself current
        if (wasCurrent) screen.screenStop()
        // Emptying the stack finishes the activity instead of showing nothing, and the screen is
        // still destroyed.
        if (stack.size() == 0) SupAndroid.activity?.finish()
        else if (wasCurrent) show(Animation.NONE)
        destroy(screen)
    }

    fun removeAll(screenClass: KClass<out Screen>) {
        // This iterates a copy because remove changes the stack.
        for (s in ArrayList(stack.getStack())) if (screenClass.isInstance(s)) remove(s)
    }

    /**
     * Destroys every screen; the activity that showed them is gone.
     */
    fun clear() {
        getCurrent()?.screenStop()
        val removed = ArrayList(stack.getStack())
        // The stack is replaced before any destroy, so onDestroy already sees an empty stack.
        stack = NavigationStack()
        for (s in removed) destroy(s)
    }

    /**
     * Shows the current screen in the current activity, if there is one.
     */
    fun show(animation: Animation) {
        val screen = getCurrent() ?: return
        val activity = SupAndroid.activity ?: return
        activity.showScreen(screen)
        if (animation == Animation.ALPHA) {
            screen.alpha = 0f
            screen.animate().alpha(1f).setDuration(150)
        }
    }

    private fun removeOtherInstances(screen: Screen) {
        if (!screen.isSingleInstanceInBackStack) return
        // Only the exact class matches; subclasses are kept.
        for (s in ArrayList(stack.getStack())) if (s != screen && s.javaClass == screen.javaClass) {
            stack.getStack().remove(s)
            destroy(s)
        }
    }

    private fun destroy(screen: Screen) {
        (screen.parent as? ViewGroup)?.removeView(screen)
        screen.screenDestroy()
    }

}
