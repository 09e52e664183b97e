/*
 * Declines an incoming call on the video and voice screens by sending a "reject" RoomMessage as
 * JSON over the room's data channel. It then reports CALL_REJECT to the JS side and closes the
 * activity.
 */
package com.tallario.activity

import com.alibaba.fastjson.JSONObject
import com.tallario.YeIMCallKit
import com.tallario.constant.CallbackStatusCode
import com.tallario.model.RoomMessage

suspend fun rejectCall(activity: VideoCallActivity) {
    try {
        val jsonString = JSONObject.toJSONString(RoomMessage("reject"))
        activity.room.localParticipant.publishData(jsonString.toByteArray(Charsets.UTF_8))
    } catch (t: Throwable) {
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR, t.message)
        activity.finish()
        return
    }
    try {
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CALL_REJECT, "call reject")
    } catch (t: Throwable) {
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR, t.message)
    }
    // Runs whether or not the callback threw, so the screen closes after any successful send.
    activity.finish()
}

internal suspend fun VoiceCallActivity.rejectCall() {
    //通知主叫方 我已经拒绝接听
    try {
        room.localParticipant.publishData(
            JSONObject.toJSONString(RoomMessage("reject"))
                .toByteArray()
        )
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CALL_REJECT, "call reject")
    } catch (e: Throwable) {
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR, e.message)
    }
    // A failed send reports CONNECT_ERROR instead of CALL_REJECT, but the timer is still cancelled
    // and the screen closes either way.
    cancelCallTimer()
    finish()
}
