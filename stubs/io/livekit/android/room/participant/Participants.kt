/* Stand-in for LiveKit's Android client (not served): participants of the in-process Room and their publish options. */
package io.livekit.android.room.participant

import io.livekit.android.events.EventListenable
import io.livekit.android.events.ParticipantEvent
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding

open class Participant internal constructor(
    internal val trackPublications: MutableMap<Track.Source, TrackPublication> = mutableMapOf(),
) {
    var sid = ""
        internal set
    var identity: String? = null
        internal set

    val isCameraEnabled get() = getTrackPublication(Track.Source.CAMERA)?.muted == false

    fun getTrackPublication(source: Track.Source) = trackPublications[source]
}

/** The other side, as a room sees it: it shares the publications of that side's LocalParticipant. */
class RemoteParticipant internal constructor(local: LocalParticipant) : Participant(local.trackPublications) {
    init {
        sid = local.sid
        identity = local.identity
    }
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    val events = EventListenable<ParticipantEvent>()

    /**
     * Sends to every other room in the meeting and takes no reliability or destination options,
     * which LiveKit's publishData does take.
     */
    suspend fun publishData(data: ByteArray) =
        room.forEachPeer { peer, me -> peer.events.emit(RoomEvent.DataReceived(peer, data, me)) }

    suspend fun setMicrophoneEnabled(enabled: Boolean) = setTrackEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean) = setTrackEnabled(Track.Source.CAMERA, enabled)

    // The first enable publishes a track; later calls mute and unmute it.
    private fun setTrackEnabled(source: Track.Source, enabled: Boolean) {
        val publication = trackPublications[source]
        if (publication == null) {
            if (!enabled) return
            // The microphone gets a bare Track in this stub, not LiveKit's LocalAudioTrack.
            val track = if (source == Track.Source.CAMERA) LocalVideoTrack(room.options.videoTrackCaptureDefaults) else Track(source)
            val published = TrackPublication(track, source)
            trackPublications[source] = published
            events.emit(ParticipantEvent.LocalTrackPublished(this, published))
            room.forEachPeer { peer, me -> peer.events.emit(RoomEvent.TrackSubscribed(peer, track, published, me)) }
        } else if (publication.muted == enabled) {
            publication.muted = !enabled
            room.forEachPeer { peer, me ->
                peer.events.emit(
                    if (enabled) RoomEvent.TrackUnmuted(peer, publication, me) else RoomEvent.TrackMuted(peer, publication, me)
                )
            }
        }
    }
}

data class AudioTrackPublishDefaults(val audioBitrate: Int = 20_000, val dtx: Boolean = true)

data class VideoTrackPublishDefaults(val videoEncoding: VideoEncoding? = null, val videoCodec: String = "vp8")

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, UNKNOWN }
