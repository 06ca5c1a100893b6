package ru.brinetia.intercom.models.events

/**
 * Event carrying the key of the changed bell cell.
 */
class EventCallBellChanged// INIT
(// VAR cell key
        val cellKey: Long)
