/*
 * Stand-in for androidx.media3:media3-decoder-ffmpeg's FfmpegLibrary, which no registry serves.
 * It is available only when the native ffmpegJNI library loads and answers; here it does not, so
 * FfmpegSupport adds no FFmpeg renderer and playback keeps the platform decoders.
 */
package androidx.media3.decoder.ffmpeg;

public final class FfmpegLibrary {
    private static final boolean AVAILABLE;

    static {
        boolean loaded;
        try {
            System.loadLibrary("ffmpegJNI");
            loaded = ffmpegGetVersion() != null;
        } catch (Throwable e) {
            loaded = false;
        }
        AVAILABLE = loaded;
    }

    private FfmpegLibrary() {}

    /** True when the native FFmpeg library is loaded. */
    public static boolean isAvailable() {
        return AVAILABLE;
    }

    private static native String ffmpegGetVersion();
}
