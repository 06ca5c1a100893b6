/*
 * A splash listing check boxes added one by one. Its enter button stays disabled until at least
 * the minimum number of boxes is checked. Every check change, every add and every change of the
 * minimum recomputes that state through update.
 */
package com.evsaria.dev.android.views.splash

import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import com.evsaria.dev.android.androiddevsup.R

/**
 * A list of check boxes; enter passes the indexes of the checked ones.
 */
class SplashCheckBoxes : Splash(R.layout.splash_choice) {

    private val vContainer: LinearLayout = findViewById(R.id.vContainer)
    private val vEnter: Button = findViewById(R.id.vEnter)
    private val boxes = ArrayList<CheckBox>()
    private var minimumSelectedCount = 0

    override fun setTitle(title: Int): SplashCheckBoxes = super.setTitle(title) as SplashCheckBoxes

    fun setMinimumSelectedCount(count: Int): SplashCheckBoxes {
        minimumSelectedCount = count
        update()
        return this
    }

    fun add(text: String): SplashCheckBoxes {
        val box = CheckBox(view.context)
        box.text = text
        box.setOnCheckedChangeListener { _, _ -> update() }
        boxes.add(box)
        vContainer.addView(box)
        update()
        return this
    }

    /**
     * Checks or unchecks the last added box.
     */
    fun checked(checked: Boolean): SplashCheckBoxes {
        // Throws IndexOutOfBoundsException when called before any box has been added.
        boxes[boxes.size - 1].isChecked = checked
        return this
    }

    fun setOnEnter(text: Int, onEnter: (ArrayList<Int>) -> Unit): SplashCheckBoxes {
        vEnter.setText(text)
        vEnter.setOnClickListener {
            hide()
            // Passes positions in the order the boxes were added. With three boxes and the first
            // and third checked, it passes [0, 2].
            onEnter.invoke(ArrayList(boxes.indices.filter { boxes[it].isChecked }))
        }
        return this
    }

    private fun update() {
        // With a minimum of 2 and one box checked, the button is disabled, while the default
        // minimum of 0 keeps it enabled.
        vEnter.isEnabled = boxes.count { it.isChecked } >= minimumSelectedCount
    }
}
