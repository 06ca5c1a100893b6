/*
 * Event object reporting whether the internet connection is now up.
 */
package ru.brinetia.intercom.models.events

class EventInternetConnectionChanged// INIT
(// CONNECTED
        val connected: Boolean)
