/*
 * Event delivering a new ControllerSip.Status value to interested listeners.
 */
package ru.brinetia.intercom.models.events

import ru.brinetia.intercom.controllers.sip.ControllerSip

class EventSipStatusChanged// INIT
(// STATUS
        val status: ControllerSip.Status)
