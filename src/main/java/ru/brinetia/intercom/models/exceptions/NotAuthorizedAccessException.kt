/*
 * Exception with no extra fields, built with or without a message.
 */
package ru.brinetia.intercom.models.exceptions

class NotAuthorizedAccessException : Exception {
    // CONSTRUCT
    constructor() {}

    constructor(s: String) : super(s) {}
}
