/*
 * Variant of SettingsField whose only change is handing the layout settings_field_old_style to the
 * parent constructor.
 */
package com.evsaria.dev.android.views.settings

import android.content.Context
import android.util.AttributeSet

import com.evsaria.dev.android.androiddevsup.R

class SettingsFieldOldStyle : SettingsField {

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs, R.layout.settings_field_old_style) {}

}
