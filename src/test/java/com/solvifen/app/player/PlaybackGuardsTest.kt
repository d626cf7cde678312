/*
 * Checks the player's guards under Robolectric: a link that fails with a format error, a link with
 * no selected audio, the heartbeat, the audio level tap and the optional FFmpeg renderer. Each
 * playback test puts a channel into ChannelStore.currentChannel through watch and builds
 * PlayerActivity. It then polls with idleUntil for PlayerHolder state or for lines in
 * StubHosts.log(). StubHosts.start runs before each test and releasePlayer after it, so no test
 * inherits the shared player. The last two tests call AudioLevelProcessor and FfmpegSupport
 * directly, without an activity.
 */
package com.solvifen.app.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.DefaultAudioSink
import com.solvifen.app.data.Channel
import com.solvifen.app.data.ChannelStore
import com.solvifen.app.ui.PlayerActivity
import com.solvifen.app.ui.releasePlayer
import com.solvifen.stubs.StubHosts
import com.solvifen.stubs.idleUntil
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.time.Duration
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackGuardsTest {
    private val hls = "https://streams.example/hls/"

    @Before
    fun routeHosts() { StubHosts.start() }

    @After
    fun release() { releasePlayer() }

    /**
     * Sets the channel directly rather than by a list tap. At least one link is required, since
     * links[0] is read, and it serves as both id and url. The second link becomes backup, or an
     * empty string when it is absent, and any further links go into extraBackups. For example,
     * watch("X", a, b, c) gives backup b and extraBackups [c], so link index n in the assertions
     * follows the vararg order.
     */
    private fun watch(name: String, vararg links: String): PlayerActivity {
        ChannelStore.currentChannel = Channel(id = links[0], name = name, url = links[0], logo = "", group = "News",
            source = "curated", backup = links.getOrElse(1) { "" }, extraBackups = links.drop(2))
        return Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
    }

    /**
     * Each field is matched as a separate fragment, so the order of fields within the logged line
     * does not matter; this returns false after idleUntil's 20 s default.
     */
    private fun problemReported(channel: String, link: Int, kind: String) = idleUntil {
        StubHosts.log().any { "\"event\":\"problem\"" in it && "\"channel\":\"$channel\"" in it &&
            "\"link\":$link" in it && "\"kind\":\"$kind\"" in it }
    }

    @Test
    fun aFormatErrorIsRetriedProgressivelyOnceThenTheNextLinkPlays() {
        watch("Moved TV", "${hls}moved.m3u8", "${hls}live.m3u8?ch=moved-backup")
        assertTrue(problemReported("Moved TV", 0, "error"))
        // Index 1 is the backup passed to watch.
        assertTrue(idleUntil { PlayerHolder.activeLinkIndex == 1 })
        // Exactly two fetches of the failing playlist are expected: the first try and one retry
        // before failover. A second retry would make this count three.
        assertEquals(2, StubHosts.log().count { it == "GET streams.example/hls/moved.m3u8" })
        assertTrue(idleUntil { StubHosts.log().contains("GET streams.example/hls/live.m3u8?ch=moved-backup") })
    }

    @Test
    fun aLinkPlayingWithoutAudioIsReportedAndLeft() {
        // No audio decoder here, so no audio track is ever selected.
        watch("Mute TV", "${hls}onair.m3u8?ch=mute", "${hls}onair.m3u8?ch=mute-backup")
        // Leaving the link and reporting it are both awaited, each with its own time-out.
        assertTrue(idleUntil { PlayerHolder.activeLinkIndex == 1 })
        assertTrue(problemReported("Mute TV", 0, "no_audio"))
    }

    @Test
    fun aHeartbeatPingIsSentWhilePlaying() {
        watch("Live TV", "${hls}onair.m3u8?ch=live")
        assertTrue(idleUntil { PlayerHolder.player!!.isPlaying })
        // Advances the main looper clock by 61 s in one step, so anything scheduled there within a
        // minute runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(idleUntil { StubHosts.log().any { "\"event\":\"heartbeat\"" in it && "\"channel\":\"Live TV\"" in it } })
    }

    @Test
    fun theAudioTapMeasuresWhatPassesThroughUnchanged() {
        val processor = AudioLevelProcessor()
        // Sets mono 16-bit at 44.1 kHz. Under the AudioProcessor contract, flush must follow
        // configure before input is queued.
        processor.configure(AudioProcessor.AudioFormat(44_100, 1, C.ENCODING_PCM_16BIT))
        processor.flush()
        val samples = shortArrayOf(100, -7, -12_000, 30_000, 5)   // odd positions are skipped
        // Allocates two bytes per sample, ten in all, in native byte order.
        val input = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.nativeOrder())
        samples.forEach { input.putShort(it) }
        // Sets the limit to the ten bytes written and the position back to 0, so queueInput reads
        // them all.
        input.flip()
        // Cleared first so peak and buffers reflect only this one buffer.
        AudioLevelMonitor.reset()
        processor.queueInput(input)
        val output = processor.output
        // Each sample i is read at absolute byte 2i and must equal the input, because the tap
        // measures without changing anything.
        assertEquals(samples.toList(), (0 until samples.size).map { output.getShort(it * 2) })
        // Only even positions count: 100, -12000 and 5 give a peak magnitude of 12000. The 30000
        // at position 3 is skipped.
        assertEquals(12_000, AudioLevelMonitor.peak)
        // One queueInput call counts as one buffer.
        assertEquals(1L, AudioLevelMonitor.buffers)

        processor.configure(AudioProcessor.AudioFormat(44_100, 1, C.ENCODING_PCM_8BIT))
        processor.flush()
        // For 8-bit PCM the processor reports itself inactive after flush.
        assertFalse(processor.isActive)
    }

    @Test
    fun withoutTheNativeLibraryNoFfmpegRendererIsAdded() {
        val renderers = ArrayList<Renderer>()
        // The list stays empty because FfmpegLibrary cannot load ffmpegJNI here; an empty listener
        // and a default sink are enough to make the call.
        FfmpegSupport.addAudioRenderer(renderers, Handler(Looper.getMainLooper()),
            object : AudioRendererEventListener {},
            DefaultAudioSink.Builder().build())
        assertEquals(emptyList<Renderer>(), renderers)
    }
}
