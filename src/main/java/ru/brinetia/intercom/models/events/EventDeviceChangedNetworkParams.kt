package ru.brinetia.intercom.models.events

/**
 * Event with a device's new ports and IP address after its network settings change.
 */
class EventDeviceChangedNetworkParams// INIT
(// VAR DEVICE ID
        val deviceId: Int,
        // VAR data port
        val dataPort: Int,
        // VAR http port
        val httpPort: Int,
        // VAR rtsp port
        val rtspPort: Int,
        // VAR ip
        val ip: String)
