/*
 * Empty event class carrying no data beyond its own type.
 */
package ru.brinetia.intercom.models.events

class EventOnP2PChange
