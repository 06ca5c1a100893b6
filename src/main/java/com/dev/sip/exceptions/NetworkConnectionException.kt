/*
 * Declares an Exception subclass with an empty constructor and a message-taking constructor.
 */
package com.dev.sip.exceptions

class NetworkConnectionException : Exception {
    constructor() : super()
    constructor(message: String) : super(message)
}
