package ru.brinetia.intercom.models.events

/**
 * Event raised when the bell schedule with this id is removed.
 */
class EventBellScheduleRemove(val id: Long)
