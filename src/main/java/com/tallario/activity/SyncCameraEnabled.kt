/*
 * Turns the local camera on or off to match the activity's showCamera flag.
 */
package com.tallario.activity

suspend fun syncCameraEnabled(activity: VideoCallActivity) {
    activity.room.localParticipant.setCameraEnabled(activity.showCamera)
}
