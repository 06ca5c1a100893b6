package com.evsaria.dev.android.views.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText whose error can be set as a mark alone.
 */
class ViewEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    fun setError(error: Boolean) {
        // true sets an empty message, so only the error mark shows. false clears it.
        setError(if (error) "" else null)
    }
}
