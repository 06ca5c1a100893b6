package ru.brinetia.intercom.models.events

/**
 * Event raised when the bell schedule with this id is added.
 */
class EventBellScheduleAdd(val id: Long)
