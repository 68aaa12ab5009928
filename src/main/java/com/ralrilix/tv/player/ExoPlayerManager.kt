/*
 * Turns a StreamUrl into a prepared ExoPlayer and passes player events on to a
 * PlayerStateListener. createPlayer builds a player on a track selector the caller supplies.
 * prepareStream then picks an HLS or DASH source over the NetworkStack HTTP factory, with headers
 * taken from the stream's referer and, for DASH with ClearKey pairs, an in-memory ClearKey
 * license. The manager holds no state, so the one instance from getInstance can serve any number
 * of players, each released through releasePlayer.
 */
package com.ralrilix.tv.player

import android.content.Context
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.ralrilix.tv.model.StreamType
import com.ralrilix.tv.model.StreamUrl
import com.ralrilix.tv.util.NetworkStack
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Builds, prepares and releases the app's players. getInstance returns the one manager.
 */
class ExoPlayerManager private constructor() {

    /**
     * The caller keeps its own reference to the track selector that this player is built on.
     */
    fun createPlayer(context: Context, trackSelector: DefaultTrackSelector): ExoPlayer =
        ExoPlayer.Builder(context).setTrackSelector(trackSelector).build()

    /**
     * Media requests send the stream's referer as Referer, and its origin as Origin. A DASH stream
     * with ClearKey pairs gets a ClearKey DRM session that holds them.
     */
    fun prepareStream(player: ExoPlayer, streamUrl: StreamUrl, context: Context) {
        val headers = streamUrl.referer?.toHttpUrlOrNull()?.let {
            mapOf("Referer" to streamUrl.referer, "Origin" to "${it.scheme}://${it.host}")
        } ?: emptyMap()
        // The HLS and DASH sources fetch manifests and segments through this factory, so every
        // media request carries these headers and this user agent.
        val dataSourceFactory = NetworkStack.mediaHttpDataSourceFactory(Util.getUserAgent(context, "RalriLixTV"), headers)
        val mediaItem = MediaItem.fromUri(streamUrl.url)
        // HLS ignores clearKeys; only DASH sources get a ClearKey session.
        val mediaSource = when (streamUrl.streamType) {
            StreamType.HLS -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            StreamType.DASH -> DashMediaSource.Factory(dataSourceFactory).apply {
                if (streamUrl.clearKeys.isNotEmpty()) {
                    // One session manager is built per call, and the provider returns that same
                    // instance for every media item of this source.
                    val drm = clearKeyDrm(streamUrl.clearKeys)
                    setDrmSessionManagerProvider { drm }
                }
            }.createMediaSource(mediaItem)
        }
        player.setMediaSource(mediaSource)
        // prepare loads asynchronously; the outcome reaches callers through Player.Listener
        // callbacks such as those in addStateListener.
        player.prepare()
    }

    fun releasePlayer(player: ExoPlayer) {
        // A released player cannot be prepared again, so a new one must come from createPlayer.
        player.release()
    }

    /**
     * The keys go to the DRM as a ClearKey license: a JSON Web Key set with base64url ids and keys.
     */
    private fun clearKeyDrm(clearKeys: Map<String, String>): DefaultDrmSessionManager {
        // Each hex key-id and key pair becomes one JWK of type oct, and the commas join them into
        // the keys array.
        val keys = clearKeys.entries.joinToString(",") { (kid, key) ->
            """{"kty":"oct","kid":"${hexToBase64Url(kid)}","k":"${hexToBase64Url(key)}"}"""
        }
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .build(LocalMediaDrmCallback("""{"keys":[$keys],"type":"temporary"}""".toByteArray()))
    }

    /**
     * Every two hex characters become one byte. For example, "0a1b" gives 0x0A 0x1B, which encodes
     * as "Chs" in URL-safe base64 without padding or line breaks. A non-hex character makes toInt
     * throw NumberFormatException.
     */
    private fun hexToBase64Url(hex: String): String = Base64.encodeToString(
        hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    )

    companion object {
        // Created eagerly when the companion object is first loaded.
        private val instance = ExoPlayerManager()

        fun getInstance(): ExoPlayerManager = instance
    }
}

fun ExoPlayer.addStateListener(listener: PlayerStateListener) {
    addListener(object : Player.Listener {
        // playWhenReady is read from the player when the callback fires; a change to playWhenReady
        // alone does not trigger this callback.
        override fun onPlaybackStateChanged(playbackState: Int) {
            listener.onPlayerStateChanged(playWhenReady, playbackState)
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            listener.onLoadingChanged(isLoading)
        }

        override fun onPlayerError(error: PlaybackException) {
            listener.onPlayerError(error)
        }

        // The flags cover every track group, selected or not. A group counts only if it holds at
        // least one track, because an empty group never enters the inner loop.
        override fun onTracksChanged(tracks: Tracks) {
            var hasVideo = false
            var hasAudio = false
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
