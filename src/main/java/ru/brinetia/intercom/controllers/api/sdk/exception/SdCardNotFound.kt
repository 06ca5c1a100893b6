/*
 * Exception with no message, code or cause; its type alone signals the condition.
 */
package ru.brinetia.intercom.controllers.api.sdk.exception

class SdCardNotFound : Exception()
