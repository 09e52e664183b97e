package com.tallario

import android.app.Activity
import android.os.Looper
import android.view.View
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.tallario.CallHost.Companion.waitAndIdle
import com.tallario.yeim_callkit.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The host's part, as a uni-app app would do it: calls the JS method of each side that the options
 * file (-Doptions, a JSON array of {"method", "options"}) names, opens the call screen that the
 * plug-in asks for, answers on the callee's screen, talks 3 s (the looper's clock), hangs up on the
 * first one, and prints each callback. It asserts nothing and runs only when named:
 * mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val host = CallHost()
    private var printed = 0

    private fun printCallbacks() {
        host.callbacks.drop(printed).forEach {
            println("callback: code=${it["code"]} message=${it["message"]} data=${it["data"]}")
        }
        printed = host.callbacks.size
    }

    @Test
    fun run() {
        val sides = JSON.parseArray(File(System.getProperty("options", "example/options.json")).readText())
        val screens = sides.mapNotNull { side ->
            val method = (side as JSONObject).getString("method")
            println("host: $method")
            host.call(method, side.getJSONObject("options"))
            printCallbacks()
            if (shadowOf(host.page).peekNextStartedActivity() == null) null else method to host.open<Activity>().get()
        }
        waitAndIdle(2200)
        printCallbacks()
        screens.filter { it.first.startsWith("answer") }.forEach { (method, screen) ->
            println("host: agree on the $method screen")
            screen.findViewById<View>(R.id.agree).performClick()
        }
        waitAndIdle(0)
        printCallbacks()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        screens.firstOrNull()?.let { (method, screen) ->
            println("host: hang up on the $method screen")
            screen.findViewById<View>(R.id.hungup).performClick()
        }
        waitAndIdle(0)
        printCallbacks()
    }
}
