/*
 * Sets the activity's connected flag two seconds after being called.
 */
package com.tallario.activity

import kotlinx.coroutines.delay

suspend fun markConnectedAfterDelay(activity: VideoCallActivity) {
    delay(2000)
    activity.connected = true
}
