package com.dev.support.media.audio

/**
 * Voice failure with its code: LOGIN (1), BUSY (2) or CODEC (3, also any other code).
 */
class VoiceException(val code: Int) : Exception(if (code == LOGIN) "[ LOGIN ]" else if (code == BUSY) "[ BUSY ]" else "[ CODEC ]") {

    /**
     * code keeps the value passed in, even when the message falls back to CODEC.
     */
    companion object {
        const val LOGIN = 1
        const val BUSY = 2
        const val CODEC = 3
    }
}
