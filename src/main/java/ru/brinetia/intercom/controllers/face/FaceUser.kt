/*
 * Holds one face user record with a mutable id, name and faceCount.
 */
package ru.brinetia.intercom.controllers.face

class FaceUser(var id: Int, var name: String, var faceCount: Int)
