/*
 * Dispatches room events to handler methods on the call activities, with one collector for the
 * video screen and one for the voice screen. Each collector matches the event type and calls the
 * activity method of the same kind. Event types it does not list are dropped without effect.
 */
package com.tallario.activity

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector
import android.util.Log

/**
 * Handles data messages, track subscription and mute changes, disconnects and connection quality.
 * ParticipantConnected falls into the else branch here.
 */
class RoomEventCollector(private val activity: VideoCallActivity) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        when (value) {
            is RoomEvent.DataReceived -> activity.onDataReceived(value)
            is RoomEvent.TrackSubscribed -> activity.onTrackSubscribed(value)
            is RoomEvent.TrackUnsubscribed -> activity.onTrackUnSubscribed(value)
            is RoomEvent.TrackMuted -> activity.onTrackMuted(value)
            is RoomEvent.TrackUnmuted -> activity.onTrackUnmuted(value)
            is RoomEvent.Disconnected -> activity.onDisconnected(value)
            is RoomEvent.ParticipantDisconnected -> activity.onParticipantDisconnected(value)
            is RoomEvent.ConnectionQualityChanged -> activity.onConnectionQualityChanged(value)
            else -> {}
        }
    }
}

/**
 * Unlike the video collector, this one logs every event and also handles ParticipantConnected.
 */
internal class VoiceRoomEventCollector(private val activity: VoiceCallActivity) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Logs at error level under the tag TAG for every event, including types the when below
        // ignores.
        Log.e("TAG", "room.events.collect: $value")
        when (value) {
            is RoomEvent.DataReceived -> activity.onDataReceived(value)
            is RoomEvent.ParticipantConnected -> activity.onParticipantConnected(value)
            is RoomEvent.TrackSubscribed -> activity.onTrackSubscribed(value)
            is RoomEvent.TrackUnsubscribed -> activity.onTrackUnSubscribed(value)
            is RoomEvent.TrackMuted -> activity.onTrackMuted(value)
            is RoomEvent.TrackUnmuted -> activity.onTrackUnmuted(value)
            is RoomEvent.Disconnected -> activity.onDisconnected(value)
            is RoomEvent.ParticipantDisconnected -> activity.onParticipantDisconnected(value)
            is RoomEvent.ConnectionQualityChanged -> activity.onConnectionQualityChanged(value)
            else -> {}
        }
    }
}
