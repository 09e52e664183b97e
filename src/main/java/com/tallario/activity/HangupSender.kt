/*
 * Notifies the room of a hangup by publishing a JSON RoomMessage from the local participant.
 */
package com.tallario.activity

import com.alibaba.fastjson.JSONObject
import com.tallario.YeIMCallKit
import com.tallario.constant.CallbackStatusCode
import com.tallario.model.RoomMessage

internal suspend fun VideoCallActivity.sendHangupMessage() {
    try {
        val json = JSONObject.toJSONString(RoomMessage("hungup"))
        room.localParticipant.publishData(json.toByteArray())
    } catch (e: Throwable) {
        // Failures are reported as CONNECT_ERROR rather than thrown.
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR, e.message)
    }
}
