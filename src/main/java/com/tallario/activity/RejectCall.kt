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
    // A failure while reporting the rejection is reported as CONNECT_ERROR, and finish below still
    // runs.
    try {
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CALL_REJECT, "call reject")
    } catch (t: Throwable) {
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR, t.message)
    }
    activity.finish()
}
