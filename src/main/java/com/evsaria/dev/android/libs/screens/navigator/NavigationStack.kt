package com.evsaria.dev.android.libs.screens.navigator

import com.evsaria.dev.android.libs.screens.Screen

/**
 * The screens, bottom first; the last one is the current screen.
 */
class NavigationStack {

    private val stack = ArrayList<Screen>()

    /**
     * This is the live list, not a copy; Navigator changes it in place.
     */
    fun getStack() = stack

    fun size() = stack.size

}
