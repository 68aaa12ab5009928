/*
 * Plays a video stream full screen from a URL, title and referer passed in the launching intent.
 * onCreate reads the intent, binds the views, builds the player through ExoPlayerManager and loads
 * the stream. URLs containing ".m3u8" or ".mpd" play directly as HLS or DASH; any other URL is
 * first resolved by StreamRepository in a coroutine. The activity registers itself as the player's
 * state listener, so loading, state, error and track callbacks drive the progress bar, the error
 * panel and the controls overlay. hasError and isControlsVisible are shared by those callbacks,
 * the key handler and the delayed hide job.
 */
package com.ralrilix.tv

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ralrilix.tv.model.StreamType
import com.ralrilix.tv.model.StreamUrl
import com.ralrilix.tv.player.ExoPlayerManager
import com.ralrilix.tv.player.PlayerStateListener
import com.ralrilix.tv.player.addStateListener
import com.ralrilix.tv.repository.StreamRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PlayerActivity para reproducir streams de video
 * Soporta streams directos (HLS/DASH) o paginas web (se intenta obtener el stream real)
 */
class PlayerActivity : FragmentActivity(), PlayerStateListener {

    companion object {
        private const val TAG = "PlayerActivity"
        private const val UI_HIDE_DELAY_MS = 5000L
        
        /**
         * Modes are numbered 0, 1, 2 with no gaps because cycleAspectRatio computes the next mode
         * modulo 3.
         */
        private const val ASPECT_RATIO_FIT = 0
        private const val ASPECT_RATIO_FILL = 1
        private const val ASPECT_RATIO_ZOOM = 2
        
        // Intent keys
        const val EXTRA_STREAM_URL = "stream_url"
        const val EXTRA_STREAM_TITLE = "stream_title"
        const val EXTRA_REFERER = "referer"
        const val EXTRA_CHANNEL_ID = "channel_id"
        
        /**
         * Crea un Intent para abrir el PlayerActivity
         */
        fun createIntent(
            context: Context,
            streamUrl: String,
            title: String? = null,
            referer: String? = null,
            channelId: String? = null
        ): Intent {
            // Null title, referer or channel id are still written as extras, and getStringExtra
            // hands them back as null, so parseIntent ends with null fields and the title stays
            // hidden.
            return Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_STREAM_URL, streamUrl)
                putExtra(EXTRA_STREAM_TITLE, title)
                putExtra(EXTRA_REFERER, referer)
                putExtra(EXTRA_CHANNEL_ID, channelId)
            }
        }
    }

    // Views
    private lateinit var playerView: PlayerView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorContainer: View
    private lateinit var errorMessage: TextView
    private lateinit var controlsOverlay: View
    private lateinit var titleTextView: TextView
    private lateinit var infoTextView: TextView
    private lateinit var aspectRatioButton: ImageView
    
    // Player
    private var player: ExoPlayer? = null
    private lateinit var trackSelector: DefaultTrackSelector
    /**
     * The player is both created and released through this shared manager instance, never built or
     * released directly here.
     */
    private val playerManager = ExoPlayerManager.getInstance()
    
    // State
    private var currentAspectRatioMode = ASPECT_RATIO_FIT
    /**
     * Tracks whether the overlay was last shown by showControls, so showControls and hideControls
     * only touch the views when the state actually changes.
     */
    private var isControlsVisible = false
    /**
     * At most one hide is pending: scheduleUiHide cancels the previous job before launching a new
     * one.
     */
    private var uiHideJob: Job? = null
    private var extractJob: Job? = null
    private var streamUrl: String? = null
    private var streamTitle: String? = null
    private var referer: String? = null
    /**
     * Set by showError and cleared by hideError and loadStream. While it is true, the delayed hide
     * leaves the controls visible and BACK is passed on to the default handling instead of hiding
     * the overlay.
     */
    private var hasError = false
    
    // Services
    private val streamRepository = StreamRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        
        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // The calls that follow run in a fixed order: parseIntent must come before initViews,
        // which reads streamTitle; initViews before initializePlayer, which attaches the player to
        // playerView; and loadStream last, because playResolvedStream dereferences player with !!.
        hideSystemUI()
        
        // Get intent data
        parseIntent(intent)
        
        // Initialize views
        initViews()
        
        // Initialize player
        initializePlayer()
        
        // Load stream
        loadStream()
    }

    private fun initViews() {
        playerView = findViewById(R.id.player_view)
        progressBar = findViewById(R.id.progress_bar)
        errorContainer = findViewById(R.id.error_container)
        errorMessage = findViewById(R.id.error_message)
        controlsOverlay = findViewById(R.id.controls_overlay)
        titleTextView = findViewById(R.id.title_text)
        infoTextView = findViewById(R.id.info_text)
        aspectRatioButton = findViewById(R.id.aspect_ratio_button)
        
        // Setup click listeners
        aspectRatioButton.setOnClickListener { cycleAspectRatio() }
        // Retry and close live inside the error panel and overlay, which showError makes visible.
        findViewById<View>(R.id.retry_button).setOnClickListener { retryPlayback() }
        findViewById<View>(R.id.close_button).setOnClickListener { finish() }
        
        // Setup player view
        playerView.apply {
            // The built-in controller hides after the same 5000 ms as the custom overlay, so both
            // disappear together.
            controllerShowTimeoutMs = UI_HIDE_DELAY_MS.toInt()
            controllerHideOnTouch = true
            useController = true
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
            keepScreenOn = true
        }
        
        // Show title if available
        streamTitle?.let {
            titleTextView.text = it
            titleTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Missing extras come back as null. Called from both onCreate and onNewIntent, each call
     * overwrites the values from the previous intent.
     */
    private fun parseIntent(intent: Intent) {
        streamUrl = intent.getStringExtra(EXTRA_STREAM_URL)
        streamTitle = intent.getStringExtra(EXTRA_STREAM_TITLE)
        referer = intent.getStringExtra(EXTRA_REFERER)
        
        Log.d(TAG, "Stream URL: $streamUrl")
        Log.d(TAG, "Stream Title: $streamTitle")
        Log.d(TAG, "Referer: $referer")
    }

    private fun initializePlayer() {
        Log.d(TAG, "Initializing ExoPlayer")
        
        // A new track selector is built for each player and handed to the manager along with the
        // context.
        trackSelector = DefaultTrackSelector(this)
        player = playerManager.createPlayer(this, trackSelector)
        
        // Add state listener
        player?.addStateListener(this)
        
        // Attach to player view
        playerView.player = player
        
        Log.d(TAG, "ExoPlayer initialized")
    }

    private fun loadStream() {
        // An extraction still under way for an earlier intent or attempt must not replace this one.
        extractJob?.cancel()
        val url = streamUrl
        // A null, empty or whitespace-only URL shows the error panel and returns without touching
        // the player.
        if (url.isNullOrBlank()) {
            showError("URL de stream no valida")
            return
        }
        
        // showLoading hides the error panel and the overlay before the new attempt starts, and
        // hasError is cleared so the hide timer works again.
        showLoading()
        hasError = false
        
        // Check if it's a direct stream or needs extraction
        when {
            url.contains(".m3u8", ignoreCase = true) -> {
                // Direct HLS stream
                val resolvedStream = StreamUrl(
                    url = url,
                    referer = referer,
                    streamType = StreamType.HLS
                )
                playResolvedStream(resolvedStream)
            }
            
            // Any URL that matches neither extension falls to the else branch and is treated as a
            // web page to extract from.
            url.contains(".mpd", ignoreCase = true) -> {
                // Direct DASH stream
                val resolvedStream = StreamUrl(
                    url = url,
                    referer = referer,
                    streamType = StreamType.DASH
                )
                playResolvedStream(resolvedStream)
            }
            
            else -> {
                // Need to extract the stream URL
                extractAndPlayUrl(url)
            }
        }
    }

    /**
     * Requires the player created in initializePlayer; the activity is passed along as the third
     * argument to prepareStream.
     */
    private fun playResolvedStream(streamUrl: StreamUrl) {
        Log.d(TAG, "Playing ${streamUrl.streamType} URL: ${streamUrl.url}")
        playerManager.prepareStream(player!!, streamUrl, this)
    }

    private fun extractAndPlayUrl(pageUrl: String) {
        Log.d(TAG, "Extracting stream from page: $pageUrl")
        
        // The job runs in lifecycleScope, so it is cancelled when the activity is destroyed, and
        // it is stored so that a later loadStream can cancel it.
        extractJob = lifecycleScope.launch {
            val result = streamRepository.extractStreamUrl(pageUrl)
            
            // On success the resolved StreamUrl, with its own type and referer, goes through the
            // same playResolvedStream path as direct URLs. On failure the exception message is
            // shown; if the message is null, the text "null" appears in it.
            result.fold(
                onSuccess = { resolvedStream ->
                    Log.d(TAG, "Successfully resolved stream: ${resolvedStream.url}")
                    withContext(Dispatchers.Main) {
                        playResolvedStream(resolvedStream)
                    }
                },
                onFailure = { error ->
                    Log.e(TAG, "Failed to resolve stream", error)
                    withContext(Dispatchers.Main) {
                        showError("No se pudo obtener el stream: ${error.message}")
                    }
                }
            )
        }
    }

    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
        errorContainer.visibility = View.GONE
        controlsOverlay.visibility = View.GONE
        isControlsVisible = false
    }

    /**
     * The overlay is made visible here so that the retry and close buttons can be reached, and
     * hasError keeps scheduleUiHide from hiding it again.
     */
    private fun showError(message: String) {
        hasError = true
        progressBar.visibility = View.GONE
        errorContainer.visibility = View.VISIBLE
        errorMessage.text = message
        controlsOverlay.visibility = View.VISIBLE
        
        Log.e(TAG, "Player error: $message")
    }

    private fun hideError() {
        errorContainer.visibility = View.GONE
        hasError = false
    }

    /**
     * hideError only clears the panel; loadStream then resets the loading views and restarts
     * detection or extraction from the stored URL.
     */
    private fun retryPlayback() {
        hideError()
        loadStream()
    }

    private fun cycleAspectRatio() {
        // Cycles FIT(0) to FILL(1) to ZOOM(2) and back to FIT(0); the first press after launch
        // selects FILL.
        currentAspectRatioMode = (currentAspectRatioMode + 1) % 3
        
        when (currentAspectRatioMode) {
            ASPECT_RATIO_FIT -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                showToast("Ajustar a pantalla")
            }
            ASPECT_RATIO_FILL -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                showToast("Llenar pantalla")
            }
            ASPECT_RATIO_ZOOM -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                showToast("Zoom")
            }
        }
        
        // Restarts the 5-second hide timer so the overlay stays up briefly after a resize change.
        scheduleUiHide()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // ==================== PlayerStateListener Implementation ====================

    override fun onLoadingChanged(isLoading: Boolean) {
        Log.d(TAG, "Loading changed: $isLoading")
        // The spinner follows the player's loading flag, alongside the BUFFERING and READY
        // handling below.
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // The state name is used only for the log line.
        val stateString = when (playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN"
        }
        
        Log.d(TAG, "Player state: $stateString, playWhenReady: $playWhenReady")
        
        // IDLE has no branch and leaves the UI as it is; ENDED only shows a toast.
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                progressBar.visibility = View.VISIBLE
            }
            // Reaching READY clears any error shown earlier. The position and duration text is set
            // once from the values at that moment and is not refreshed afterwards.
            Player.STATE_READY -> {
                progressBar.visibility = View.GONE
                hideError()
                showControls()
                updateInfo()
            }
            Player.STATE_ENDED -> {
                showToast("Reproduccion finalizada")
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e(TAG, "Player error", error)
        
        // Flatten cause chain for robust pattern matching
        val causeChain = buildString {
            // Joins the message of the error and of each cause with " | ", so a chain of three
            // exceptions gives "a | b | c". A null message adds an empty segment, which still
            // keeps its separator.
            var current: Throwable? = error
            while (current != null) {
                if (isNotEmpty()) append(" | ")
                append(current.message ?: "")
                current = current.cause
            }
        }
        
        // Map error code to user-friendly message
        val errorMessage = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> {
                "Error de conexion a internet"
            }
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
                "Error HTTP: ${error.message}"
            }
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> {
                "Sin permisos para acceder al stream"
            }
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> {
                "Stream en vivo no disponible"
            }
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> {
                "Error al procesar el stream"
            }
            PlaybackException.ERROR_CODE_DRM_UNSPECIFIED,
            PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR,
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> {
                "Este stream usa un cifrado DRM que tu Chromecast no soporta. Proba otra opcion."
            }
            else -> "Error de reproduccion: ${error.message}"
        }
        
        // Check for DRM-related issues in the error message
        if (causeChain.contains("ERROR_DRM_CANNOT_HANDLE", ignoreCase = true) ||
            causeChain.contains("selected encryption mode is not supported", ignoreCase = true) ||
            causeChain.contains("MissingSchemeDataException", ignoreCase = true)) {
            // The cause-chain text test overrides the code mapping, so a DRM failure reported
            // under an error code outside the DRM group still shows the DRM message.
            showError("Este stream usa un cifrado DRM que tu Chromecast no soporta. Proba otra opcion.")
        } else {
            showError(errorMessage)
        }
    }

    override fun onTracksChanged(hasVideo: Boolean, hasAudio: Boolean) {
        Log.d(TAG, "Tracks changed - Video: $hasVideo, Audio: $hasAudio")
        
        // The error is shown only when the new tracks contain neither video nor audio; a stream
        // with only one of them plays normally.
        if (!hasVideo && !hasAudio) {
            showError("No se encontraron pistas de video/audio")
        }
    }

    // ==================== UI Visibility ====================

    private fun showControls() {
        // Every call restarts the hide timer, even when the overlay is already visible, so each
        // key press that reaches here keeps the controls up for another 5 seconds.
        if (!isControlsVisible) {
            isControlsVisible = true
            controlsOverlay.visibility = View.VISIBLE
            playerView.showController()
        }
        scheduleUiHide()
    }

    private fun hideControls() {
        if (isControlsVisible) {
            isControlsVisible = false
            controlsOverlay.visibility = View.GONE
            playerView.hideController()
        }
    }

    /**
     * After 5000 ms the controls are hidden, but only if no error is showing at that moment.
     */
    private fun scheduleUiHide() {
        uiHideJob?.cancel()
        uiHideJob = lifecycleScope.launch {
            delay(UI_HIDE_DELAY_MS)
            if (!hasError) {
                hideControls()
            }
        }
    }

    private fun updateInfo() {
        player?.let { p ->
            val duration = p.duration
            val position = p.currentPosition
            
            val durationStr = formatTime(duration)
            val positionStr = formatTime(position)
            
            infoTextView.text = "$positionStr / $durationStr"
        }
    }

    private fun formatTime(ms: Long): String {
        // C.TIME_UNSET (for example, the duration of a live stream) and negative values show as
        // "--:--". Otherwise 3,725,000 ms gives 3725 s, 62 min and 1 h, which formats as
        // "01:02:05", while 65,000 ms formats as "01:05".
        if (ms == C.TIME_UNSET || ms < 0) return "--:--"
        
        val seconds = ms / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        
        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes % 60, seconds % 60)
        } else {
            String.format("%02d:%02d", minutes, seconds % 60)
        }
    }

    private fun hideSystemUI() {
        // Immersive sticky mode hides the status and navigation bars. It is applied again in
        // onResume, after returning to the activity.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }

    // ==================== Key Handling ====================

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Handled keys return true to consume the event. BACK falls through to super when it does
        // not hide the overlay, and so do unlisted keys.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                togglePlayPause()
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                seekBackward()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekForward()
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                showControls()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                showControls()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                togglePlayPause()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                player?.play()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                player?.pause()
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                // The first BACK with the controls visible only hides them. A later BACK, or any
                // BACK while an error is shown, reaches super, which leaves the activity.
                if (isControlsVisible && !hasError) {
                    hideControls()
                    return true
                }
            }
            KeyEvent.KEYCODE_A -> {
                cycleAspectRatio()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_STOP -> {
                player?.stop()
                // Playback is stopped before finishing so that it ends at once, rather than
                // waiting for onStop and onDestroy.
                finish()
                return true
            }
            KeyEvent.KEYCODE_CAPTIONS -> {
                toggleSubtitles()
                return true
            }
            KeyEvent.KEYCODE_INFO -> {
                showControls()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * isPlaying is false while buffering or paused, so in either case the key calls play.
     */
    private fun togglePlayPause() {
        player?.let {
            if (it.isPlaying) {
                it.pause()
                showToast("Pausado")
            } else {
                it.play()
                showToast("Reproduciendo")
            }
        }
        showControls()
    }

    private fun seekForward() {
        player?.let {
            // The seek only happens when the duration is known and the target is before the end.
            // At 50 s of a 55 s stream the target of 60 s is skipped, and a stream with unset
            // duration never seeks forward.
            val newPosition = it.currentPosition + 10000 // 10 seconds
            val duration = it.duration
            if (duration != C.TIME_UNSET && newPosition < duration) {
                it.seekTo(newPosition)
                showToast("+10 segundos")
            }
        }
        showControls()
    }

    private fun seekBackward() {
        player?.let {
            // A target before zero is clamped: at 4 s the player seeks to 0 and no toast is shown.
            val newPosition = it.currentPosition - 10000 // 10 seconds
            if (newPosition >= 0) {
                it.seekTo(newPosition)
                showToast("-10 segundos")
            } else {
                it.seekTo(0)
            }
        }
        showControls()
    }

    private fun toggleSubtitles() {
        showToast("Subtitulos no disponibles")
    }

    // ==================== Lifecycle ====================

    override fun onStart() {
        super.onStart()
        // From API 24 (N) on, playback is tied to onStart and onStop; below that, to onResume and
        // onPause. Each pair of callbacks checks the same version condition, so only one pair acts
        // on a given device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            player?.playWhenReady = true
        }
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            player?.playWhenReady = true
        }
        hideSystemUI()
    }

    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            player?.playWhenReady = false
        }
    }

    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            player?.playWhenReady = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Destroying PlayerActivity")
        
        // Cancels a pending hide so it does not run against views of a destroyed activity.
        uiHideJob?.cancel()
        
        // After release the field is nulled, so later player?. calls do nothing and player!! must
        // not be reached again.
        player?.let {
            playerManager.releasePlayer(it)
            player = null
        }
        
        Log.d(TAG, "PlayerActivity destroyed")
    }

    /**
     * New extras replace the old ones; the title view is updated or hidden, and loadStream cancels
     * any extraction still running for the previous URL.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            parseIntent(it)
            titleTextView.text = streamTitle
            titleTextView.visibility = if (streamTitle == null) View.GONE else View.VISIBLE
            loadStream()
        }
    }
}
