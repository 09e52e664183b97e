package com.tallario.activity

import com.alibaba.fastjson.JSONObject
import com.tallario.YeIMCallKit
import com.tallario.constant.CallbackStatusCode
import com.tallario.model.RoomMessage
import android.view.View

suspend fun agreeCall(activity: VideoCallActivity) {
    // The "agree" message must go out first. If it fails, the call closes and nothing below runs.
    try {
        val jsonString = JSONObject.toJSONString(RoomMessage("agree"))
        activity.room.localParticipant.publishData(jsonString.toByteArray(Charsets.UTF_8))
    } catch (t: Throwable) {
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR, t.message)
        activity.finish()
        return
    }
    // A failure in any later step reports CONNECT_ERROR and closes the activity.
    try {
        activity.startPublish()
        activity.cancelCallTimer()
        activity.sideTips.text = "正在建立通话连接..."
        activity.callTypeTips.visibility = View.GONE
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.START_TALKING, "start talking")
    } catch (t: Throwable) {
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR, t.message)
        activity.finish()
    }
}
