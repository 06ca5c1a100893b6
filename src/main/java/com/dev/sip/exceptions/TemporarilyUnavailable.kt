/*
 * Declares an Exception subclass that has only a no-argument constructor and no message.
 */
package com.dev.sip.exceptions

class TemporarilyUnavailable : Exception()
