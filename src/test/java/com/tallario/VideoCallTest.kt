package com.tallario

import android.view.View
import com.tallario.CallHost.Companion.options
import com.tallario.CallHost.Companion.waitAndIdle
import com.tallario.activity.VideoCallActivity
import com.tallario.constant.CallbackStatusCode
import com.tallario.yeim_callkit.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    private val host = CallHost()

    private fun meet(room: String): Pair<VideoCallActivity, VideoCallActivity> {
        host.call("startC2CVideoCall", options("caller", room))
        val caller = host.open<VideoCallActivity>().get()
        host.call("answerC2CVideoCall", options("callee", room))
        val callee = host.open<VideoCallActivity>().get()
        waitAndIdle(2200)
        return caller to callee
    }

    @Test
    fun startAnswerAndAgreeReachStartTalkingOnBothSides() {
        val (caller, callee) = meet("agree")
        callee.findViewById<View>(R.id.agree).performClick()
        waitAndIdle(0)
        assertEquals(listOf(CallbackStatusCode.START_TALKING, CallbackStatusCode.START_TALKING), host.codes())
        assertEquals(true, caller.isRemoteStartPublish && callee.isRemoteStartPublish)
    }
}
