/*
 * Routes local participant events to a ParticipantEventCollector, suspending while collecting.
 */
package com.tallario.activity

suspend fun collectLocalParticipantEvents(activity: VideoCallActivity) {
    activity.room.localParticipant.events.events.collect(ParticipantEventCollector(activity))
}
