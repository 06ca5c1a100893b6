package ru.brinetia.intercom.models.events

/**
 * Event for a device's SD card flag; isSdCard can be changed after the event is created.
 */
class EventDeviceChangedSdCard// INIT
(// VAR DEVICE ID
        val deviceId: Int, // VAR isSdCard
        var isSdCard: Boolean)
