/*
 * Plain Exception subclass; its only data is the optional message text.
 */
package ru.brinetia.intercom.models.exceptions

class ResponseServerException : Exception {
    // CONSTRUCT
    constructor()

    constructor(message: String) : super(message) {}
}
