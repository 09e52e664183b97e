/* Stand-in for LiveKit's Android client (not served): tracks and their options; no media flows through them. */
package io.livekit.android.room.track

import io.livekit.android.renderer.SurfaceViewRenderer

open class Track internal constructor(val source: Source) {
    enum class Source { CAMERA, MICROPHONE }
}

open class VideoTrack internal constructor() : Track(Source.CAMERA) {
    private val renderers = mutableListOf<SurfaceViewRenderer>()

    /**
     * The renderer is only kept in a list and is fed no frames; LiveKit's VideoTrack renders video
     * into it.
     */
    fun addRenderer(renderer: SurfaceViewRenderer) {
        renderers += renderer
    }
}

class LocalVideoTrack internal constructor(var options: LocalVideoTrackOptions) : VideoTrack() {
    /**
     * Ignores deviceId and only updates options; LiveKit's switchCamera moves capture to the
     * chosen camera.
     */
    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        if (position != null) options = options.copy(position = position)
    }
}

class TrackPublication internal constructor(val track: Track?, val source: Track.Source) {
    var muted = false
        internal set
}

enum class CameraPosition { FRONT, BACK }

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val highPassFilter: Boolean = true,
    val typingNoiseDetection: Boolean = true,
)

data class LocalVideoTrackOptions(
    val position: CameraPosition? = CameraPosition.FRONT,
    val captureParams: VideoCaptureParameter = VideoPreset169.QHD.capture,
)

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

enum class VideoCodec(val codecName: String) { VP8("vp8") }

enum class VideoPreset169(val capture: VideoCaptureParameter, val encoding: VideoEncoding) {
    QVGA(VideoCaptureParameter(320, 180, 15), VideoEncoding(125_000, 15)),
    VGA(VideoCaptureParameter(640, 360, 30), VideoEncoding(400_000, 30)),
    QHD(VideoCaptureParameter(960, 540, 30), VideoEncoding(800_000, 30)),
    HD(VideoCaptureParameter(1280, 720, 30), VideoEncoding(2_500_000, 30)),
    FHD(VideoCaptureParameter(1920, 1080, 30), VideoEncoding(4_000_000, 30)),
}
