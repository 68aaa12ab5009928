package com.ralrilix.tv.model

/**
 * Parcelled by name and restored with valueOf, so a renamed constant makes old names throw.
 */
enum class StreamType {
    HLS,    // .m3u8
    DASH    // .mpd
}
