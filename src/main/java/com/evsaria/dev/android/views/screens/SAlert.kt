/*
 * A full screen that shows a string-resource message and one action button, whose click hands the
 * screen to the callback. Views are looked up while the screen is constructed, so the layout must
 * contain vText and vAction. The companion shows a network error variant through Navigator, with a
 * retry button that runs onRetry.
 */
package com.evsaria.dev.android.views.screens

import android.widget.Button
import android.widget.TextView
import com.evsaria.dev.android.androiddevsup.R
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.NavigationAction
import com.evsaria.dev.android.libs.screens.navigator.Navigator

/**
 * A screen with a message and one action button.
 */
class SAlert(text: Int, action: Int, onAction: (SAlert) -> Unit) : Screen(R.layout.screen_alert) {

    private val vText: TextView = findViewById(R.id.vText)
    private val vAction: Button = findViewById(R.id.vAction)

    init {
        vText.setText(text)
        vAction.setText(action)
        vAction.setOnClickListener { onAction.invoke(this) }
    }

    companion object {

        /**
         * Shows the network error screen; its retry button runs onRetry.
         */
        fun showNetwork(action: NavigationAction, onRetry: (SAlert) -> Unit) {
            Navigator.action(action, SAlert(R.string.support_views_error_network, R.string.support_views_retry, onRetry))
        }
    }
}
