package ru.brinetia.intercom.models.events

/**
 * Event with a device's new CamDrive value and enabled flag.
 */
class EventDeviceChangedCamdrive// INIT
(// VAR DEVICE ID
        val deviceId: Int,
        // VAR CAMDRIVE VALUE
        val camDriveValue: Int,
        // VAR CAMDRIVE ENABLED
        val camDriveEnabled: Boolean)
