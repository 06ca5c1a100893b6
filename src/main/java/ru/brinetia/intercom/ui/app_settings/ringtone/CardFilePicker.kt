/*
 * A list row for a file browser that shows a file or directory by its name and icon, or an Up row.
 * When tapped, it passes its file to the given callback.
 */
package ru.brinetia.intercom.ui.app_settings.ringtone

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evsaria.dev.android.views.cards.Card

import java.io.File

import ru.brinetia.intercom.R

class CardFilePicker(val file: File, val isBack: Boolean = false, val onClick: (file: File) -> Unit) : Card(R.layout.screen_settings_file_list_tv) {
    override fun bindView(view: View) {
        super.bindView(view)
        val vIcon = view.findViewById<ImageView>(R.id.vIcon)
        val vText = view.findViewById<TextView>(R.id.vText)
        // The Up row ignores the file's name and type, but it still hands the same file to
        // onClick.
        if (isBack) {
            vText.text = "Up"
            vIcon.setImageResource(R.drawable.img_directory_up)
        } else {
            vText.text = file.name
            vIcon.setImageResource(if (file.isDirectory) R.drawable.img_directory else R.drawable.img_file_icon)
        }
        view.setOnClickListener { onClick.invoke(file) }
    }
}
