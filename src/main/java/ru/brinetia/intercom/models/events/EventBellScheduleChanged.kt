package ru.brinetia.intercom.models.events

// CLASS ИЗМЕНЕНИЕ ДАННЫХ
class EventBellScheduleChanged
