/*
 * Robolectric tests of the voice call screen through the same host flow as the video tests. They
 * cover start, answer, agree, hang-up while ringing, the other side leaving, mic mute, a device
 * with only a speaker, no answer in time and a refused microphone. meet() returns as soon as both
 * screens are open, with no wait on the real clock.
 */
package com.tallario

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.view.View
import com.tallario.CallHost.Companion.options
import com.tallario.CallHost.Companion.waitAndIdle
import com.tallario.activity.VoiceCallActivity
import com.tallario.constant.CallbackStatusCode
import com.tallario.yeim_callkit.R
import io.livekit.android.room.track.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    private val host = CallHost()

    private fun meet(room: String): Pair<VoiceCallActivity, VoiceCallActivity> {
        host.call("startC2CVoiceCall", options("caller", room))
        val caller = host.open<VoiceCallActivity>().get()
        host.call("answerC2CVoiceCall", options("callee", room))
        return caller to host.open<VoiceCallActivity>().get()
    }

    @Test
    fun startAnswerAndAgreeReachStartTalkingOnBothSides() {
        val (caller, callee) = meet("voice-agree")
        callee.findViewById<View>(R.id.agree).performClick()
        waitAndIdle(0)
        assertEquals(listOf(CallbackStatusCode.START_TALKING, CallbackStatusCode.START_TALKING), host.codes())
        assertTrue(caller.isRemoteStartPublish && callee.isRemoteStartPublish)
    }

    @Test
    fun hangUpWhileRingingGivesZeroDurationOnBothSides() {
        val (caller, _) = meet("voice-ringing")
        // Ringing for three looper seconds counts as no talk time, so both HANG_UP callbacks carry
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        caller.findViewById<View>(R.id.hungup).performClick()
        waitAndIdle(0)
        assertEquals(listOf(CallbackStatusCode.HANG_UP, CallbackStatusCode.HANG_UP), host.codes())
        assertEquals(listOf(0, 0), host.callbacks.map { (it["data"] as Map<*, *>)["duration"] })
    }

    @Test
    fun otherSideLeavingGivesRoomNoPersonHangUp() {
        val (caller, callee) = meet("voice-leave")
        callee.findViewById<View>(R.id.agree).performClick()
        waitAndIdle(0)
        // The list is cleared after agree, so only the codes caused by the disconnect are
        // compared.
        host.callbacks.clear()
        callee.room.disconnect()
        waitAndIdle(0)
        // A set is compared because the two screens may report in either order.
        assertEquals(
            setOf(CallbackStatusCode.EXCEPTION_HANG_UP, CallbackStatusCode.ROOM_NO_PERSON_HANG_UP), host.codes().toSet()
        )
        assertTrue(caller.isFinishing && callee.isFinishing)
    }

    @Test
    fun aDeviceWithOnlyTheSpeakerConnectsAndKeepsIt() {
        val app = RuntimeEnvironment.getApplication()
        // Without telephony there is no earpiece; only the caller's screen runs here.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        host.call("startC2CVoiceCall", options("caller", "voice-tablet"))
        val caller = host.open<VoiceCallActivity>().get()
        caller.findViewById<View>(R.id.speaker_layout).performClick()
        waitAndIdle(0)
        // No callback at all: neither the connect nor the speaker click may report an error.
        assertEquals(listOf<Int>(), host.codes())
        @Suppress("DEPRECATION")
        assertTrue(app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
    }

    @Test
    fun micToggleMutesTheTrackThatTheOtherSideHears() {
        val (caller, callee) = meet("voice-mic")
        callee.findViewById<View>(R.id.agree).performClick()
        waitAndIdle(0)
        callee.findViewById<View>(R.id.mic_layout).performClick()
        waitAndIdle(0)
        val remote = caller.room.remoteParticipants.values.single()
        // The callee's mute shows up on the caller's side as a muted microphone publication.
        assertTrue(remote.getTrackPublication(Track.Source.MICROPHONE)!!.muted)
    }

    @Test
    fun noAnswerInTimeGivesRoomNoPersonHangUp() {
        host.call("startC2CVoiceCall", options("caller", "voice-timeout"))
        val caller = host.open<VoiceCallActivity>().get()
        // Sixty ticks of the call timer have gone by.
        VoiceCallActivity::class.java.getDeclaredField("currentSecond").apply { isAccessible = true }.setInt(caller, 60)
        waitAndIdle(1500)
        assertEquals(listOf(CallbackStatusCode.ROOM_NO_PERSON_HANG_UP), host.codes())
        assertTrue(caller.isFinishing)
    }

    @Test
    fun refusedMicrophoneGivesPermissionDenied() {
        // A second host with CAMERA and RECORD_AUDIO denied; its callbacks go to its own list, so
        // refused.codes() is what gets checked.
        val refused = CallHost(grant = false)
        refused.call("startC2CVoiceCall", options("caller", "voice-denied"))
        val caller = refused.open<VoiceCallActivity>().get()
        val request = shadowOf(caller).lastRequestedPermission
        // The test answers the permission request itself, denying every permission asked for.
        caller.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        waitAndIdle(0)
        // The voice screen's request must list the microphone first.
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.first())
        assertEquals(listOf(CallbackStatusCode.PERMISSION_DENIED), refused.codes())
    }
}
