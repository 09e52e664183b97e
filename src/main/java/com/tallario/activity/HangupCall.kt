/*
 * Tells the other side this user hung up by publishing a JSON-encoded RoomMessage as raw data
 * bytes.
 */
package com.tallario.activity

import com.alibaba.fastjson.JSONObject
import com.tallario.YeIMCallKit
import com.tallario.constant.CallbackStatusCode
import com.tallario.model.RoomMessage

internal suspend fun VoiceCallActivity.hangupCall() {
    //通知主叫方 我已经挂断
    try {
        room.localParticipant.publishData(
            JSONObject.toJSONString(RoomMessage("hungup"))
                .toByteArray()
        )
    } catch (e: Throwable) {
        // A failed publish is reported to the JS side as a connection error instead of being
        // thrown.
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR, e.message)
    }
}
