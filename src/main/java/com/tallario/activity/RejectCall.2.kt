package com.tallario.activity

import com.alibaba.fastjson.JSONObject
import com.tallario.YeIMCallKit
import com.tallario.constant.CallbackStatusCode
import com.tallario.model.RoomMessage

internal suspend fun VoiceCallActivity.rejectCall() {
    //通知主叫方 我已经拒绝接听
    try {
        // "reject" goes out first. CALL_REJECT is reported only if the send succeeded.
        room.localParticipant.publishData(
            JSONObject.toJSONString(RoomMessage("reject"))
                .toByteArray()
        )
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CALL_REJECT, "call reject")
    } catch (e: Throwable) {
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR, e.message)
    }
    // Reached on success and on failure, so the activity always closes.
    cancelCallTimer()
    finish()
}
