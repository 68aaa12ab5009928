/*
 * Receives the events addStateListener forwards: playback state, loading, errors and whether video
 * or audio tracks exist.
 */
package com.ralrilix.tv.player

import androidx.media3.common.PlaybackException

interface PlayerStateListener {
    fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
    fun onLoadingChanged(isLoading: Boolean)
    fun onPlayerError(error: PlaybackException)
    fun onTracksChanged(hasVideo: Boolean, hasAudio: Boolean)
}
