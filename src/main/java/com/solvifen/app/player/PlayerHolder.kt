package com.solvifen.app.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.solvifen.app.data.Channel
import com.solvifen.app.data.Prefs
import com.solvifen.app.data.StatsReporter
import com.solvifen.app.data.ToffeeLinks
import com.solvifen.app.data.appVersionName
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Holds a single ExoPlayer instance shared across screens.
 *
 * Failover: when a link errors or stalls it advances to the channel's next
 * link. If every link fails it emits [onError] once. A 15-second stall
 * watchdog catches hangs while buffering.
 */
object PlayerHolder {

    internal var player: ExoPlayer? = null
        private set

    /** Which link of [currentChannel] is loading/playing (0-based). */
    var activeLinkIndex: Int = 0
        private set

    /** Fired whenever a link starts loading. */
    var onLinkChanged: ((Int) -> Unit)? = null

    /** Fired once when every link of the channel has failed. */
    var onError: ((String) -> Unit)? = null

    /** Fired when the first frame renders or the tracks change. */
    var onFormatChanged: (() -> Unit)? = null

    /** The channel currently playing. */
    var currentChannel: Channel? = null
        private set

    private var linkUrls: List<String> = emptyList()
    private var failoverOrder: List<Int> = emptyList()  // link indices sorted fastest-first
    private var orderPos = 0
    private var linksExhausted = false
    private var toffeeRefetchUsed = false  // one auto re-fetch per channel
    private var progressiveRetryIndex = -1  // link already re-opened progressively (see tryProgressiveRetry)
    // Load start time, used to measure the time to the first frame.
    @Volatile private var loadStartUptimeMs = 0L
    @Volatile internal var firstFrameRendered = false

    private var trackSelector: DefaultTrackSelector? = null
    // -1 = nothing applied yet.
    private var appliedQualityMode = -1

    private var appContext: Context? = null
    private var httpDataSourceFactory: DefaultHttpDataSource.Factory? = null

    private const val STALL_TIMEOUT_MS = 15_000L

    // Silent-stream guard: ~12 s after a link starts playing, a selected audio
    // track whose level stays near zero is reported and the next link is tried.
    private const val SILENCE_CHECK_MS = 12_000L
    private const val MAX_SILENCE_SWITCHES = 2
    private const val SILENCE_PEAK_MAX = 32
    private const val KIND_SILENT = "silent"
    private const val KIND_NO_AUDIO = "no_audio"

    /**
     * Fires 7 s after beginLoadTiming if the link is still buffering with no first frame. Unlike
     * the 15 s watchdog, it only covers startup.
     */
    private val firstFrameRunnable = Runnable {
        val p = player
        if (p != null && !firstFrameRendered && p.playWhenReady
            && p.playbackState == Player.STATE_BUFFERING) {
            reportProblem("stall")
            advanceToNextLink()
        }
    }

    // Wraps the HTTP factory and sets the current link's request headers on
    // every DefaultHttpDataSource it creates.
    private val headerDataSourceFactory = object : DataSource.Factory {
        lateinit var upstream: DataSource.Factory
        override fun createDataSource(): DataSource {
            val source = upstream.createDataSource()
            val headers = currentRequestHeaders
            // Only HTTP sources get headers. An empty map leaves the factory defaults alone.
            if (headers.isNotEmpty() && source is DefaultHttpDataSource) {
                for ((k, v) in headers) source.setRequestProperty(k, v)
            }
            return source
        }
    }
    /**
     * Read in createDataSource, which may be called off the main thread, while play() and loadLink
     * write it on the main thread.
     */
    @Volatile private var currentRequestHeaders: Map<String, String> = emptyMap()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Covers buffering at any point, including after the first frame. It fires only if BUFFERING
     * lasts 15 s without another state change.
     */
    private val watchdogRunnable = Runnable {
        val p = player
        if (p != null && p.playWhenReady && p.playbackState == Player.STATE_BUFFERING) {
            reportProblem("stall")
            advanceToNextLink()
        }
    }

    // Dedupe problem reports per (channel, kind); a channel's entries are
    // cleared when play() starts it again.
    private val reportedProblems = HashSet<String>()

