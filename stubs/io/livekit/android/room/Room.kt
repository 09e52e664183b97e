/*
 * Stand-in for LiveKit's Android client (not served; WebRTC and a LiveKit server can't be had).
 * An in-process room: Room objects of one process that connect with the same address and room
 * name meet, and each one's joins, leaves, tracks and data reach the others as events.
 */
package io.livekit.android.room

import android.content.Context
import android.util.Base64
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import org.json.JSONObject
import java.net.ConnectException
import java.net.InetAddress
import java.net.URI

class Room internal constructor(
    context: Context,
    internal val options: RoomOptions,
    private val audioHandler: AudioSwitchHandler?,
) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    var state = State.DISCONNECTED
        private set
    val events = EventListenable<RoomEvent>()
    val localParticipant = LocalParticipant(this)
    val remoteParticipants = mutableMapOf<String, RemoteParticipant>()
    private var key = ""

    suspend fun connect(url: String, token: String) {
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            throw IllegalArgumentException("invalid url: $url", e)
        }
        require((uri.scheme == "ws" || uri.scheme == "wss") && !uri.host.isNullOrEmpty()) { "invalid url: $url" }
        // The token is read, not verified: a JWT whose payload names the identity and the room.
        val (identity, roomName) = try {
            val payload = JSONObject(
                String(Base64.decode(token.split(".")[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            )
            payload.getString("sub") to payload.getJSONObject("video").getString("room")
        } catch (e: Exception) {
            throw Exception("invalid token")
        }
        state = State.CONNECTING
        // Only this machine serves rooms here; an unknown host throws UnknownHostException.
        if (!InetAddress.getByName(uri.host).isLoopbackAddress) {
            state = State.DISCONNECTED
            throw ConnectException("no LiveKit server at $url")
        }
        localParticipant.sid = "PA_" + ++lastSid
        localParticipant.identity = identity
        key = uri.host + ":" + uri.port + "/" + roomName
        val peers = server.getOrPut(key) { mutableListOf() }
        for (peer in peers) {
            val me = RemoteParticipant(localParticipant)
            peer.remoteParticipants[me.sid] = me
            peer.events.emit(RoomEvent.ParticipantConnected(peer, me))
            val other = RemoteParticipant(peer.localParticipant)
            remoteParticipants[other.sid] = other
            events.emit(RoomEvent.ParticipantConnected(this, other))
            for (publication in other.trackPublications.values) {
                events.emit(RoomEvent.TrackSubscribed(this, publication.track!!, publication, other))
            }
        }
        peers += this
        state = State.CONNECTED
        audioHandler?.start()
    }

    /** Runs [block] for each other room in this one's meeting, with this side as seen there. */
    internal fun forEachPeer(block: (Room, RemoteParticipant) -> Unit) {
        server[key]?.filter { it !== this }?.forEach { peer ->
            peer.remoteParticipants[localParticipant.sid]?.let { block(peer, it) }
        }
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        forEachPeer { peer, me ->
            peer.remoteParticipants.remove(me.sid)
            for (publication in me.trackPublications.values) {
                peer.events.emit(RoomEvent.TrackUnsubscribed(peer, publication.track!!, me))
            }
            peer.events.emit(RoomEvent.ParticipantDisconnected(peer, me))
        }
        server[key]?.remove(this)
        remoteParticipants.clear()
        audioHandler?.stop()
        state = State.DISCONNECTED
        events.emit(RoomEvent.Disconnected(this, null, DisconnectReason.CLIENT_INITIATED))
    }

    fun release() = disconnect()

    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) {}

    private companion object {
        val server = mutableMapOf<String, MutableList<Room>>()
        var lastSid = 0
    }
}
