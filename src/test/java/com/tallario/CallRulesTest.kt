/*
 * Robolectric tests of the rules the plug-in keeps before and around a call. Each spoiled option
 * gives OPTIONS_ERROR with its own message, and a context that is not an Activity is refused. Each
 * kind of connect failure gets its own code and finishes the screen, and a data message of an
 * unknown type changes nothing. Each test gets a fresh CallHost, which grants the permissions and
 * destroys screens left open by earlier tests.
 */
package com.tallario

import android.view.View
import com.alibaba.fastjson.JSONObject
import com.galvenex.doctor.MyApplication
import com.tallario.CallHost.Companion.options
import com.tallario.CallHost.Companion.waitAndIdle
import com.tallario.activity.VideoCallActivity
import com.tallario.activity.VoiceCallActivity
import com.tallario.constant.CallbackStatusCode
import com.tallario.yeim_callkit.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import io.dcloud.feature.uniapp.AbsSDKInstance

@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    private val host = CallHost()

    @Test
    fun eachWrongOrMissingOptionGivesOptionsErrorWithItsMessage() {
        // Each entry pairs the expected message with a change that spoils one field of otherwise
        // valid options; mapOf keeps insertion order, so the cases run in this order.
        val cases = mapOf<String, (JSONObject) -> Unit>(
            "wsURL is not null" to { it.remove("wsURL") },
            "wsURL only for wss protocol" to { it["wsURL"] = "ws://localhost:7880" },
            "userInfo must be json object" to { it["userInfo"] = "alice" },
            "userInfo.avatar is not null" to { it.getJSONObject("userInfo").remove("avatar") },
            "audioOptions.bitrate must be int" to { it["audioOptions"] = JSONObject.parseObject("""{"bitrate":"32000"}""") },
            "videoOptions.encoding optional values: [QVGA,VGA,QHD,HD,FHD]" to
                { it["videoOptions"] = JSONObject.parseObject("""{"encoding":"hd"}""") },
            "callerUserInfo.userId is not null" to { it.getJSONObject("callerUserInfo").remove("userId") },
        )
        for ((message, spoil) in cases) {
            // The list is cleared every round, so single() proves exactly one callback per spoiled
            // option.
            host.callbacks.clear()
            host.call("startC2CVideoCall", options("caller", "options").also(spoil))
            assertEquals(message, mapOf("code" to CallbackStatusCode.OPTIONS_ERROR, "message" to message), host.callbacks.single())
        }
        host.callbacks.clear()
        // With valid options, an Application instead of the page Activity as the SDK context must
        // still be refused.
        host.module.mUniSDKInstance = AbsSDKInstance(RuntimeEnvironment.getApplication())
        host.call("startC2CVoiceCall", options("caller", "options"))
        assertEquals("sdk context must be Activity", host.callbacks.single()["message"])
    }

    @Test
    fun connectErrorsAreToldApart() {
        // A token that is not a three-part JWT, a URL with no host, and a host that gives
        // CONNECT_ERROR must each give a different code.
        val cases = mapOf(
            options("caller", "errors").apply { this["token"] = "not-a-jwt" } to CallbackStatusCode.TOKEN_INVALID,
            options("caller", "errors", url = "wss://") to CallbackStatusCode.WSURL_ERROR,
            options("caller", "errors", url = "wss://192.0.2.1:7880") to CallbackStatusCode.CONNECT_ERROR,
        )
        for ((options, code) in cases) {
            host.callbacks.clear()
            host.call("startC2CVoiceCall", options)
            // The code is checked right after open(), which sets the screen up and runs the main
            // looper.
            val screen = host.open<VoiceCallActivity>().get()
            assertEquals(listOf(code), host.codes())
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun dataMessagesOfOtherTypesAreIgnoredAndAgreeWaitsForTheRoom() {
        // Both screens are opened in the same room, but nobody agrees.
        host.call("startC2CVideoCall", options("caller", "data"))
        val caller = host.open<VideoCallActivity>().get()
        host.call("answerC2CVideoCall", options("callee", "data"))
        val callee = host.open<VideoCallActivity>().get()
        // Answering before the room is ready only shows a toast.
        callee.findViewById<View>(R.id.agree).performClick()
        // runBlocking is needed because publishData suspends; a type the plug-in does not know is
        // sent from the callee's room.
        kotlinx.coroutines.runBlocking {
            callee.room.localParticipant.publishData("""{"type":"ping"}""".toByteArray())
        }
        // A zero wait only runs what is queued on the main looper.
        waitAndIdle(0)
        // Neither side may report anything, and the caller must neither finish nor see the other
        // side as publishing.
        assertEquals(emptyList<Any>(), host.codes())
        assertFalse(caller.isFinishing || caller.isRemoteStartPublish)
    }

    @Test
    fun myApplicationStartsTheAppAndTheCrashReporter() {
        val app = RuntimeEnvironment.getApplication()
        // The test application must be the host's MyApplication.
        assertTrue(app is MyApplication)
        // The default uncaught-exception handler must be one installed by a crash-reporting
        // library, matched here on its class name.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.contains("bugly"))
    }
}
