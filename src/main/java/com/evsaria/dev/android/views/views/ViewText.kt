/*
 * An AppCompat text view with no behaviour of its own beyond the base class.
 */
package com.evsaria.dev.android.views.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class ViewText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs)
