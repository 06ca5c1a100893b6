/*
 * Field-free event class whose type alone serves as the signal.
 */
package ru.brinetia.intercom.models.events

class EventInternetConnectionFastChanged
