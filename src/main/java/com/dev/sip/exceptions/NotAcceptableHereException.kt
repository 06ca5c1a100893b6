/*
 * Declares an Exception subclass that can carry an optional message string.
 */
package com.dev.sip.exceptions

class NotAcceptableHereException : Exception {
    constructor() : super()
    constructor(message: String) : super(message)
}
