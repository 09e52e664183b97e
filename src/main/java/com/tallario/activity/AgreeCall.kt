/*
 * Answers an incoming call on the video and voice screens by sending an "agree" RoomMessage as
 * JSON over the room's data channel. It then starts local publishing, stops the call timer,
 * updates the screen and reports START_TALKING to the JS side. A failed send reports CONNECT_ERROR
 * and closes the activity.
 */
package com.tallario.activity

import com.alibaba.fastjson.JSONObject
import com.tallario.YeIMCallKit
import com.tallario.constant.CallbackStatusCode
import com.tallario.model.RoomMessage
import android.view.View
import android.os.SystemClock

/**
 * The first try returns early on failure, so nothing is published and no UI changes for an answer
 * the caller never received.
 */
suspend fun agreeCall(activity: VideoCallActivity) {
    try {
        val jsonString = JSONObject.toJSONString(RoomMessage("agree"))
        activity.room.localParticipant.publishData(jsonString.toByteArray(Charsets.UTF_8))
    } catch (t: Throwable) {
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR, t.message)
        activity.finish()
        return
    }
    try {
        // A failure here also reports CONNECT_ERROR and closes the screen, so START_TALKING is
        // only sent after every step succeeds.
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

internal suspend fun VoiceCallActivity.agreeCall() {
    //通知主叫方 我接听了
    try {
        // The no-argument toByteArray encodes as UTF-8, the same bytes the video version sends.
        room.localParticipant.publishData(
            JSONObject.toJSONString(RoomMessage("agree"))
                .toByteArray()
        )
        callTypeTips.visibility = View.GONE
        startPublish()
    } catch (e: Throwable) {
        //通知JS连接出错
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR, e.message)
        finish()
        //未能成功接听,退出当前页面
    }
    cancelCallTimer()  //取消倒计时
    footerMenuLayout.visibility = View.VISIBLE   //显示麦克风开关 和 挂断按钮
    answerMenuLayout.visibility = View.GONE   //隐藏接听

    sideTips.visibility = View.GONE
    chronometer.base = SystemClock.elapsedRealtime();  //计时器清零
    chronometer.visibility = View.VISIBLE   //显示聊天时长
    chronometer.start()
    YeIMCallKit.sendJSCallBack(CallbackStatusCode.START_TALKING, "start talking")
}
