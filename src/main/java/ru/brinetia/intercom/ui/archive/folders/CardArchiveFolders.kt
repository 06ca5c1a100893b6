/*
 * Renders one archive day group as a grid card, with its date on a partly transparent strip, a
 * thumbnail from the day's first snapshot, and a selection checkbox. Clicks and long clicks go to
 * the owning ScreenArchiveFolders. The thumbnail snapshot is cached in the screen's cash map by
 * day group id, so ControllerArchive is asked for snapshots only while that entry is missing.
 */
package ru.brinetia.intercom.ui.archive.folders

import android.os.Build
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.evsaria.dev.android.libs.image_loader.ImageLoaderFile
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.views.cards.Card
import com.evsaria.dev.java.libs.debug.err
import java.io.File
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.archive.DayGroupEntity

class CardArchiveFolders(
        val screen: ScreenArchiveFolders,
        val dayGroup: DayGroupEntity
) : Card(R.layout.screen_archive_folders_card_day) {

    // Thumbnail crop size in pixels
    private val W = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 512 else (341.33334f).toInt()

    override fun bindView(view: View) {
        val vTouch = view.findViewById<View>(R.id.vTouch)
        val vTextView = view.findViewById<TextView>(R.id.vTextView)
        val vImageView = view.findViewById<ImageView>(R.id.vImageView)
        val vCheckBox = view.findViewById<CheckBox>(R.id.vCheckBox)

        vTextView.setBackgroundColor(0xFF000000.toInt())
        // Alpha 150 of 255 makes the black strip behind the date partly transparent.
        vTextView.background.alpha = 150
        vTextView.text = dayGroup.formatedDate()

        vTouch.setOnClickListener { screen.onCardClicked(this) }
        // The handler reverses the CheckBox's own toggle, so its checked state comes only from
        // removeList via updateCheckBox.
        vCheckBox.setOnClickListener { vCheckBox.isChecked = !vCheckBox.isChecked; screen.onCardClicked(this) }
        vTouch.setOnLongClickListener {
            screen.onCardLongClick(this); true
        }

        val snapshot = screen.cash[dayGroup.id]
        // On a cache miss the placeholder stays until the asynchronous fetch returns.
        if (snapshot == null) {
            vImageView.setImageDrawable(ToolsResources.getDrawable(R.drawable.img_empty_photo))
            ControllerArchive.getSnapshots(dayGroup.id, { list ->
                if (list.isNotEmpty()) {
                    val s = list[0]
                    screen.cash[dayGroup.id] = s
                    ImageLoaderFile(s.source ?: File("null")).holder(R.drawable.img_empty_photo).crop(W, W).noFade().into(vImageView)
                }
            }) { err(it) }
        } else {
            ImageLoaderFile(snapshot.source ?: File("null")).holder(R.drawable.img_empty_photo).crop(W).into(vImageView)
        }

        updateCheckBox()
    }

    /**
     * Shows the checkbox only in remove mode and checks it exactly when this card is in
     * removeList; does nothing while the card has no bound view.
     */
    fun updateCheckBox() {
        val view = view ?: return
        val vCheckBox = view.findViewById<CheckBox>(R.id.vCheckBox)
        vCheckBox.visibility = if (screen.isRemoveMode()) View.VISIBLE else View.INVISIBLE
        vCheckBox.isChecked = screen.removeList.contains(this)
    }

}
