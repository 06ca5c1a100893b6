/*
 * Reads a media file's duration once, in the constructor, with MediaMetadataRetriever, and
 * releases the retriever even when reading throws.
 */
package com.evsaria.dev.android.utils

import android.media.MediaMetadataRetriever

/**
 * The metadata of a media file.
 */
class UtilsMetadata(patch: String) {

    val durationMs: Long

    init {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(patch)
            // A missing duration gives 0, while a non-numeric one throws NumberFormatException
            // from toLong.
            durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
        } finally {
            retriever.release()
        }
    }

}
