/*
 * A list card that shows one confidant's name and a photo preview, and forwards clicks to the
 * owning ScreenFaceConfidants. The preview is fetched once at construction and later replaced
 * through setImage when the screen receives photo events.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.faces_base

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evsaria.dev.android.tools.ToolsBitmap
import com.evsaria.dev.android.views.cards.Card
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.http.face.RFaceImageGet
import ru.brinetia.intercom.controllers.face.FaceUser
import ru.brinetia.intercom.controllers.face.FaceUserImage

class CardConfidant(
        val screen: ScreenFaceConfidants,
        var confidant: FaceUser
) : Card(R.layout.screen_face_card_user) {

    /**
     * Decoded preview. It stays null until loaded or when there is no photo, and bindView then
     * shows the placeholder drawable.
     */
    var image: Bitmap? = null

    init {
        // Load the latest photo of the confidant as a preview
        if (confidant.faceCount > 0)
            // Requests the newest photo by index faceCount - 1, so 3 photos request index 2. With
            // no photos, no request is sent. The image is decoded on a worker thread, and only
            // update() is posted back to main.
            RFaceImageGet(screen.device, confidant.id, confidant.faceCount - 1)
                    .onResponse {
                        ToolsThreads.thread {
                            image = ToolsBitmap.decode(it.image.data)
                            ToolsThreads.main {
                                update()
                            }
                        }
                    }
                    .send()
    }

    override fun bindView(v: View) {
        super.bindView(v)

        val vImage: ImageView = v.findViewById(R.id.vImage)
        val vText: TextView = v.findViewById(R.id.vText)

        if (image == null)
            vImage.setImageResource(R.drawable.img_face_preview)
        else
            vImage.setImageBitmap(image)

        vText.text = confidant.name

        // The lambda reads confidant when the card is clicked, so a FaceUser swapped in by the
        // screen's event handlers is the one passed.
        v.setOnClickListener { screen.onClick(confidant) }
    }

    fun setImage(image: FaceUserImage?) {
        this.image = if(image == null) null else ToolsBitmap.decode(image.data)
        update()
    }

}
