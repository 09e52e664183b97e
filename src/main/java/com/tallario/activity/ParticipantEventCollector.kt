/*
 * Forwards only LocalTrackPublished events to the video call activity and ignores every other
 * participant event.
 */
package com.tallario.activity

import io.livekit.android.events.ParticipantEvent
import kotlinx.coroutines.flow.FlowCollector

class ParticipantEventCollector(private val activity: VideoCallActivity) : FlowCollector<ParticipantEvent> {
    override suspend fun emit(value: ParticipantEvent) {
        when (value) {
            is ParticipantEvent.LocalTrackPublished -> activity.onLocalTrackPublished(value)
            else -> {}
        }
    }
}
