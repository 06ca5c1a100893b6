/*
 * Renders one SD-card recording of a device as a card: its start time, its duration for videos, a
 * thumbnail and selected or unselected styling. bindView fills everything from mCardFile and then
 * calls updateImage and updateSelection. Both of those return early while getView() is null, so
 * setSelected on an unbound card only stores the flag, which is applied at the next bind. A tap
 * passes this card to onClick, leaving the owner to decide which card to select.
 */
package ru.brinetia.intercom.ui.sd_card

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evsaria.dev.android.libs.image_loader.ImageLoader
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.views.cards.Card
import java.text.SimpleDateFormat
import java.util.TimeZone
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.sdk.sd_card.ImageLoaderSdk
import ru.brinetia.intercom.controllers.api.sdk.sd_card.MSdCardFileInfo
import ru.brinetia.intercom.controllers.api.sdk.sd_card.SdCardRequestDayContent
import ru.brinetia.intercom.models.Device

class CardContent(val device: Device, val mCardFile: MSdCardFileInfo, val onClick: (CardContent) -> Unit) : Card(R.layout.screen_sd_card_content) {

    /**
     * Kept across binds so the selection survives the view being rebound.
     */
    private var isSelected = false

    override fun bindView(view: View) {
        super.bindView(view)

        val vImage: ImageView = view.findViewById(R.id.vImage)
        val vTitle: TextView = view.findViewById(R.id.vTitle)
        val vSubtitle: TextView = view.findViewById(R.id.vSubtitle)
        val vPlay: ImageView = view.findViewById(R.id.vPlay)

        // The title shows the start time. The subtitle below formats the duration in milliseconds
        // as UTC so no zone offset is added: 3599000 ms gives "59:59", while 3600000 ms gives
        // "01:00:00".
        vTitle.text = SimpleDateFormat("HH:mm:ss").format(mCardFile.timeStart)
        // Hours are shown only for recordings of an hour or longer
        vSubtitle.text = SimpleDateFormat((if (mCardFile.duration > 3599000L) "HH:" else "") + "mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(mCardFile.duration)
        // The grey background shows behind the image until, or unless, a bitmap is loaded.
        vImage.setBackgroundColor(ToolsResources.getColor(R.color.grey_500))

        // nRecType is tested as a bit flag. When the photo bit is set, the play icon and duration
        // are hidden. Otherwise any bitmap left from an earlier bind is cleared before the loader
        // runs.
        if (mCardFile.nRecType and SdCardRequestDayContent.REC_TYPE_PHOTO != 0) {
            vPlay.visibility = View.INVISIBLE
            vSubtitle.visibility = View.INVISIBLE
            vImage.setImageResource(R.drawable.img_empty_photo)
        } else {
            vPlay.visibility = View.VISIBLE
            vSubtitle.visibility = View.VISIBLE
            vImage.setImageBitmap(null)
        }

        updateImage()

        updateSelection()
    }

    fun updateImage() {
        val view = getView() ?: return
        val vImage: ImageView = view.findViewById(R.id.vImage)
        // Public so the owner can request the thumbnail again. The placeholder depends on
        // isSnapshot, not on the REC_TYPE_PHOTO flag, and 0 means no placeholder.
        ImageLoader.load(ImageLoaderSdk(device, mCardFile).fromCash().holder(if (mCardFile.isSnapshot) R.drawable.img_empty_photo else 0), vImage)
    }

    private fun updateSelection() {
        val view = getView() ?: return
        val vPlay: ImageView = view.findViewById(R.id.vPlay)
        val vSelectionLine1: View = view.findViewById(R.id.vSelectionLine_1)
        val vSelectionLine2: View = view.findViewById(R.id.vSelectionLine_2)
        val vSelectionLine3: View = view.findViewById(R.id.vSelectionLine_3)
        val vSelectionLine4: View = view.findViewById(R.id.vSelectionLine_4)
        val vTitle: TextView = view.findViewById(R.id.vTitle)
        val vSubtitle: TextView = view.findViewById(R.id.vSubtitle)

        // Selected cards use full opacity and red text; unselected ones use 60% alpha and white.
        vSubtitle.alpha = if (isSelected) 1f else 0.6f
        vPlay.background = ToolsResources.getDrawable(if (isSelected) R.drawable.shape_circle_red_style else R.drawable.shape_circle_white)
        vPlay.setImageResource(if (isSelected) R.drawable.ic_play_arrow_white_24dp else R.drawable.ic_play_arrow_grey_700_24dp)
        vTitle.setTextColor(ToolsResources.getColor(if (isSelected) R.color.style_red else R.color.white))
        vSubtitle.setTextColor(ToolsResources.getColor(if (isSelected) R.color.style_red else R.color.white))

        // INVISIBLE rather than GONE keeps the lines' space, so selecting a card doesn't shift its
        // layout.
        vSelectionLine1.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        vSelectionLine2.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        vSelectionLine3.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        vSelectionLine4.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE

        // The click listener is set again on each selection update and always passes this card,
        // not its index.
        view.setOnClickListener { onClick(this) }
    }

    fun setSelected(isSelected: Boolean) {
        // The flag is stored before updateSelection, so it is kept even when that call returns
        // early on an unbound view.
        this.isSelected = isSelected
        updateSelection()
    }

}
