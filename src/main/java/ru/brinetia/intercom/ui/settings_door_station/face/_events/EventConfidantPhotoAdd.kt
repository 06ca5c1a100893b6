/*
 * Carries a confidant's id, new photo count and the added image.
 */
package ru.brinetia.intercom.ui.settings_door_station.face._events

import ru.brinetia.intercom.controllers.face.FaceUserImage

class EventConfidantPhotoAdd(
        val confidantId: Int,
        val newPhotosCount: Int,
        val image: FaceUserImage
)
