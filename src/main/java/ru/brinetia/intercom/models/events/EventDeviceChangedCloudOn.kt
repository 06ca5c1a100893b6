package ru.brinetia.intercom.models.events

/**
 * Event raised when a device's cloud setting is switched.
 */
class EventDeviceChangedCloudOn// INIT
(// VAR DEVICE ID
        val deviceId: Int,
        // VAR enable cloud
        val isCloudOn: Boolean)
