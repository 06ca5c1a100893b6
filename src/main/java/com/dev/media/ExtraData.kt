/*
 * Bundles raw bytes with a payload number, a marker flag and a send-after-receive option.
 */
package com.dev.media

data class ExtraData(
    val data: ByteArray,
    val payloadNumber: Int,
    val marker: Boolean,
    val sendOnlyAfterReceive: Boolean = false
)
