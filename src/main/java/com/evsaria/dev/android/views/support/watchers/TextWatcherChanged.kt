package com.evsaria.dev.android.views.support.watchers

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher that passes the new text after each change.
 */
class TextWatcherChanged(private val onChanged: (String) -> Unit) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Runs after every edit, setText included. A null Editable gives the string "null".
        onChanged.invoke(s.toString())
    }
}
