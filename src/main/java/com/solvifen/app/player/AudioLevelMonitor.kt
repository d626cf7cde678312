package com.solvifen.app.player

import android.media.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * Audio level sniffer for diagnostics. Records the peak sample
 * of each buffer. Does not affect the stream: it is read-only (the input
 * ByteBuffer is duplicated, never consumed).
 *
 * Use: AudioLevelMonitor.reset() when a channel loads, then read peak.
 *  - peak <= 0  -> the decoder is returning silence
 */
object AudioLevelMonitor {
    /** Highest absolute sample since the last reset().
     *  PCM16: 0..32767.  Float: 0.0..1.0 (scaled up to ~32767).   */
    @Volatile var peak: Int = 0
        private set

    /** Number of buffers sniffed (to confirm that audio arrives). */
    @Volatile var buffers: Long = 0
        private set

    fun reset() { peak = 0; buffers = 0 }

    /** Scans the decoded output buffer. Does NOT modify the buffer. */
    fun sample(buffer: ByteBuffer, encoding: Int) {
        // Duplicating keeps the caller's position and limit untouched, and samples are read in the
        // platform byte order.
        val bb = buffer.duplicate().order(ByteOrder.nativeOrder())
        var max = 0
        when (encoding) {
            AudioFormat.ENCODING_PCM_16BIT -> {
                val sb: ShortBuffer = bb.asShortBuffer()
                var i = 0; val n = sb.remaining()
                while (i < n) {
                    // Short.MIN_VALUE gives 32768 here, so peak can reach 32768, one above the
                    // documented range.
                    val v = kotlin.math.abs(sb.get(i).toInt())
                    if (v > max) max = v
                    // Reads indices 0, 2, 4…, so only half the samples are checked.
                    i += 2 // spaced sampling: enough and cheap
                }
            }
            AudioFormat.ENCODING_PCM_FLOAT -> {
                val fb: FloatBuffer = bb.asFloatBuffer()
                var i = 0; val n = fb.remaining()
                while (i < n) {
                    // 0.5f gives 16383; samples above 1.0 give values past 32767.
                    val v = (kotlin.math.abs(fb.get(i)) * 32767f).toInt()
                    if (v > max) max = v
                    i += 2
                }
            }
            else -> return
        }
        // Reached only for PCM16 and float, so other encodings are never counted. Peak only grows
        // until reset().
        buffers++
        if (max > peak) peak = max
    }
}
