/* Stand-in for LiveKit's Android client (not served; WebRTC and a LiveKit server can't be had): creates the in-process Room. */
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions = LocalAudioTrackOptions(),
    val videoTrackCaptureDefaults: LocalVideoTrackOptions = LocalVideoTrackOptions(),
    val audioTrackPublishDefaults: AudioTrackPublishDefaults = AudioTrackPublishDefaults(),
    val videoTrackPublishDefaults: VideoTrackPublishDefaults = VideoTrackPublishDefaults(),
)

data class LiveKitOverrides(val audioHandler: AudioSwitchHandler? = null)

object LiveKit {
    /**
     * Without an audioHandler override this stub routes no audio, unlike LiveKit, which falls back
     * to its own AudioSwitchHandler.
     */
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room(appContext, options, overrides.audioHandler)
}
