package com.solvifen.app.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Audio processor that ONLY SNIFFS: it scans the amplitude of each buffer that
 * passes (for the AudioLevelMonitor diagnostic) and copies it unchanged to the
 * output. Accepts PCM 16-bit and PCM float; other encodings are not processed.
 */
@UnstableApi
class AudioLevelProcessor : BaseAudioProcessor() {

    @Volatile private var activeEncoding: Int = C.ENCODING_PCM_16BIT

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        activeEncoding = inputAudioFormat.encoding
        // Output format identical to the input; if the encoding is neither
        // PCM16 nor float, the processor stays inactive.
        return if (activeEncoding == C.ENCODING_PCM_16BIT ||
                   activeEncoding == C.ENCODING_PCM_FLOAT) {
            inputAudioFormat
        } else {
            // NOT_SET makes the processor inactive, so audio is not passed through it.
            AudioFormat.NOT_SET
        }
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        // An empty buffer leaves the output buffer as it was.
        if (remaining == 0) return

        // 1) Diagnostic scan (does not modify, does not consume).
        try { AudioLevelMonitor.sample(inputBuffer, activeEncoding) } catch (_: Exception) {}

        // 2) Passthrough: byte-for-byte copy to the output buffer.
        val out = replaceOutputBuffer(remaining)
        // put() consumes the whole input, marking it handled; flip() makes the copy readable.
        out.put(inputBuffer)
        (out as Buffer).flip()
    }
}
