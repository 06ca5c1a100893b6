package ru.brinetia.intercom.models.events

/*
 * EVENTS ИЗМЕНЕНИЯ УСТРОЙСТВА
 */

class EventDeviceChanged// INIT
(// DEVICE ID
        id: Int)
