/*
 * Exception type adding nothing beyond an optional message string.
 */
package ru.brinetia.intercom.models.exceptions

class TimeOutConnectionServerException : Exception {
    // CONSTRUCT
    constructor()

    constructor(message: String) : super(message) {}
}
