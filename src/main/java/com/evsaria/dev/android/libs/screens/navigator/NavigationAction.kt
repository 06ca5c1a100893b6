package com.evsaria.dev.android.libs.screens.navigator

/**
 * How Navigator.action puts a screen in the stack: like to, set or replace of the current one.
 */
enum class NavigationAction {
    /**
     * REPLACE acts like TO when the stack is empty.
     */
    TO, SET, REPLACE
}
