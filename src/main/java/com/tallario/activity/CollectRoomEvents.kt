/*
 * Routes room events to a RoomEventCollector, suspending while collecting.
 */
package com.tallario.activity

suspend fun collectRoomEvents(activity: VideoCallActivity) {
    activity.room.events.events.collect(RoomEventCollector(activity))
}
