package ru.brinetia.intercom.models.events

/**
 * Event raised when a device's snapshot image changes.
 */
class EventSnapshotChanged// INIT
(// VAR DEVICE ID
        val deviceId: Int)
