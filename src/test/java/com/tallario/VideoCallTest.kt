/*
 * Robolectric tests that run both sides of a video call in one process. Both sides join the same
 * room through the plug-in's JS methods; the tests then click buttons on each screen and check the
 * callback codes and each side's state. meet() leaves both sides ringing and waits 2.2 s on the
 * real clock for both connects. talking() adds the callee's agree and clears the callbacks, so a
 * test sees only what follows.
 */
package com.tallario

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSettings
import com.tallario.CallHost.Companion.options
import com.tallario.CallHost.Companion.waitAndIdle
import com.tallario.activity.VideoCallActivity
import com.tallario.constant.CallbackStatusCode
import com.tallario.yeim_callkit.R
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    private val host = CallHost()

    private fun meet(room: String): Pair<VideoCallActivity, VideoCallActivity> {
        host.call("startC2CVideoCall", options("caller", room))
        val caller = host.open<VideoCallActivity>().get()
        host.call("answerC2CVideoCall", options("callee", room))
        val callee = host.open<VideoCallActivity>().get()
        // 2200 ms covers the 2 s connect delay that CallHost notes, so both rooms are connected
        // before a test acts.
        waitAndIdle(2200)
        return caller to callee
    }

    @Test
    fun startAnswerAndAgreeReachStartTalkingOnBothSides() {
        val (caller, callee) = meet("agree")
        callee.findViewById<View>(R.id.agree).performClick()
        waitAndIdle(0)
        // One START_TALKING from each screen, since each side sees the other start publishing.
        assertEquals(listOf(CallbackStatusCode.START_TALKING, CallbackStatusCode.START_TALKING), host.codes())
        assertEquals(true, caller.isRemoteStartPublish && callee.isRemoteStartPublish)
    }

    /**
     * After agree, the two START_TALKING callbacks are cleared so that a test's asserts exclude
     * them.
     */
    private fun talking(room: String) = meet(room).also { (_, callee) ->
        callee.findViewById<View>(R.id.agree).performClick()
        waitAndIdle(0)
        host.callbacks.clear()
    }

    @Test
    fun rejectClosesBothScreensWithCallReject() {
        val (caller, callee) = meet("reject")
        callee.findViewById<View>(R.id.reject).performClick()
        waitAndIdle(0)
        // The callee's reject must finish both screens, and each must report CALL_REJECT once.
        assertEquals(listOf(CallbackStatusCode.CALL_REJECT, CallbackStatusCode.CALL_REJECT), host.codes())
        assertTrue(caller.isFinishing && callee.isFinishing)
    }

    @Test
    fun hangUpWhileRingingGivesZeroDurationOnBothSides() {
        val (caller, _) = meet("ringing")
        // Three seconds on the looper clock pass while it is still ringing; they must not count as
        // talk time, so each side reports 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        caller.findViewById<View>(R.id.hungup).performClick()
        waitAndIdle(0)
        assertEquals(listOf(0, 0), host.callbacks.map { (it["data"] as Map<*, *>)["duration"] })
    }

    @Test
    fun hangUpGivesHangUpWithDurationOnBothSides() {
        val (caller, callee) = talking("hangup")
        // Three looper seconds after agree must give a duration of 3 on each side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The other side's audio track going while its video stays does not end the talk time.
        val remote = caller.room.remoteParticipants.values.single()
        // The event is emitted by hand on the caller's room, for the callee's microphone track.
        caller.room.events.emit(RoomEvent.TrackUnsubscribed(caller.room, remote.getTrackPublication(Track.Source.MICROPHONE)!!.track!!, remote))
        caller.findViewById<View>(R.id.hungup).performClick()
        waitAndIdle(0)
        assertEquals(listOf(CallbackStatusCode.HANG_UP, CallbackStatusCode.HANG_UP), host.codes())
        assertEquals(listOf(3, 3), host.callbacks.map { (it["data"] as Map<*, *>)["duration"] })
        assertTrue(caller.isFinishing && callee.isFinishing)
    }

    @Test
    fun otherSideLeavingAndDroppedConnectionEachGiveTheirCode() {
        val (caller, callee) = talking("leave")
        // The callee's room is disconnected from outside the screen, as a dropped connection would
        // do it.
        callee.room.disconnect()
        waitAndIdle(0)
        // The callee's own room dropped; the caller sees the other side leave.
        assertEquals(
            setOf(CallbackStatusCode.EXCEPTION_HANG_UP, CallbackStatusCode.ROOM_NO_PERSON_HANG_UP), host.codes().toSet()
        )
        assertTrue(caller.isFinishing && callee.isFinishing)
    }

    @Test
    fun micCameraSwitchAndSpeakerActOnTheRoom() {
        val (caller, callee) = talking("media")
        // Four controls are clicked before one idle: camera off, mic mute, camera turned and
        // speaker toggled. Each effect is then checked from the side that sees it.
        caller.findViewById<View>(R.id.camera).performClick()
        caller.findViewById<View>(R.id.mic_layout).performClick()
        caller.findViewById<View>(R.id.camera_turn).performClick()
        caller.findViewById<View>(R.id.speaker_layout).performClick()
        waitAndIdle(0)
        val remote = callee.room.remoteParticipants.values.single()
        assertFalse(remote.isCameraEnabled)
        // With the remote camera off, the callee's screen shows its background view.
        assertEquals(View.VISIBLE, callee.findViewById<View>(R.id.background).visibility)
        assertTrue(remote.getTrackPublication(Track.Source.MICROPHONE)!!.muted)
        val camera = caller.room.localParticipant.getTrackPublication(Track.Source.CAMERA)!!.track as LocalVideoTrack
        // After camera_turn, the local camera track uses the back camera.
        assertEquals(CameraPosition.BACK, camera.options.position)
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        @Suppress("DEPRECATION")
        assertFalse(audio.isSpeakerphoneOn)
    }

    @Test
    fun aDeviceWithOnlyTheSpeakerConnectsAndKeepsIt() {
        val app = RuntimeEnvironment.getApplication()
        // Without telephony the device has no earpiece, only the speaker output that CallHost
        // added.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        val (caller, callee) = meet("tablet")
        callee.findViewById<View>(R.id.agree).performClick()
        caller.findViewById<View>(R.id.speaker_layout).performClick()
        waitAndIdle(0)
        // The connect must still succeed, and the speaker click must not turn off the only output.
        assertEquals(listOf(CallbackStatusCode.START_TALKING, CallbackStatusCode.START_TALKING), host.codes())
        @Suppress("DEPRECATION")
        assertTrue(app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
    }

    @Test
    fun floatWindowShrinksTheCallAndATapComesBack() {
        val (caller, _) = talking("float")
        // Overlay permission is granted before the click so that the float window may be shown.
        ShadowSettings.setCanDrawOverlays(true)
        caller.findViewById<View>(R.id.float_window).performClick()
        waitAndIdle(0)
        val window = caller.floatWindow!!
        assertTrue(window.isShowing)
        // Tapping the small video must close the window and start VideoCallActivity again, which
        // is seen on the application.
        window.findViewById<View>(R.id.float_video).performClick()
        assertFalse(window.isShowing)
        assertEquals(VideoCallActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun finishBroadcastClosesTheScreen() {
        host.call("startC2CVideoCall", options("caller", "finish"))
        val caller = host.open<VideoCallActivity>().get()
        // Android hands a receiver registered by an activity that activity as its context; Robolectric
        // hands it the base context, so the broadcast is delivered here as Android does.
        shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .filter { it.intentFilter.hasAction("BoreSeven") }
            .forEach { it.broadcastReceiver.onReceive(caller, Intent("BoreSeven")) }
        // The BoreSeven action alone must finish the screen, with no call having begun.
        assertTrue(caller.isFinishing)
    }
}
