/*
 * Defines an Exception subclass that can be created with or without a message.
 */
package com.dev.sip.exceptions

class TimeoutResponseServerException : Exception {
    constructor() : super()
    constructor(message: String) : super(message)
}
