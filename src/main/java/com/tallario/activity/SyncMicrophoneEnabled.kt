/*
 * Turns the local microphone on or off to match the activity's micState flag.
 */
package com.tallario.activity

suspend fun syncMicrophoneEnabled(activity: VideoCallActivity) {
    activity.room.localParticipant.setMicrophoneEnabled(activity.micState)
}
