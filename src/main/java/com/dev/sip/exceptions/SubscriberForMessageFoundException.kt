/*
 * Declares an Exception subclass created either bare or with a message.
 */
package com.dev.sip.exceptions

class SubscriberForMessageFoundException : Exception {
    constructor() : super()
    constructor(message: String) : super(message)
}
