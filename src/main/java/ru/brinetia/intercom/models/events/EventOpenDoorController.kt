package ru.brinetia.intercom.models.events

import ru.brinetia.intercom.models.Device

/**
 * Event pairing a door-open request with its device, id and result flag.
 */
class EventOpenDoorController// INIT
(// VAR OPEN DEVICE
        val device: Device, // VAR ID
        val id: Int,
        // ENABLED
        val status: Boolean)
