package ru.brinetia.intercom.models.events

/**
 * Event raised when the device with this id is removed.
 */
class EventDeviceRemove// INIT
(// VAR DEVICE ID
        val id: Int)
