package ru.brinetia.intercom.models.events

/**
 * Event raised when a device with this id is added.
 */
class EventDeviceAdd// INIT
(// VAR DEVICE ID
        val id: Long)
