/* Stand-in for LiveKit's Android client (not served): the room's and the participants' events. */
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.Flow

class EventListenable<T> internal constructor() {
    private val mutableEvents = MutableSharedFlow<T>(extraBufferCapacity = Int.MAX_VALUE)
    val events: Flow<T> = mutableEvents

    internal fun emit(event: T) {
        mutableEvents.tryEmit(event)
    }
}

/**
 * Only CLIENT_INITIATED exists in this stub; LiveKit's DisconnectReason also has reasons that come
 * from the server.
 */
enum class DisconnectReason { CLIENT_INITIATED }

/**
 * Only these events exist in this stub; LiveKit's RoomEvent has more, such as Reconnecting.
 */
sealed class RoomEvent(val room: Room) {
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track, val publication: TrackPublication, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackUnsubscribed(room: Room, val track: Track, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackMuted(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
    class TrackUnmuted(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
    class DataReceived(room: Room, val data: ByteArray, val participant: RemoteParticipant?) : RoomEvent(room)
    class ConnectionQualityChanged(room: Room, val participant: Participant, val quality: ConnectionQuality) : RoomEvent(room)
    class Disconnected(room: Room, val error: Exception?, val reason: DisconnectReason) : RoomEvent(room)
}

sealed class ParticipantEvent(open val participant: Participant) {
    class LocalTrackPublished(override val participant: LocalParticipant, val publication: TrackPublication) :
        ParticipantEvent(participant)
}
