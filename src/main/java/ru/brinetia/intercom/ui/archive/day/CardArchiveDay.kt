/*
 * Shows one archived snapshot as a card in ScreenArchiveDay's list. bindView loads a square
 * thumbnail, shows a play badge for non-image snapshots and forwards taps and long taps to the
 * screen. Checkbox visibility and state are read from screen.isRemoveMode and screen.removeList.
 * The card subscribes to EventSnapshotRemove when it is constructed.
 */
package ru.brinetia.intercom.ui.archive.day

import android.os.Build
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView

import com.evsaria.dev.android.libs.image_loader.ImageLoaderFile
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.views.cards.Card
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.libs.eventBus.EventBusSubscriber

import java.io.File

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.archive.SnapshotEntity
import ru.brinetia.intercom.models.events.EventSnapshotRemove

class CardArchiveDay(
    val screen: ScreenArchiveDay,
    val snapshot: SnapshotEntity
) : Card(R.layout.screen_archive_folders_card_snap) {

    /**
     * This is the side used by crop(width, width); on older SDKs 341.333f truncates to 341.
     */
    private val width = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 340 else 341.333f.toInt()

    // Removes this card when its snapshot is deleted and closes the screen once the list is empty
    private val eventBus: EventBusSubscriber = EventBus.subscribe(EventSnapshotRemove::class) { e ->
        if (snapshot.id == e.id && adapter.size() > 0) {
            // The adapter is held in a local before remove(), so the emptiness check reads the
            // list the card was taken from.
            val cardAdapter = adapter
            adapter.remove(this@CardArchiveDay)
            if (cardAdapter.size() == 0) {
                Navigator.remove(screen)
            }
        }
    }

    override fun bindView(view: View) {
        val touch: View = view.findViewById(R.id.vTouch)
        val imageView: ImageView = view.findViewById(R.id.vImageView)
        val play = view.findViewById<View>(R.id.vPlay)
        val checkBox = view.findViewById<CheckBox>(R.id.vCheckBox)

        // The play overlay is hidden only for IMAGE snapshots.
        play.visibility = if (snapshot.type == SnapshotEntity.Types.IMAGE) View.GONE else View.VISIBLE

        touch.setOnClickListener { screen.onCardClicked(this) }

        checkBox.setOnClickListener {
            // A CheckBox flips itself on click; flipping it back lets the screen's handler decide
            // the state.
            checkBox.isChecked = !checkBox.isChecked
            screen.onCardClicked(this)
        }

        touch.setOnLongClickListener {
            screen.onCardLongClick(this)
            true
        }

        // A null source is replaced with a File so the loader always gets one; img_empty_photo is
        // the placeholder image.
        ImageLoaderFile(snapshot.source ?: File("null")).holder(R.drawable.img_empty_photo).crop(width, width)
            .noFade().into(imageView)

        updateCheckBox()
    }

    fun updateCheckBox() {
        view?.apply {
            val box = findViewById<CheckBox>(R.id.vCheckBox)
            // INVISIBLE keeps the checkbox's layout space, so cards do not shift when remove mode
            // toggles.
            box.visibility = if (screen.isRemoveMode) View.VISIBLE else View.INVISIBLE
            box.isChecked = screen.removeList.contains(this@CardArchiveDay)
        }
    }
}
