package ru.brinetia.intercom.models.events

import ru.brinetia.intercom.models.Device

/**
 * Event with a device's new connection status.
 */
class EventDeviceChangedConnectionStatus// INIT
(// VAR DEVICE ID
        val deviceId: Int,
        // STATUS
        val status: Device.Status)
