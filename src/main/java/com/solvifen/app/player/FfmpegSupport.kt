/*
 * Appends an FFmpeg-backed audio renderer to the caller's renderer list, but only when the FFmpeg
 * native library reports itself available, so callers can call it whether or not the library is
 * present.
 */
package com.solvifen.app.player

import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import java.util.ArrayList

/**
 * Adds the FFmpeg audio renderer, only if the native library is
 * available.
 */
@UnstableApi
object FfmpegSupport {

    fun addAudioRenderer(
        out: ArrayList<Renderer>,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        audioSink: AudioSink
    ) {
        // When the check fails, the list is left untouched and no error is raised.
        if (FfmpegLibrary.isAvailable()) {
            out.add(FfmpegAudioRenderer(eventHandler, eventListener, audioSink))
        }
    }
}
