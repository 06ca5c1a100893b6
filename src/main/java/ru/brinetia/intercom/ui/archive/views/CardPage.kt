/*
 * Shows one archived snapshot as a page in the archive viewer's pager, as either a zoomable image
 * or a video depending on the snapshot's type. Each card subscribes to snapshot-removal events
 * when it is built. It closes the owning screen when its own snapshot is removed while it is the
 * only page left.
 */
package ru.brinetia.intercom.ui.archive.views

import android.view.View
import com.evsaria.dev.android.libs.image_loader.ImageLoaderFile
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.views.cards.Card
import com.evsaria.dev.java.libs.eventBus.EventBus
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.archive.SnapshotEntity
import ru.brinetia.intercom.models.events.EventSnapshotRemove
import ru.brinetia.intercom.ui._root.views.ViewPinchImage
import java.io.File

class CardPage(
    val screen: ScreenArchiveView,
    val item: SnapshotEntity
) : Card(R.layout.screen_archive_view_card) {

    /**
     * ScreenArchiveView posts the removal event before it removes the card from the adapter, so a
     * size of 1 here means the removed card was the last page.
     */
    private val eventBus = EventBus.subscribe(EventSnapshotRemove::class) {
        if (item.id == it.id && adapter.size() == 1)
            Navigator.remove(screen)
    }

    override fun toString(): String {
        return item.id
    }

    override fun bindView(view: View) {
        val vImage: ViewPinchImage = view.findViewById(R.id.vImage)
        val vVideo: ViewVideo = view.findViewById(R.id.vVideo)

        // Stops video on every bound page of the screen before this page is filled, so playback on
        // another page does not carry on.
        screen.stop()

        if(item.type == SnapshotEntity.Types.IMAGE) {
            vVideo.visibility = View.GONE
            vImage.visibility = View.VISIBLE
            ImageLoaderFile(item.source ?: File("null")).into(vImage)
        }
        else {
            vVideo.visibility = View.VISIBLE
            vImage.visibility = View.GONE
            vVideo.init(item.source?.absolutePath)
        }
    }

}
