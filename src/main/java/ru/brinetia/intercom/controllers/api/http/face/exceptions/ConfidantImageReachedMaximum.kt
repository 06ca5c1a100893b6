/*
 * Exception with no message or fields; callers tell it apart by type.
 */
package ru.brinetia.intercom.controllers.api.http.face.exceptions

class ConfidantImageReachedMaximum : Exception()
