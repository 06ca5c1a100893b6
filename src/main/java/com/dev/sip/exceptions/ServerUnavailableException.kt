/*
 * Defines an Exception subclass offering both a no-argument and a message constructor.
 */
package com.dev.sip.exceptions

class ServerUnavailableException : Exception {
    constructor() : super()
    constructor(message: String) : super(message)
}
