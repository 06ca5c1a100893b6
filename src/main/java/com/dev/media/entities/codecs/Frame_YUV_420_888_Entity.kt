/*
 * Holds one video frame's rotation and its three Y, U and V planes.
 */
package com.dev.media.entities.codecs

class Frame_YUV_420_888_Entity {
    var rotationDegrees = 0
    lateinit var yPlane: PlaneEntity
    lateinit var uPlane: PlaneEntity
    lateinit var vPlane: PlaneEntity

}
