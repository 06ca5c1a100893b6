/*
 * Carries a confidant's id together with the name it now has.
 */
package ru.brinetia.intercom.ui.settings_door_station.face._events

class EventConfidantRenamed(
        val confidantId: Int,
        val newName: String
)
