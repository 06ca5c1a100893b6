/*
 * Carries a confidant's id, new photo count, removed position and optionally the removed image.
 */
package ru.brinetia.intercom.ui.settings_door_station.face._events

import ru.brinetia.intercom.controllers.face.FaceUserImage

class EventConfidantPhotosRemoved(
        val confidantId: Int,
        val newPhotosCount: Int,
        val removedIndex: Int,
        val image: FaceUserImage? = null
)
