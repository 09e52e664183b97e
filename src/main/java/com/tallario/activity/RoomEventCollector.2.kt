package com.tallario.activity

import android.util.Log

import io.livekit.android.events.RoomEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes each room event to the matching activity handler; it holds the activity for as long as
 * collection runs.
 */
internal class RoomEventCollector(private val activity: VoiceCallActivity) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        Log.e("TAG", "room.events.collect: $value")
        // Event types not listed here are dropped with no handler.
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
