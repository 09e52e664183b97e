/*
 * Suspends while collecting the room's event flow, passing each event to a VoiceRoomEventCollector
 * bound to this activity.
 */
package com.tallario.activity

internal suspend fun VoiceCallActivity.connectToRoomEvents() = room.events.events.collect(VoiceRoomEventCollector(this))
