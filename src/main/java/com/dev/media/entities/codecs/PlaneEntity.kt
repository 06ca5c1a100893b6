/*
 * Holds one image plane's bytes and the step between neighbouring pixels.
 */
package com.dev.media.entities.codecs

class PlaneEntity(val bytes: ByteArray, rowStride: Int, val pixelStride: Int)
