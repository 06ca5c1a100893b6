/*
 * Exception that carries only an integer code, with no message.
 */
package ru.brinetia.intercom.controllers.api.sdk.exception

class SdCardException(val code: Int) : Exception()
