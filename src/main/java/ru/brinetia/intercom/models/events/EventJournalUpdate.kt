/*
 * Marker event with no fields; subscribers react to its type only.
 */
package ru.brinetia.intercom.models.events

class EventJournalUpdate
