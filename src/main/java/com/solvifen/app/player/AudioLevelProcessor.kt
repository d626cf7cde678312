package com.solvifen.app.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Procesador de audio que SOLO ESNIFA: escanea la amplitud de cada buffer que
 * pasa (para el diagnostico AudioLevelMonitor) y lo copia sin cambios a la
 * salida. Acepta PCM 16-bit y PCM float; otros encodings no se procesan.
 */
@UnstableApi
class AudioLevelProcessor : BaseAudioProcessor() {

    @Volatile private var activeEncoding: Int = C.ENCODING_PCM_16BIT

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        activeEncoding = inputAudioFormat.encoding
        // Formato de salida identico al de entrada; si el encoding no es
        // PCM16 ni float, el procesador queda inactivo.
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

        // 1) Escaneo de diagnostico (no modifica, no consume).
        try { AudioLevelMonitor.sample(inputBuffer, activeEncoding) } catch (_: Exception) {}

        // 2) Passthrough: copia byte a byte al buffer de salida.
        val out = replaceOutputBuffer(remaining)
        // put() consumes the whole input, marking it handled; flip() makes the copy readable.
        out.put(inputBuffer)
        (out as Buffer).flip()
    }
}
