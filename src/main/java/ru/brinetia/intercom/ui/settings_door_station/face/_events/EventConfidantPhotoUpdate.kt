/*
 * An empty marker that LogicButtons posts on the event bus.
 */
package ru.brinetia.intercom.ui.settings_door_station.face._events

class EventConfidantPhotoUpdate()
