/*
 * Sets the local microphone on or off from micState, which must already hold the wanted state.
 */
package com.tallario.activity

internal suspend fun VoiceCallActivity.toggleMicrophone() = room.localParticipant.setMicrophoneEnabled(micState)
