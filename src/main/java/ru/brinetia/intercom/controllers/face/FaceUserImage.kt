package ru.brinetia.intercom.controllers.face

/**
 * One stored face photo of a face user: its index on the device (renumbered when an earlier photo
 * is removed), the user's id and the picture bytes.
 */
class FaceUserImage(var id: Int, val userId: Int, val data: ByteArray)