    private fun reportProblem(kind: String) {
        try {
            val ctx = appContext ?: return
            val ch = currentChannel?.name ?: return
            val key = ch + "|" + kind
            synchronized(reportedProblems) {
                // add() returns false for a key already present, so each (channel, kind) pair is
                // reported at most once.
                if (!reportedProblems.add(key)) return
            }
            StatsReporter.problemReport(ctx, ch, activeLinkIndex, kind)
        } catch (_: Exception) {}
    }

    /** The video format of the currently playing stream as Media3 reports it;
     *  null while nothing has loaded. */
    fun currentVideoFormat(): Format? = try {
        player?.videoFormat
    } catch (_: Exception) { null }

    /** Audio counterpart (null for audio-less channels). */
    fun currentAudioFormat(): Format? = try {
        player?.audioFormat
    } catch (_: Exception) { null }

    fun get(context: Context): ExoPlayer {
        if (player == null) {
            // The application context keeps this singleton from holding on to an Activity.
            appContext = context.applicationContext
            val httpFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("SolviFen/" + appVersionName(context))
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(8_000)
                .setReadTimeoutMs(10_000)
            httpDataSourceFactory = httpFactory
            // This must be set before any media source is created, because createDataSource reads
            // the lateinit upstream.
            headerDataSourceFactory.upstream = httpFactory

            // Live-TV startup: small buffer, quick start after 0.75 s and
            // resume after a rebuffer with 1.5 s.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    2_500,   // minBufferMs
                    20_000,  // maxBufferMs
                    750,     // bufferForPlaybackMs
                    1_500    // bufferForPlaybackAfterRebufferMs
                )
                .build()

            // The quality mode caps video size and bitrate through the track selector.
            val trackSelector = DefaultTrackSelector(context.applicationContext)
                .also { this.trackSelector = it }
            // Resetting this ensures the new selector receives the persisted mode even if the same
            // mode was applied to an earlier selector.
            appliedQualityMode = -1     // a fresh player has applied nothing yet
            // No player exists yet, so this only sets the selector's parameters, and the builder
            // then takes that selector.
            applyQualityMode(Prefs.qualityMode(context))

            // Renderers with an audio level tap and an FFmpeg audio fallback;
            // any failure leaves the default renderers in place.
            val player = ExoPlayer.Builder(context.applicationContext)
                // Media sources read through the header-injecting factory.
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(headerDataSourceFactory)
                )
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .apply {
                    try {
                        setRenderersFactory(audioTapRenderersFactory(context))
                    } catch (e: Exception) {
                        // No-op: default renderer factory is fine.
                    }
                }
                .build()
                .apply {
                    // Every load starts playing on its own once enough is buffered.
                    playWhenReady = true
                    addListener(object : Player.Listener {
                        override fun onRenderedFirstFrame() {
                            onFirstFrameRendered()
                            onFormatChanged?.invoke()
                        }
                        override fun onTracksChanged(tracks: Tracks) {
                            onFormatChanged?.invoke()
                        }
                        override fun onPlayerError(error: PlaybackException) {
                            // Format errors get one progressive re-open of the same link;
                            // network errors on an injected Toffee link get one re-fetch.
                            // Otherwise rotate forward to the next link.
                            if (isFormatError(error)) {
                                if (tryProgressiveRetry()) return
                            } else if (isNetworkError(error) && tryToffeeAutoRefresh()) {
                                // A fresh signed URL is being fetched; reconnect instead of rotating.
                                return
                            }
                            reportProblem("error")
                            advanceToNextLink()
                        }

                        // Stall watchdog while buffering; audio checks once READY.
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            // Every state change cancels the pending watchdog, so only one
                            // unbroken buffering spell is timed.
                            handler.removeCallbacks(watchdogRunnable)
                            if (playbackState == Player.STATE_BUFFERING) {
                                handler.postDelayed(watchdogRunnable, STALL_TIMEOUT_MS)
                            }
                            if (playbackState == Player.STATE_READY) {
                                // A READY link with a video format counts as the first frame
                                // even if onRenderedFirstFrame hasn't fired.
                                if (!firstFrameRendered) {
                                    val hasVideo = try { player?.videoFormat != null } catch (_: Exception) { false }
                                    if (hasVideo) onFirstFrameRendered()
                                }
                                // Start the audio guards once this link has actually
                                // begun playing (READY = real data).
                                try { armAudioChecks() } catch (_: Exception) {}
                            }
                        }
                    })
                    // Repeated audio sink errors on the same link advance to the next link.
                    addAnalyticsListener(object : AnalyticsListener {
                        override fun onAudioSinkError(
                            eventTime: AnalyticsListener.EventTime,
                            audioSinkError: Exception,
                        ) {
                            onAudioSinkProblem()
                        }
                    })
                }
            // Listener callbacks read this property, and it is assigned only after build()
            // returns.
            this.player = player
        }
        // Non-null at this point, because the block above assigns it whenever it was null.
        return player!!
    }

    /** Persists [mode] and applies it to the player right away. */
    fun setQualityMode(context: Context, mode: Int) {
        Prefs.setQualityMode(context, mode)
        get(context)                 // creates the player and selector if needed
        applyQualityMode(mode, force = true)
    }

    /** Apply [mode] to the selector and the live player. No-op without a
     *  selector, or when [mode] is already applied unless [force]. */
    private fun applyQualityMode(mode: Int, force: Boolean = false) {
        val selector = trackSelector ?: return
        // The skip only applies without force. setQualityMode and every link load pass force =
        // true.
        if (!force && mode == appliedQualityMode) return
        try {
            val builder = selector.buildUponParameters()
            when (mode) {
                // 360p ceiling
                Prefs.QUALITY_LOW -> builder.setForceHighestSupportedBitrate(false)
                    .setMaxVideoSize(640, 360)
                    .setMaxVideoBitrate(800_000)
                // 720p ceiling
                Prefs.QUALITY_MEDIUM -> builder.setForceHighestSupportedBitrate(false)
                    .setMaxVideoSize(1280, 720)
                    .setMaxVideoBitrate(2_500_000)
                // no caps, highest supported bitrate
                else -> builder.setForceHighestSupportedBitrate(true)
                    .setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                    .setMaxVideoBitrate(Int.MAX_VALUE)
            }
            val params = builder.build()
            selector.parameters = params
            // Also push to the live player.
            player?.let { it.trackSelectionParameters = params }
            appliedQualityMode = mode
        } catch (_: Exception) {
            // selector trouble must never break playback
        }
    }

    /** Re-apply the persisted quality mode; called on every link load. */
    private fun reapplyPersistedQuality() {
        val ctx = appContext ?: return
        try {
            applyQualityMode(Prefs.qualityMode(ctx), force = true)
        } catch (_: Exception) {}
    }

    /** Attach the single player to the screen's view, detach when it leaves. */
    fun attach(context: Context, view: PlayerView) {
        view.player = get(context)
    }

    fun detach(view: PlayerView) {
        // Only the view's reference is cleared, and the player keeps its media and play state.
        view.player = null
    }

    /** Pause without resetting the player - keeps the buffer + state. */
    fun pause() {
        player?.playWhenReady = false
    }

    /** Resume - picks up where we left off. */
    fun resume() {
        player?.playWhenReady = true
    }

    /** Play [channel], starting on its fastest or last-working link and failing over on errors. */
    fun play(context: Context, channel: Channel) {
        get(context)
        currentChannel = channel
        // Channel-level headers apply until loadLink replaces them with the selected link's
        // headers through applyLinkHeaders.
        currentRequestHeaders = channel.requestHeaders()
        // Apply the channel's request headers to the HTTP factory.
        try { httpDataSourceFactory?.setDefaultRequestProperties(currentRequestHeaders) } catch (_: Exception) {}
        // Falling back to channel.url keeps the list non-empty, so failoverOrder[0] always exists.
        linkUrls = channel.links().let { if (it.isEmpty()) listOf(channel.url) else it }
        // Build the failover order. If we have measured speeds, sort those
        // links fastest-first and put the unmeasured links at the tail.
        // Otherwise start from the last-working link.
        val speeds: Map<Int, Long> = try { Prefs.linkSpeeds(context, channel.name) } catch (_: Exception) { emptyMap() }
        // Links with a recorded time are sorted by ascending milliseconds. For example, with three
        // links and speeds {0: 900, 2: 400}, this gives [2, 0] and the full order becomes [2, 0,
        // 1].
        val measuredFastestFirst = linkUrls.indices.filter { speeds.containsKey(it) }.sortedBy { speeds[it] ?: Long.MAX_VALUE }
        failoverOrder = when {
            measuredFastestFirst.isEmpty() -> {
                // The saved index is ignored if it no longer fits the link list, and 0 is used
                // instead. With a saved index of 2 and three links, the order becomes [2, 0, 1].
                val start = Prefs.linkIndex(context, channel.name).takeIf { it in linkUrls.indices } ?: 0
                listOf(start) + linkUrls.indices.filter { it != start }
            }
            else -> measuredFastestFirst + linkUrls.indices.filter { it !in measuredFastestFirst }
        }
        orderPos = 0
        linksExhausted = false
        silenceSwitches = 0
        toffeeRefetchUsed = false
        // Only this channel's keys are cleared, so replaying it can report each kind again.
        synchronized(reportedProblems) { reportedProblems.removeAll { it.startsWith(channel.name + "|") } }
        loadLink(failoverOrder[0])
        StatsReporter.channelPlay(context, channel.name)
    }

    /** Switch to a specific link index (persisted on load). No-op if invalid/unchanged. */
    fun switchToLink(index: Int) {
        if (index < 0 || index >= linkUrls.size) return
        if (index == activeLinkIndex) return
        // Manual switch: promote this link to the front of failover order
        failoverOrder = listOf(index) + linkUrls.indices.filter { it != index }
        // Resetting the position and exhaustion flag restarts failover from the chosen link.
        orderPos = 0
        linksExhausted = false
        loadLink(index)
    }

    /** Step to next/previous link, wrapping. Returns true if it actually switched. */
    fun cycleLink(direction: Int): Boolean {
        if (linkUrls.size <= 1) return false
        // floorMod wraps negatives. For example, with active index 0, direction -1 and three
        // links, the result is 2.
        val next = Math.floorMod(activeLinkIndex + direction, linkUrls.size)
        switchToLink(next)
        return true
    }

    private fun loadLink(index: Int) {
        val p = player ?: return
        // Re-apply the persisted quality target on every load.
        reapplyPersistedQuality()
        // Invalidate any pending audio check from the previous link, then restart timing.
        audioCheckSession++
        audioSinkErrors = 0
        progressiveRetryIndex = -1
        try { AudioLevelMonitor.reset() } catch (_: Exception) {}
        activeLinkIndex = index
        val ctx = appContext
        val chName = currentChannel?.name
        if (ctx != null && chName != null) {
            // Persisted before loading, so the next play() without speed data starts on this link.
            Prefs.setLinkIndex(ctx, chName, index)
        }
        handler.removeCallbacks(watchdogRunnable)
        applyLinkHeaders(index)
        // This must come before prepare(), so a READY or first-frame event from the new load finds
        // firstFrameRendered cleared.
        beginLoadTiming()
        val uri = linkUrls[index]
        // URLs containing .m3u8 load through HlsMediaSource; everything else
        // goes through the player's default media source factory.
        val item = MediaItem.fromUri(uri)
        // The match is case-insensitive anywhere in the URL, including the query string.
        if (uri.contains(".m3u8", ignoreCase = true)) {
            // HLS is built here with the header factory. Other URLs go through the
            // DefaultMediaSourceFactory set on the builder, which uses the same factory.
            val hlsSource = HlsMediaSource.Factory(headerDataSourceFactory).createMediaSource(item)
            p.setMediaSource(hlsSource)
        } else {
            p.setMediaItem(item)
        }
        p.prepare()
        p.play()
        onLinkChanged?.invoke(index)
    }

    /** True for format/parse errors (won't get better on retry). */
    private fun isFormatError(error: PlaybackException): Boolean {
        when (error.errorCode) {
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> return true
        }
        // Otherwise look for a ParserException in the cause chain.
        var cause: Throwable? = error
        // The whole cause chain is walked, so a parser failure wrapped under another error code
        // still counts as a format error.
        while (cause != null) {
            if (cause is ParserException) return true
            cause = cause.cause
        }
        return false
    }

    /**
     * Re-open the CURRENT link progressively - at most once per link ([progressiveRetryIndex]).
     * Returns true if a retry was started (caller should NOT advance to next link).
     */
    private fun tryProgressiveRetry(): Boolean {
        val p = player ?: return false
        val idx = activeLinkIndex
        // Already retried for this link? Don't loop forever.
        if (progressiveRetryIndex == idx) return false
        if (idx < 0 || idx >= linkUrls.size) return false
        progressiveRetryIndex = idx
        return try {
            // Bumping the session drops audio checks still pending from the attempt being
            // replaced.
            audioCheckSession++
            audioSinkErrors = 0
            try { AudioLevelMonitor.reset() } catch (_: Exception) {}
            handler.removeCallbacks(watchdogRunnable)
            beginLoadTiming()
            val psFactory = ProgressiveMediaSource.Factory(headerDataSourceFactory)
            val source = psFactory.createMediaSource(MediaItem.fromUri(linkUrls[idx]))
            p.setMediaSource(source)
            p.prepare()
            p.play()
            true
        } catch (_: Exception) { false }
    }

    /**
     * Re-apply the current link's request headers. Called on every link load,
     * on top of the per-source headers set by [headerDataSourceFactory].
     */
    private fun applyLinkHeaders(idx: Int) {
        val ch = currentChannel ?: return
        try {
            val headers = ch.headersForLink(idx)
            currentRequestHeaders = headers
            httpDataSourceFactory?.setDefaultRequestProperties(headers)
        } catch (_: Exception) {}
    }

    /** True for network/HTTP errors. */
    private fun isNetworkError(error: PlaybackException): Boolean {
        when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> return true
        }
        // Otherwise look for HTTP status or connection failures in the cause chain.
        var cause: Throwable? = error
        // Matching any cause in the chain catches connection failures that surface under a generic
        // I/O error code.
        while (cause != null) {
            when (cause) {
                is HttpDataSource.InvalidResponseCodeException -> return true
                is ConnectException, is UnknownHostException,
                is SocketTimeoutException -> return true
            }
            cause = cause.cause
        }
        return false
    }

    /**
     * Re-fetch a fresh Toffee URL for the CURRENT link and reconnect once per channel.
     * Returns true if a refetch was started (caller should NOT advance to next link).
     */
    private fun tryToffeeAutoRefresh(): Boolean {
        if (toffeeRefetchUsed) return false
        val ch = currentChannel ?: return false
        val index = activeLinkIndex
        val link = linkUrls.getOrNull(index) ?: return false
        if (!ToffeeLinks.isInjectedUrl(link)) return false
        // Set before the thread starts, so a second error arriving while the fetch runs does not
        // start another one.
        toffeeRefetchUsed = true
        val chName = ch.name
        // The re-fetch runs on its own thread, and the result is handed back to the main looper.
        Thread {
            val newUrl = try { ToffeeLinks.refetchFreshUrl(link) } catch (_: Exception) { null }
            handler.post {
                // If we switched channels/links OR already failed over since, abandon.
                val stillHere = currentChannel?.name == chName && activeLinkIndex == index && linkUrls.getOrNull(index) == link
                if (!stillHere) return@post
                if (newUrl != null) {
                    // Replace the URL in a copy of the list, then reconnect to the same link index.
                    val newList = linkUrls.toMutableList()
                    newList[index] = newUrl
                    linkUrls = newList
                    // Reloading leaves orderPos and toffeeRefetchUsed untouched, so a later
                    // network error on this channel rotates forward instead of re-fetching.
                    loadLink(index)
                } else {
                    reportProblem("error")
                    advanceToNextLink()
                }
            }
        }.start()
        // Failover is decided later, in the posted block, which either reloads this index or
        // advances.
        return true
    }

    /** Advance to the next link; emit [onError] once when all links are exhausted. */
    private fun advanceToNextLink() {
        handler.removeCallbacks(watchdogRunnable)
        handler.removeCallbacks(firstFrameRunnable)
        // A link that failed before its first frame gets a speed penalty so it
        // ranks last next time.
        if (!firstFrameRendered) recordStartPenalty()
        // Once exhausted, later stalls, errors or audio guards do nothing, which keeps onError to
        // a single call until play() or a manual switch resets the flag.
        if (linksExhausted) return
        orderPos++
        if (orderPos < failoverOrder.size) {
            loadLink(failoverOrder[orderPos])
        } else {
            linksExhausted = true
            onError?.invoke(currentChannel?.name ?: "")
        }
    }

    private fun beginLoadTiming() {
        loadStartUptimeMs = SystemClock.uptimeMillis()
        firstFrameRendered = false
        handler.removeCallbacks(firstFrameRunnable)
        handler.postDelayed(firstFrameRunnable, 7_000L)
    }

    internal fun onFirstFrameRendered() {
        // Both onRenderedFirstFrame and the READY-with-video path call this, so only the first
        // call records a time.
        if (firstFrameRendered) return
        firstFrameRendered = true
        handler.removeCallbacks(firstFrameRunnable)
        try {
            val ms = (SystemClock.uptimeMillis() - loadStartUptimeMs)
            // Only durations from 1 to 30 000 ms are stored. A zero duration or one longer than 30
            // s leaves the previous measurement in place.
            if (ms in 1..Prefs.SPD_SAMPLE_CAP_MS) {
                val ctx = appContext ?: return
                val ch = currentChannel?.name ?: return
                Prefs.recordLinkSpeed(ctx, ch, activeLinkIndex, ms)
            }
        } catch (_: Exception) {}
    }

    /** Stall/error before the first frame - record a 30 s penalty so the slow link ranks last next time. */
    private fun recordStartPenalty() {
        try {
            val ctx = appContext ?: return
            val ch = currentChannel?.name ?: return
            // 30 000 ms equals the top of the range onFirstFrameRendered accepts, so a penalised
            // link sorts at or after every measured link.
            Prefs.recordLinkSpeed(ctx, ch, activeLinkIndex, Prefs.SPD_SAMPLE_CAP_MS)
        } catch (_: Exception) {}
    }

    /** Build a DefaultRenderersFactory whose audio sink carries an
     *  [AudioLevelProcessor] and whose audio renderers get the FFmpeg
     *  renderer appended. The caller wraps this in try-catch. */
    private fun audioTapRenderersFactory(context: Context): DefaultRenderersFactory {
        val appCtx = context.applicationContext
        val factory = object : DefaultRenderersFactory(appCtx) {
            // Audio sink with the level processor feeding the level monitor;
            // falls back to the default sink.
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ): AudioSink =
                try {
                    DefaultAudioSink.Builder()
                        .setEnableFloatOutput(enableFloatOutput)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .setAudioProcessors(arrayOf(AudioLevelProcessor()))
                        .build()
                } catch (_: Exception) {
                    super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams)
                }

            override fun buildAudioRenderers(
                context: Context,
                extensionRendererMode: Int,
                mediaCodecSelector: MediaCodecSelector,
                enableDecoderFallback: Boolean,
                audioSink: AudioSink,
                eventHandler: Handler,
                eventListener: AudioRendererEventListener,
                out: ArrayList<Renderer>,
            ) {
                super.buildAudioRenderers(
                    context, extensionRendererMode, mediaCodecSelector,
                    enableDecoderFallback, audioSink, eventHandler, eventListener, out,
                )
                // The mode is set to ON below, so this only returns early if that setting is
                // changed.
                if (extensionRendererMode == EXTENSION_RENDERER_MODE_OFF) return
                try {
                    // Appended after the platform renderers, so FFmpeg is tried only for formats
                    // they cannot handle.
                    FfmpegSupport.addAudioRenderer(out, eventHandler, eventListener, audioSink)
                } catch (_: Throwable) {
                    // FFmpeg unavailable - keep the platform decoders, never crash playback.
                }
            }
        }
        // Platform decoders first, extension decoders as fallback.
        factory.setExtensionRendererMode(
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        )
        return factory
    }

    // -- Audio guards ---------------------------------------------------------
    // After each (re)load begins playing: a link without any selected audio
    // track, or one whose audio stays silent, is reported and the next link is
    // tried (silence rotations capped at MAX_SILENCE_SWITCHES per channel).

    private var silenceSwitches = 0
    @Volatile private var audioCheckSession = 0
    @Volatile private var audioSinkErrors = 0

    /**
     * Kept apart from the watchdog handler. Its pending checks are never removed, only invalidated
     * by session.
     */
    private val audioCheckHandler = Handler(Looper.getMainLooper())

    /** True when a selected audio track is currently being output. */
    private fun hasSelectedAudioTrack(): Boolean {
        // Unknown state counts as having audio, so a missing player or a failing query never
        // triggers a switch.
        val p = player ?: return true   // no player -> don't false-positive
        return try {
            p.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
        } catch (_: Exception) { true }
    }

    /** Start the no-audio and silence checks for the current session. Both
     *  carry the session id, so a link switch invalidates anything still pending. */
    private fun armAudioChecks() {
        val p = player ?: return
        val session = audioCheckSession
        AudioLevelMonitor.reset()
        val posNow = try { p.currentPosition } catch (_: Exception) { 0L }
        // The first check comes 2.5 s after READY and a confirming one 3.5 s later, so a no-audio
        // switch happens no earlier than about 6 s.
        audioCheckHandler.postDelayed({ checkNoAudio(session, confirmed = false) }, 2_500)
        audioCheckHandler.postDelayed({ checkSilence(session, posNow) }, SILENCE_CHECK_MS)
    }

    private fun checkNoAudio(session: Int, confirmed: Boolean) {
        try {
            if (session != audioCheckSession) return
            val p = player ?: return
            // Only check while something is playing or buffering.
            if (p.playbackState != Player.STATE_READY && p.playbackState != Player.STATE_BUFFERING) return
            if (hasSelectedAudioTrack()) return   // audio present - all good
            if (!confirmed) {
                // Re-check once more to rule out a transient blip during init/segment switch.
                audioCheckHandler.postDelayed({ checkNoAudio(session, confirmed = true) }, 3_500)
                return
            }
            reportProblem(KIND_NO_AUDIO)
            advanceToNextLink()
        } catch (_: Exception) { /* never crash playback because of a guard */ }
    }

    /**
     * Silence detection: an audio track is selected and buffers have been
     * output, but the level peak stays at or below [SILENCE_PEAK_MAX].
     */
    private fun checkSilence(session: Int, posAtReady: Long) {
        try {
            if (session != audioCheckSession) return
            val p = player ?: return
            // Skipped while paused or buffering. This check is posted once per READY and is not
            // rescheduled.
            if (!p.playWhenReady || p.playbackState != Player.STATE_READY) return
            // Require ~5 s of playback since READY, else the level monitor may
            // not have seen enough audio yet.
            if (p.currentPosition - posAtReady < 5_000) return
            if (!hasSelectedAudioTrack()) return
            // Zero processed buffers means audio output has not begun, which is different from
            // silence.
            if (AudioLevelMonitor.buffers <= 0L) return   // audio hasn't started
            if (AudioLevelMonitor.peak > SILENCE_PEAK_MAX) return

            // The report is sent even after the switch cap is reached, though deduping still
            // limits it to once per channel.
            reportProblem(KIND_SILENT)

            // Rotate, capped per channel.
            if (silenceSwitches < MAX_SILENCE_SWITCHES) {
                silenceSwitches++
                advanceToNextLink()
            }
        } catch (_: Exception) { /* never crash playback because of a guard */ }
    }

    /**
     * Audio sink errors: the second one on the same link reports an error and
     * advances to the next link.
     */
    private fun onAudioSinkProblem() {
        try {
            audioSinkErrors++
            if (audioSinkErrors == 2) {
                reportProblem("error")
                advanceToNextLink()
            }
        } catch (_: Exception) { /* guard */ }
    }

}
