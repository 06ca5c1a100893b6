/*
 * Carries only the id of the confidant that was removed.
 */
package ru.brinetia.intercom.ui.settings_door_station.face._events

class EventConfidantRemoved(
        val confidantId: Int
)
