/*
 * Settings variant inflating the settings_title layout; the one-argument constructor passes null
 * attributes to the two-argument one.
 */
package com.evsaria.dev.android.views.settings

import android.content.Context
import android.util.AttributeSet

import com.evsaria.dev.android.androiddevsup.R

class SettingsTitle : Settings {

    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, R.layout.settings_title) {}

}
