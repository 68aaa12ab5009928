package com.ralrilix.tv.player

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/**
 * Forwards Player.Listener callbacks to the given PlayerStateListener. Nothing is returned to
 * remove it later, so it stays registered as long as the player is alive.
 */
fun ExoPlayer.addStateListener(listener: PlayerStateListener) {
    addListener(object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // playWhenReady is read from the player when the state changes. A change to
            // playWhenReady alone does not reach the listener.
            listener.onPlayerStateChanged(playWhenReady, playbackState)
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            listener.onLoadingChanged(isLoading)
        }

        override fun onPlayerError(error: PlaybackException) {
            listener.onPlayerError(error)
        }

        override fun onTracksChanged(tracks: Tracks) {
            var hasVideo = false
            var hasAudio = false
            // A type counts as present when a group of that type holds at least one track. Empty
            // groups never run the inner loop.
            tracks.groups.forEach { group ->
                for (i in 0 until group.length) {
                    if (group.type == C.TRACK_TYPE_VIDEO) hasVideo = true
                    if (group.type == C.TRACK_TYPE_AUDIO) hasAudio = true
                }
            }
            listener.onTracksChanged(hasVideo, hasAudio)
        }
    })
}
