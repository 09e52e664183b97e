package com.tallario

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Base64
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.AbsSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** The host's part in tests: a page Activity, the plug-in, and the callbacks that it gets. */
class CallHost(grant: Boolean = true) {
    val callbacks = mutableListOf<Map<*, *>>()
    val page: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val module = YeIMCallKit().apply { mUniSDKInstance = AbsSDKInstance(page) }
    private val recorder = object : UniJSCallback {
        override fun invoke(data: Any) { callbacks += data as Map<*, *> }
        override fun invokeAndKeepAlive(data: Any) { callbacks += data as Map<*, *> }
    }

    init {
        // The screens that an earlier test left open are destroyed, so that no call timer outlives its test;
        // what their cancelled connects still report goes to that test's callback.
        opened.onEach { runCatching { it.pause().stop().destroy() } }.clear()
        waitAndIdle(100)
        val app = RuntimeEnvironment.getApplication()
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        // A phone: an earpiece and a speaker.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(speaker))
    }

    fun call(method: String, options: JSONObject) {
        YeIMCallKit::class.java.getMethod(method, JSONObject::class.java, UniJSCallback::class.java)
            .invoke(module, options, recorder)
    }

    /** Starts the call screen that the last JS method asked for. */
    fun <T : Activity> open(): ActivityController<T> {
        val intent: Intent = shadowOf(page).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().also { opened += it; idle() }
    }

    fun codes() = callbacks.map { it["code"] }

    companion object {
        private val opened = mutableListOf<ActivityController<*>>()

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Waits on the real clock (the screens' timers and the 2 s connect delay), then runs the main looper. */
        fun waitAndIdle(millis: Long) {
            Thread.sleep(millis)
            idle()
        }

        fun token(identity: String, room: String): String {
            val payload = """{"sub":"$identity","video":{"room":"$room"}}""".toByteArray()
            val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            return "eyJhbGciOiJIUzI1NiJ9." + Base64.encodeToString(payload, flags) + ".c2ln"
        }

        fun options(identity: String, room: String, url: String = "wss://localhost:7880"): JSONObject =
            JSONObject.parseObject(
                """{"wsURL":"$url","token":"${token(identity, room)}",
                "userInfo":{"userId":"$identity","nickname":"$identity","avatar":"https://localhost/$identity.png"},
                "callerUserInfo":{"userId":"caller","nickname":"caller","avatar":"https://localhost/caller.png"}}"""
            )
    }
}
