/*
 * Exception subclass adding no state; the no-argument constructor leaves message null.
 */
package ru.brinetia.intercom.models.exceptions

class IncorrectResponseServerException : Exception {
    // CONSTRUCT
    constructor()

    constructor(message: String) : super(message) {}
}
