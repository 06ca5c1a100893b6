package ru.brinetia.intercom.models.events

/**
 * Event raised when a snapshot, or a whole archive day, with this id is removed.
 */
class EventSnapshotRemove(val id: String)
