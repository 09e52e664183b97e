/*
 * Runs one LiveKit video call for either side: the caller when type is "call", the callee
 * otherwise. onCreate reads the options from the intent, binds the views and shows the avatars,
 * then asks for camera and microphone permission. Only after that is granted does it build the
 * Room and connect. The internal on… handlers take room and participant events and switch the
 * screen from the caller's info to full-screen remote video with a talk-time chronometer. Every
 * outcome is reported through YeIMCallKit.sendJSCallBack as a status code, with a duration in
 * seconds for hang-ups. When the task goes to the background, a draggable floating window mirrors
 * the call, and onDestroy tears everything down.
 */
package com.tallario.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.hjq.window.EasyWindow
import com.hjq.window.draggable.SpringDraggable
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.request.ExplainScope
import com.tallario.YeIMCallKit
import com.tallario.constant.CallbackStatusCode
import com.tallario.model.RoomMessage
import com.tallario.model.UserInfoModel
import com.tallario.utils.GlideBlurTransformation
import com.tallario.utils.IMediaPlayer
import com.tallario.utils.ScreenUtil
import com.tallario.utils.delayClick
import com.tallario.view.DragFrameLayout
import com.tallario.yeim_callkit.R
import com.twilio.audioswitch.AudioDevice
import com.zackratos.ultimatebarx.ultimatebarx.navigationBar
import com.zackratos.ultimatebarx.ultimatebarx.statusBar

import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.ParticipantEvent
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoCodec
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset169
import io.livekit.android.room.track.VideoTrack

import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lint's permission check is silenced because camera and microphone access is requested at runtime
 * in startRTC, and the Room that uses them is only built after that request is granted.
 */
@SuppressLint("MissingPermission")
class VideoCallActivity : AppCompatActivity() {

    /**
     * Assigned only in initCallKit, after permissions are granted, so any code that touches room
     * earlier throws UninitializedPropertyAccessException; onDestroy wraps its use in try for that
     * reason.
     */
    lateinit var room: Room

    /**
     * Created in initCallKit and handed to LiveKit through LiveKitOverrides, so the speaker
     * button's selectDevice changes the same audio routing the room uses.
     */
    lateinit var audioHandler: AudioSwitchHandler

    /**
     * Read with toString() from a nullable extra, so a missing "wsURL" becomes the text "null";
     * connect then fails and connectToRoom maps the error to a callback code.
     */
    lateinit var wsURL: String

    /**
     * Exactly "call" selects the caller layout and ring; any other value gets the incoming layout,
     * but vibration starts only for exactly "answer".
     */
    lateinit var type: String

    /**
     * Gates the agree button: answering is refused with a toast while this is false.
     */
    var connected = false

    /**
     * Becomes true when the first remote video track is subscribed and false when that
     * participant's video is unsubscribed. It gates the camera and mic buttons, forces reported
     * durations to 0 while false, and picks what the floating window shows.
     */
    var isRemoteStartPublish = false

    lateinit var token: String

    /**
     * Its avatar is loaded blurred as the full-screen background in initView.
     */
    lateinit var userInfoModel: UserInfoModel

    /**
     * Nullable, but initView asserts its avatar is non-null and throws otherwise; it supplies the
     * round avatar and the nickname.
     */
    var callUserInfoModel: UserInfoModel? = null

    /**
     * Set in onTrackSubscribed from the first participant whose video arrives;
     * onParticipantDisconnected checks isInitialized before reading it.
     */
    lateinit var remoteParticipant: RemoteParticipant

    /**
     * Full-screen renderer for the remote video track.
     */
    lateinit var fullVideo: SurfaceViewRenderer

    /**
     * Container of the local camera preview; its visibility follows showCamera.
     */
    lateinit var windowVideoLayout: DragFrameLayout

    /**
     * Kept so the floating window can attach its own renderer to the same remote track later.
     */
    var remoteVideoTrack: VideoTrack? = null

    lateinit var windowVideo: SurfaceViewRenderer

    /**
     * Blurred avatar, shown together with maskView whenever the remote camera is off.
     */
    lateinit var background: ImageView

    lateinit var maskView: View

    lateinit var cameraTurn: ImageView

    lateinit var floatWindowButton: ImageView

    lateinit var chronometerLayout: LinearLayout

    lateinit var chronometer: Chronometer

    lateinit var sideLayout: LinearLayout

    lateinit var sideNickname: TextView

    lateinit var sideTips: TextView

    lateinit var callTypeTips: TextView

    lateinit var footerMenuLayout: LinearLayout

    lateinit var answerMenuLayout: LinearLayout

    lateinit var agreeButton: LinearLayout

    lateinit var rejectButton: LinearLayout

    lateinit var cameraButton: LinearLayout

    lateinit var cameraOpenIcon: ImageView

    lateinit var micButton: LinearLayout

    lateinit var mic: ImageView

    lateinit var hungupButton: LinearLayout

    lateinit var speakerButton: LinearLayout

    lateinit var speaker: ImageView

    /**
     * The ring timeout started in startCallTimer; both lateinit fields stay unset until then.
     */
    private lateinit var callTimer: Timer
    private lateinit var timerTask: TimerTask
    /**
     * Number of one-second ticks since the timer started; the call is ended as unanswered at 60.
     */
    private var currentSecond: Int = 0

    /**
     * "back" selects the back camera; any other value, including unknown text, gives the front
     * camera.
     */
    var videoOptionsPosition: String = "front"
    /**
     * One of QVGA, VGA, QHD, HD or FHD picks the matching VideoPreset169; an unknown value keeps
     * QHD.
     */
    var videoOptionsEncoding: String = "QHD"
    /**
     * Passed as audioBitrate to AudioTrackPublishDefaults; the boolean flags below map one to one
     * onto LocalAudioTrackOptions and dtx.
     */
    var audioOptionsBitrate: Int = 10000
    var audioOptionsDtx: Boolean = true
    var noiseSuppression: Boolean = true
    var echoCancellation: Boolean = true
    var autoGainControl: Boolean = true
    var highPassFilter: Boolean = true
    var typingNoiseDetection: Boolean = true
    /**
     * Sound sources for IMediaPlayer; each is the empty string when its extra is absent.
     */
    var callRing = ""
    var answerRing = ""
    var hungupRing = ""
    /**
     * Wanted state of the local camera, flipped by the camera button before syncCameraEnabled
     * runs.
     */
    var showCamera = true
    /**
     * Wanted microphone state; the mic button's look follows it directly.
     */
    var micState = true
    var speakerState = true
    /**
     * Set while a floating window is being created or shown, so a second call to
     * createAndShowFloatWindow returns early; cleared on tap or on return to the foreground.
     */
    private var floatWindowShow = false
    /**
     * Number of onStart calls not yet matched by onStop: 1 right after coming back to the
     * foreground, 0 right after leaving it.
     */
    private var mFinalCount = 0
    private var isLaunch = false;
    var floatWindow: EasyWindow<EasyWindow<*>>? = null
    private var mRecevier: FinishActivityRecevier? = null
    /**
     * Set by the finish override so that onStop does not open a floating window for a call that is
     * closing.
     */
    private var finish = false;
    /**
     * Order matters: initArgs fills the fields that initView and startRTC read, and the receiver
     * is created before registerFinishReciver, which passes mRecevier. Any exception during setup
     * is reported as SDK_ERROR and closes the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // When isLaunch is already true, shows a toast about a duplicate call instance and
        // finishes; isLaunch is set only after a setup that did not throw.
        if (isLaunch){
            Toast.makeText(this,"重复运行通话实例，请退出后重新进入",Toast.LENGTH_LONG).show()
            finish()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_call)
        statusBar { transparent() }
        navigationBar { transparent() }
        mRecevier = FinishActivityRecevier()
        //注册销毁当前Activity广播接收器
        registerFinishReciver()
        try {
            initArgs()
            initView()
            startRTC()
            initListener()
            isLaunch = true
        }catch (e:Throwable){
            e.printStackTrace()
            YeIMCallKit.sendJSCallBack(CallbackStatusCode.SDK_ERROR,e.message)
            finish()
        }

    }

    /**
     * Coming back to the foreground (count reaching 1) dismisses any floating window and clears
     * floatWindowShow, so the next trip to the background can create a fresh one.
     */
    override fun onStart() {
        super.onStart()
        mFinalCount++
        if (mFinalCount == 1) {
            //说明从后台回到了前台
            if (floatWindow != null) {
                if (floatWindow!!.isShowing()) {
                    if (floatWindow != null) {
                        val floatLayout = floatWindow!!.findViewById<LinearLayout>(R.id.float_layout)
                        if (floatLayout != null) {
                            floatLayout.setBackgroundColor(Color.TRANSPARENT)
                        }
                    }
                    if (floatWindow != null) {
                        floatWindow!!.cancel()
                    }
                    floatWindow = null
                    floatWindowShow = false
                }
            }
        }
    }
    /**
     * True while the float button's own overlay-permission request is running, so onStop does not
     * start a second request at the same time.
     */
    private var requestWindowPermission = false;
    /**
     * When the last stop happens while the call is live and the screen is not locked, this shows
     * the floating window and moves the task back. Example: pressing Home takes mFinalCount from 1
     * to 0, the permission request runs, and the window appears. Locking the screen leaves the
     * call screen in place instead.
     */
    override fun onStop() {
        super.onStop()
        mFinalCount--
        //说明从前台回到了后台
        if (mFinalCount == 0 && !finish && !isLockScreenOn()) {

            if (floatWindow != null) {
                if(floatWindow!!.isShowing){
                    return
                }
            }
            if (!requestWindowPermission){
                PermissionX.init(this)
                    .permissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
                    .request { allGranted: Boolean, grantedList: List<String>, deniedList: List<String> ->
                        if (allGranted) {
                            // With overlay permission, the window is built on the Application so
                            // it can float over other apps; without it, the window is attached to
                            // the host SDK activity taken from YeIMCallKit.
                            createAndShowFloatWindow(null, this.application)
                        }else{
                            createAndShowFloatWindow(YeIMCallKit.absSDKInstance.context as Activity, null)
                        }
                        moveTaskToBack(true);
                    }
            }


        }

    }

    /**
     * inKeyguardRestrictedInputMode is true while the keyguard is showing, which is how onStop
     * tells a screen lock from leaving the app.
     */
    fun isLockScreenOn(): Boolean {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.inKeyguardRestrictedInputMode()
    }

    /**
     * String extras pass through toString(), so an absent one becomes "null"; the two user JSON
     * strings are parsed by fastjson into UserInfoModel. Absent int and boolean extras keep the
     * field defaults above.
     */
    private fun initArgs() {
        wsURL = intent.getStringExtra("wsURL").toString()
        type = intent.getStringExtra("type").toString()
        token = intent.getStringExtra("token").toString()
        userInfoModel =
            JSONObject.parseObject(intent.getStringExtra("userInfo").toString(), UserInfoModel::class.java)

        callUserInfoModel =
            JSONObject.parseObject(intent.getStringExtra("callerUserInfo").toString(),UserInfoModel::class.java)

        // Only overwritten when the extra is present, so the "front" and "QHD" defaults survive a
        // missing option.
        if(intent.getStringExtra("videoOptions-position")!=null){
            videoOptionsPosition = intent.getStringExtra("videoOptions-position").toString()
        }
        if(intent.getStringExtra("videoOptions-encoding")!=null){
            videoOptionsEncoding = intent.getStringExtra("videoOptions-encoding").toString()
        }
        audioOptionsBitrate =
            intent.getIntExtra("audioOptions-bitrate", audioOptionsBitrate)
        audioOptionsDtx =
            intent.getBooleanExtra("audioOptions-dtx", audioOptionsDtx)

        noiseSuppression =
            intent.getBooleanExtra("audioOptions-noiseSuppression", noiseSuppression)

        echoCancellation =
            intent.getBooleanExtra("audioOptions-echoCancellation", echoCancellation)

        autoGainControl =
            intent.getBooleanExtra("audioOptions-autoGainControl", autoGainControl)

        highPassFilter =
            intent.getBooleanExtra("audioOptions-highPassFilter", highPassFilter)

        typingNoiseDetection =
            intent.getBooleanExtra("audioOptions-typingNoiseDetection", typingNoiseDetection)

        // orEmpty keeps these non-null even when the extra is missing.
        callRing = intent.getStringExtra("callRing").orEmpty()
        answerRing = intent.getStringExtra("answerRing").orEmpty()
        hungupRing = intent.getStringExtra("hungupRing").orEmpty()
    }

    private fun initView() {
        fullVideo = findViewById(R.id.full_video)
        windowVideoLayout = findViewById(R.id.window_video_layout)
        windowVideo = findViewById(R.id.window_video)
        background = findViewById(R.id.background)
        maskView = findViewById(R.id.mask_view)
        cameraTurn = findViewById(R.id.camera_turn)
        floatWindowButton = findViewById(R.id.float_window)
        chronometerLayout = findViewById(R.id.chronometer_layout)
        chronometer = findViewById(R.id.chronometer)
        sideLayout = findViewById(R.id.side_layout)
        sideNickname = findViewById(R.id.side_nickname)
        sideTips = findViewById(R.id.side_tips)
        callTypeTips = findViewById(R.id.call_type_tips)
        footerMenuLayout = findViewById(R.id.footer_menu_layout)
        answerMenuLayout = findViewById(R.id.answer_menu_layout)
        agreeButton = findViewById(R.id.agree)
        rejectButton = findViewById(R.id.reject)
        cameraButton = findViewById(R.id.camera)
        cameraOpenIcon = findViewById(R.id.camera_open_icon)
        micButton = findViewById(R.id.mic_layout)
        mic = findViewById(R.id.mic)
        hungupButton = findViewById(R.id.hungup)
        speakerButton = findViewById(R.id.speaker_layout)
        speaker = findViewById(R.id.speaker)

        // Throws if the avatar is null; onCreate catches this and reports SDK_ERROR.
        val callUserAvatarUrl = userInfoModel.avatar!!
        if (callUserAvatarUrl.contains("file:///data")||callUserAvatarUrl.contains("file:///storage")){
            Glide.with(this)
                .load(Uri.parse(callUserAvatarUrl))
                .apply(RequestOptions.bitmapTransform(GlideBlurTransformation(this)))
                .into(findViewById(R.id.background))
        }else if (callUserAvatarUrl.contains("storage")){
            val uri: Uri = Uri.fromFile(File(callUserAvatarUrl))
            Glide.with(this)
                .load(uri)
                .apply(RequestOptions.bitmapTransform(GlideBlurTransformation(this)))
                .into(findViewById(R.id.background))
        }
        else{
            Glide.with(this)
                .load(callUserAvatarUrl)
                .apply(RequestOptions.bitmapTransform(GlideBlurTransformation(this)))
                .into(findViewById(R.id.background))
        }



        // Throws when either the model or its avatar is null; the same three-way source check
        // follows, with a circle crop instead of blur.
        val userAvatarUrl = callUserInfoModel?.avatar!!
        if (userAvatarUrl.contains("file:///data")||userAvatarUrl.contains("file:///storage")){
            Glide.with(this)
                .load(Uri.parse(userAvatarUrl))
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(findViewById(R.id.avatar))
        }else if (userAvatarUrl.contains("storage")){
            val uri: Uri = Uri.fromFile(File(userAvatarUrl))
            Glide.with(this)
                .load(uri)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(findViewById(R.id.avatar))
        }
        else{
            Glide.with(this)
                .load(userAvatarUrl)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(findViewById(R.id.avatar))
        }

        // The incoming side sees the invite text and the answer/reject row; the caller sees the
        // "calling" text and the footer controls, with the call-type label hidden.
        if (type != "call") {
            sideTips.text = "对方邀请您进行"
            callTypeTips.text = "视频通话"
            sideNickname.text = callUserInfoModel?.nickname
            footerMenuLayout.visibility = View.GONE
            answerMenuLayout.visibility = View.VISIBLE
        } else {
            footerMenuLayout.visibility = View.VISIBLE
            answerMenuLayout.visibility = View.GONE
            sideTips.text = "呼叫中..."
            sideNickname.text = callUserInfoModel?.nickname
            callTypeTips.visibility = View.GONE
        }

        // The caller hears callRing and every other type hears answerRing.
        IMediaPlayer.playSound(if (type == "call") callRing else answerRing)
        if (type == "answer") {
            val vibrator = getSystemService(Service.VIBRATOR_SERVICE) as Vibrator
            val pattern = longArrayOf(2000, 2000) // 等待时长、振动时长
            // With repeat index 0 the pattern (wait 2000 ms, vibrate 2000 ms) loops until cancel()
            // is called in reject, startPublish or onDestroy.
            vibrator.vibrate(pattern, 0) // 0表示重复振动
        }
    }

    private fun initListener() {
        // Minimizes the call on demand: it explains the overlay permission if needed, then shows
        // the floating window whether or not permission was granted. When permission is denied, it
        // also reports PERMISSION_DENIED and moves the task back.
        floatWindowButton.delayClick {
            requestWindowPermission = true
            PermissionX.init(this)
                .permissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
                .onExplainRequestReason { scope: ExplainScope, deniedList: List<String>?, shouldRequest: Boolean ->
                    scope.showRequestReasonDialog(
                        deniedList!!,
                        "最小化视频需要开启系统悬浮窗，请在设置界面允许当前应用显示在其他应用之上",
                        "去设置",
                        "拒绝"
                    )
                }
                .request { allGranted: Boolean, grantedList: List<String?>, deniedList: List<String?> ->
                    if (allGranted) {
                        createAndShowFloatWindow(null, this.application)
                    }else{
                        createAndShowFloatWindow(YeIMCallKit.absSDKInstance.context as Activity, null)
                        Toast.makeText(this,"系统悬浮窗权限未开启: $deniedList",Toast.LENGTH_LONG).show()
                        YeIMCallKit.sendJSCallBack(
                            CallbackStatusCode.PERMISSION_DENIED,
                            "permission denied, please check Manifest.permission.SYSTEM_ALERT_WINDOW")
                    }
                    moveTaskToBack(true);
                    requestWindowPermission = false
                }
        }
        // Does nothing when no local camera track is published yet; switchCamera receives null
        // when the current position is neither front nor back.
        cameraTurn.delayClick {
            val track =
                room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
                    ?: return@delayClick
            val newPosition = when (track.options.position) {
                CameraPosition.FRONT -> CameraPosition.BACK
                CameraPosition.BACK -> CameraPosition.FRONT
                else -> null // front/back not available
            }
            track.switchCamera(position = newPosition)
        }
        // agreeCall runs in lifecycleScope, so it is cancelled if the activity is destroyed first.
        agreeButton.delayClick {
            if (!connected) {
                Toast.makeText(this, "房间还未连接成功，请等待几秒", Toast.LENGTH_LONG).show()
                return@delayClick
            }
            lifecycleScope.launch {
                agreeCall(this@VideoCallActivity)
            }
        }
        // Ringtone and vibration are stopped before rejecting, and any error there is swallowed so
        // that rejectCall still runs.
        rejectButton.delayClick {
            try {
                IMediaPlayer.pause()
                IMediaPlayer.release()
                (getSystemService(Service.VIBRATOR_SERVICE) as Vibrator).cancel()
            } catch (e: Exception) {
            }
            lifecycleScope.launch {
                rejectCall(this@VideoCallActivity)
            }
        }
        // Blocked until remote video has arrived, because the camera is only published once both
        // sides are talking.
        cameraButton.delayClick {
            if (!isRemoteStartPublish){
                Toast.makeText(this,"请等待双方通话后再操作",Toast.LENGTH_SHORT).show()
                return@delayClick
            }
            // Toggled before syncCameraEnabled starts, so the coroutine sees the new value. The
            // preview box follows showCamera, while the button below follows isCameraEnabled.
            showCamera = !showCamera
            lifecycleScope.launch {
                syncCameraEnabled(this@VideoCallActivity)
            }
            if (showCamera) {
                windowVideoLayout.visibility = View.VISIBLE
            } else {
                windowVideoLayout.visibility = View.GONE
            }
            if (room.localParticipant.isCameraEnabled) {
                cameraButton.setBackgroundResource(R.drawable.shape_media_circle_on)
                cameraOpenIcon.setImageResource(R.mipmap.camera_v2)
                Toast.makeText(this, "已开启摄像头", Toast.LENGTH_SHORT).show()
            } else {
                cameraButton.setBackgroundResource(R.drawable.shape_media_circle)
                cameraOpenIcon.setImageResource(R.mipmap.camera)
                Toast.makeText(this, "已关闭摄像头", Toast.LENGTH_SHORT).show()
            }
        }

        // The button's icon and toast follow micState right away, without waiting for
        // syncMicrophoneEnabled to finish.
        micButton.delayClick {
            if (!isRemoteStartPublish){
                Toast.makeText(this,"请等待双方通话后再操作",Toast.LENGTH_SHORT).show()
                return@delayClick
            }
            micState = !micState
            lifecycleScope.launch {
                syncMicrophoneEnabled(this@VideoCallActivity)
            }
            if (micState) {
                micButton.setBackgroundResource(R.drawable.shape_media_circle_on)
                mic.setImageResource(R.mipmap.mic)
                Toast.makeText(this, "已开启麦克风", Toast.LENGTH_SHORT).show()
            } else {
                micButton.setBackgroundResource(R.drawable.shape_media_circle)
                mic.setImageResource(R.mipmap.mic_close)
                Toast.makeText(this, "已关闭麦克风", Toast.LENGTH_SHORT).show()
            }
        }
        // Uses a plain click listener rather than delayClick, so rapid taps flip speakerState on
        // every tap.
        speakerButton.setOnClickListener {
            speakerState = !speakerState
            // speakerState true selects the speaker and false the first other output (a headset
            // before the earpiece). speakerState starts true to match the device chosen in
            // connectToRoom.
            val devices = audioHandler.availableAudioDevices
            if (speakerState) {
                speakerButton.setBackgroundResource(R.drawable.shape_media_circle_on)
                speaker.setImageResource(R.mipmap.speaker_close)
                audioHandler.selectDevice(devices.firstOrNull { it is AudioDevice.Speakerphone })
                Toast.makeText(this, "已切换为扬声器接听", Toast.LENGTH_SHORT).show()
            } else {
                speakerButton.setBackgroundResource(R.drawable.shape_media_circle)
                speaker.setImageResource(R.mipmap.speaker_ear)
                audioHandler.selectDevice(devices.firstOrNull { it !is AudioDevice.Speakerphone })
                Toast.makeText(this, "已切换为听筒接听", Toast.LENGTH_SHORT).show()
            }
        }
        // The hang-up message is launched in a coroutine, and the callback and finish follow at
        // once. The duration is the chronometer's elapsed milliseconds divided by 1000; for
        // example, base 100000 and now 165500 give 65 s.
        hungupButton.delayClick {
            lifecycleScope.launch {
                sendHangupMessage()
            }
            var duration = (SystemClock.elapsedRealtime() - chronometer.base) / 1000
            // Before remote video starts, the chronometer base is not the talk start, so the
            // duration is reported as 0.
            if (!isRemoteStartPublish) {
                duration = 0
            }
            YeIMCallKit.sendJSCallBack(
                CallbackStatusCode.HANG_UP,"call hung up", hashMapOf("duration" to duration.toInt()))
            finish()
        }
    }

    //启动呼叫定时器，60秒未接通则取消
    private fun startCallTimer() {
        // The first tick runs at once and then every 1000 ms on the Timer's own thread. The tick
        // that sees currentSecond of 60 (about 60 s after connecting) reports no answer and
        // finishes.
        callTimer = Timer()
        currentSecond = 0
        timerTask = object : TimerTask() {
            override fun run() {
                if (currentSecond >= 60) {
                    YeIMCallKit.sendJSCallBack(CallbackStatusCode.ROOM_NO_PERSON_HANG_UP,"no answer", hashMapOf("duration" to 0))
                    finish()
                }
                currentSecond++
            }
        }
        callTimer.schedule(timerTask, 0, 1000)
    }

    /**
     * Catches Throwable because the lateinit timer fields are unset if startCallTimer never ran,
     * for example when onDestroy follows a failed connect.
     */
    internal fun cancelCallTimer() {
        try {
            timerTask.cancel()
            callTimer.cancel()
        }catch (e:Throwable){
            e.printStackTrace()
        }

    }

    /**
     * Exactly one of activity or application is expected to be non-null, chosen by whether overlay
     * permission was granted. What the window shows depends on the call state: the remote video
     * once it is published, a cover with a synced timer if published but no track is kept, and a
     * plain cover before the call starts.
     */
    private fun createAndShowFloatWindow(activity: Activity?, application: Application?) {
        if (floatWindow != null) {
            if (floatWindow!!.isShowing()) {
                return
            }
        }
        if (floatWindowShow){
            return;
        }
        floatWindowShow = true
        val windowHeight = ScreenUtil.getScrRealHeight(this)
        floatWindow = if (application != null) {
            EasyWindow<EasyWindow<*>>(application)
        } else {
            EasyWindow<EasyWindow<*>>(activity!!)
        }
        floatWindow!!.setContentView(R.layout.float_window)
            .setAnimStyle(0)
        val floatVideo = floatWindow!!.findViewById<SurfaceViewRenderer>(R.id.float_video)
        val floatVideoCover = floatWindow!!.findViewById<LinearLayout>(R.id.first)
        val chronometerLayout = floatWindow!!.findViewById<LinearLayout>(R.id.chronometer_layout)
        val chronometer = floatWindow!!.findViewById<Chronometer>(R.id.chronometer)

        // The renderer must be initialised against the room before a track can draw into it.
        room.initVideoRenderer(floatVideo)
        floatVideo.setMirror(false)
        if (isRemoteStartPublish) {
            val videoTrack = remoteVideoTrack
            if (videoTrack != null) {
                floatVideo.visibility = View.VISIBLE
                //设置圆角
                floatVideo.outlineProvider = FloatWindowOutlineProvider()
                floatVideo.clipToOutline = true
                videoTrack.addRenderer(floatVideo)
            } else {
                floatVideoCover.visibility = View.VISIBLE
                chronometerLayout.visibility = View.VISIBLE
                // Copying the base makes the floating timer show the same elapsed time as the main
                // one.
                chronometer.base =this.chronometer.base
                chronometer.start()
            }
        } else {
            floatVideoCover.visibility = View.VISIBLE
        }
        // Dragging springs back horizontally to a screen edge; the window starts at the bottom
        // end, 30 px in and a third of the real screen height up.
        floatWindow!!.setDraggable(SpringDraggable(LinearLayout.HORIZONTAL))
            .setGravity(Gravity.BOTTOM or Gravity.END)
            .setXOffset(30)
            .setYOffset(windowHeight / 3)
            .setOnClickListener(
                R.id.float_video,
                EasyWindow.OnClickListener<View> { window, _ ->
                    window.startActivity(this@VideoCallActivity::class.java)
                    window.cancel()
                    floatWindowShow = false
                })
            .setOnClickListener(
                R.id.first,
                EasyWindow.OnClickListener<View> { window, _ ->
                    window.startActivity(this@VideoCallActivity::class.java)
                    window.cancel()
                    floatWindowShow = false
                })
        floatWindow!!.show()
    }

    /**
     * The permission request completes asynchronously, so the room is only built in the granted
     * branch; a denial reports PERMISSION_DENIED and closes the call.
     */
    fun startRTC() {
        // Check audio and video permissions
        PermissionX.init(this)
            .permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            .request { allGranted: Boolean, grantedList: List<String?>?, deniedList: List<String?>? ->
                if (allGranted) {
                    initCallKit()
                } else {
                    Toast.makeText(this, "您已禁止权限，请自行前往开启麦克风和相机权限", Toast.LENGTH_LONG)
                        .show()
                    YeIMCallKit.sendJSCallBack(
                        CallbackStatusCode.PERMISSION_DENIED,
                        "permission denied, please check camera and microphone permissions"
                    )
                    finish()
                }
            }
    }

    /**
     * Turns the intent options into RoomOptions, with adaptiveStream and dynacast off and VP8 as
     * the codec. Example: "HD" takes both capture and encoding from VideoPreset169.HD, while "4K"
     * matches no branch and keeps QHD.
     */
    @SuppressLint("CheckResult")
    private fun initCallKit() {
        audioHandler = AudioSwitchHandler(context = application)
        val videoOptionsPos = if (videoOptionsPosition == "back")
            CameraPosition.BACK else CameraPosition.FRONT
        var videoOptionsCapture: VideoCaptureParameter = VideoPreset169.QHD.capture
        var videoOptionsEncoder: VideoEncoding = VideoPreset169.QHD.encoding
        if (videoOptionsEncoding == "QVGA") {
            videoOptionsCapture = VideoPreset169.QVGA.capture
            videoOptionsEncoder = VideoPreset169.QVGA.encoding
        } else if (videoOptionsEncoding == "VGA") {
            videoOptionsCapture = VideoPreset169.VGA.capture
            videoOptionsEncoder = VideoPreset169.VGA.encoding
        } else if (videoOptionsEncoding == "QHD") {
            videoOptionsCapture = VideoPreset169.QHD.capture
            videoOptionsEncoder = VideoPreset169.QHD.encoding
        } else if (videoOptionsEncoding == "HD") {
            videoOptionsCapture = VideoPreset169.HD.capture
            videoOptionsEncoder = VideoPreset169.HD.encoding
        } else if (videoOptionsEncoding == "FHD") {
            videoOptionsCapture = VideoPreset169.FHD.capture
            videoOptionsEncoder = VideoPreset169.FHD.encoding
        }
        val audioOptions = LocalAudioTrackOptions(
            noiseSuppression = noiseSuppression,
            echoCancellation = echoCancellation,
            autoGainControl = autoGainControl,
            highPassFilter = highPassFilter,
            typingNoiseDetection = typingNoiseDetection
        )
        val videoOptions = LocalVideoTrackOptions(
            position = videoOptionsPos,
            captureParams = videoOptionsCapture
        )
        val audioPublisherDefaults = AudioTrackPublishDefaults(
            audioBitrate = audioOptionsBitrate,
            dtx = audioOptionsDtx
        )
        val videoPublisherDefaults =
            VideoTrackPublishDefaults(
                videoEncoding = videoOptionsEncoder,
                videoCodec = VideoCodec.VP8.codecName
            )
        val roomOptions = RoomOptions(
            adaptiveStream = false,
            dynacast = false,
            audioTrackCaptureDefaults = audioOptions,
            videoTrackCaptureDefaults = videoOptions,
            audioTrackPublishDefaults = audioPublisherDefaults,
            videoTrackPublishDefaults = videoPublisherDefaults
        )
        // The room uses the same audioHandler as the speaker button; both renderers are
        // initialised before any track can attach to them.
        room = LiveKit.create(
            appContext = applicationContext,
            options = roomOptions,
            overrides = LiveKitOverrides(audioHandler = audioHandler)
        )
        room.initVideoRenderer(fullVideo)
        room.initVideoRenderer(windowVideo)
        connectToRoom()
    }

    private fun connectToRoom() {
        lifecycleScope.launch {
            // collectRoomEvents runs as a sibling coroutine and starts before the connect call.
            launch {
                collectRoomEvents(this@VideoCallActivity)
            }
            try {
                room.connect(wsURL, token)
                // markConnectedAfterDelay runs on the IO dispatcher after the connection is up. The call
                // timer starts only once it returns.
                withContext(Dispatchers.IO) {
                    markConnectedAfterDelay(this@VideoCallActivity)
                }
                startCallTimer()
                val devices = audioHandler.availableAudioDevices
                // The speaker matches the initial speakerState of true.
                audioHandler.selectDevice(devices.firstOrNull { it is AudioDevice.Speakerphone })
                launch {
                    collectLocalParticipantEvents(this@VideoCallActivity)
                }
            } catch (error: Throwable) {
                // Token errors are recognised by their message text, and host, timeout or argument
                // exceptions by their type. For example, an unknown host gives WSURL_ERROR;
                // anything else gives CONNECT_ERROR.
                Log.e("room connect err", "" + error.message)
                error.printStackTrace()
                val errMsg = error.message.toString()
                if (errMsg == "invalid authorization token" || errMsg.contains("invalid token")) {
                    YeIMCallKit.sendJSCallBack(CallbackStatusCode.TOKEN_INVALID,error.message)
                } else if(error is UnknownHostException || error is SocketTimeoutException || error is IllegalArgumentException) {
                    YeIMCallKit.sendJSCallBack(CallbackStatusCode.WSURL_ERROR,error.message)
                } else{
                    YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR,error.message)
                }
                finish()
            }
        }
    }

    /**
     * Stops the ring and vibration, then publishes the microphone and camera; onTrackSubscribed
     * calls it for the caller and onDataReceived calls it on "agree".
     */
    internal fun startPublish() {
        lifecycleScope.launch {
            try {
                IMediaPlayer.pause()
                (getSystemService(Service.VIBRATOR_SERVICE) as Vibrator).cancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            room.localParticipant.setMicrophoneEnabled(true)
            room.localParticipant.setCameraEnabled(true)
        }
    }

    /**
     * Only the CAMERA publication is drawn, into the small local preview.
     */
    internal fun onLocalTrackPublished(it: ParticipantEvent.LocalTrackPublished) {
        Log.e("TAG", "onLocalTrackPublished: 本地视频流开启后显示小窗 ")
        if (it.publication.source == Track.Source.CAMERA) {
            val videoTrack = (it.publication.track) as VideoTrack
            videoTrack.addRenderer(windowVideo)
        }
    }

    /**
     * Acts only for the tracked remote participant and checks its camera state rather than the
     * muted track, so muting audio still shows the avatar if the camera happens to be off.
     */
    internal fun onTrackMuted(it: RoomEvent.TrackMuted) {
        if (it.participant.sid == remoteParticipant.sid) {
            if (!it.participant.isCameraEnabled) {
                background.visibility = View.VISIBLE
                maskView.visibility = View.VISIBLE
            } else {
                background.visibility = View.GONE
                maskView.visibility = View.GONE
            }
        }
    }

    /**
     * Same camera-based check as onTrackMuted, so a remote unmute hides the blurred avatar only
     * when the remote camera is enabled.
     */
    internal fun onTrackUnmuted(it: RoomEvent.TrackUnmuted) {
        if (it.participant.sid == remoteParticipant.sid) {
            if (!it.participant.isCameraEnabled) {
                background.visibility = View.VISIBLE
                maskView.visibility = View.VISIBLE
            } else {
                background.visibility = View.GONE
                maskView.visibility = View.GONE
            }
        }
    }

    /**
     * The payload is UTF-8 JSON parsed into RoomMessage; only the types "reject", "agree" and
     * "hungup" are acted on, and others are ignored.
     */
    internal fun onDataReceived(it: RoomEvent.DataReceived) {
        val receivedMessage =
            JSONObject.parseObject(String(it.data, Charsets.UTF_8), RoomMessage::class.java)
        Log.e("TAG", "收到远端消息：" + receivedMessage.type)
        if (receivedMessage.type == "reject") {
            YeIMCallKit.sendJSCallBack(CallbackStatusCode.CALL_REJECT,"call rejected")
            finish()
        } else if (receivedMessage.type == "agree") {
            //对方同意通话，则启动发布视频流
            cancelCallTimer()
            startPublish()
            sideTips.text = "正在建立通话连接..."
            YeIMCallKit.sendJSCallBack(CallbackStatusCode.START_TALKING,"start talking")
        } else if (receivedMessage.type == "hungup") {
            var duration = (SystemClock.elapsedRealtime() - chronometer.base) / 1000
            if (!isRemoteStartPublish) {
                duration = 0
            }
            YeIMCallKit.sendJSCallBack(CallbackStatusCode.HANG_UP,"call hung up", hashMapOf("duration" to duration.toInt()))
            finish()
        }
    }

    internal fun onConnectionQualityChanged(it: RoomEvent.ConnectionQualityChanged) {
        // Both POOR and UNKNOWN quality trigger the warning toast.
        if (it.quality == ConnectionQuality.POOR || it.quality == ConnectionQuality.UNKNOWN) {
            Toast.makeText(this, "当前通话网络连接质量不佳", Toast.LENGTH_LONG).show()
        }
    }

    internal fun onDisconnected(it: RoomEvent.Disconnected) {
        Toast.makeText(this, "网络连接异常，通话已结束", Toast.LENGTH_LONG).show()
        // Same duration rule as the hang-up button: 0 until remote video has started.
        var duration = (SystemClock.elapsedRealtime() - chronometer.base) / 1000
        if (!isRemoteStartPublish) {
            duration = 0
        }
        YeIMCallKit.sendJSCallBack(CallbackStatusCode.EXCEPTION_HANG_UP,"call abnormal hung up:"+it.reason, hashMapOf("duration" to duration.toInt()))
        finish()
    }

    internal fun onParticipantDisconnected(it: RoomEvent.ParticipantDisconnected) {
        // While the room is reconnecting, a participant dropping out only triggers a warning and
        // the call is kept.
        if (room.state == Room.State.RECONNECTING) {
            Toast.makeText(this, "当前通话网络连接质量不佳", Toast.LENGTH_LONG).show()
            return
        }
        if (this::remoteParticipant.isInitialized && remoteParticipant.identity == it.participant.identity) {
            // The other side left the room without a hang-up message, so the call ends here too.
            if (isFinishing) return
            val duration = (SystemClock.elapsedRealtime() - chronometer.base) / 1000
            YeIMCallKit.sendJSCallBack(CallbackStatusCode.ROOM_NO_PERSON_HANG_UP,"the other side left", hashMapOf("duration" to duration.toInt()))
            finish()
        }
    }

    internal fun onTrackUnSubscribed(it: RoomEvent.TrackUnsubscribed) {
        // isRemoteStartPublish is checked first, so remoteParticipant is only read once it has
        // been set; resetting the flag lets a later video track run the setup again.
        if (isRemoteStartPublish && it.track is VideoTrack && remoteParticipant.identity == it.participant.identity) {
            isRemoteStartPublish = false;
        }

    }

    internal fun onTrackSubscribed(it: RoomEvent.TrackSubscribed) {
        // Only the first video track while no remote video is active sets up the call screen;
        // audio tracks and later video tracks are ignored.
        if (isRemoteStartPublish) {
            return;
        }
        val track = it.track
        if (track is VideoTrack) {
            Log.e("tag", "onTrackSubscribed: 远端用户：" + it.participant.identity + "进入房间")
            isRemoteStartPublish = true;
            remoteParticipant = it.participant

            //开启全屏视频渲染并隐藏主叫者资料信息
            sideLayout.visibility = View.GONE
            background.visibility = View.GONE
            maskView.visibility = View.GONE
            fullVideo.visibility = View.VISIBLE
            track.addRenderer(fullVideo)

            remoteVideoTrack = track;

            windowVideoLayout.visibility = View.VISIBLE

            footerMenuLayout.visibility = View.VISIBLE
            answerMenuLayout.visibility = View.GONE

            //开启通话时长计数
            chronometer.base = SystemClock.elapsedRealtime()
            chronometerLayout.visibility = View.VISIBLE
            chronometer.start()

            // The caller publishes only once remote video arrives; the callee publishes through
            // the "agree" path instead.
            if (type == "call" && !room.localParticipant.isCameraEnabled) {
                //主叫开启发布
                startPublish()
            }
        }
    }

    /**
     * Every finish() in this class, including the broadcast receiver's, goes through here, setting
     * the flag before the task is removed from recents.
     */
    override fun finish() {
        finish = true
        super.finishAndRemoveTask();
    }

    /**
     * Each release step sits in its own try, so a failure, such as an unset room after denied
     * permission, does not skip the rest; hungupRing is played last.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            room.disconnect()
            room.release()
            chronometer.stop()
        }catch (e:Exception){
            e.printStackTrace()
        }
        try {
            cancelCallTimer()
        }catch (e:Exception){}
        try {
            IMediaPlayer.pause()
            IMediaPlayer.release()
        } catch (e: Exception) {}
        try {
            (getSystemService(Service.VIBRATOR_SERVICE) as Vibrator).cancel()
        } catch (e: Exception) {}
        try {
            chronometer.stop()
        }catch (e:Exception){}
        try {
            if (floatWindow != null) {
                if (floatWindow!!.isShowing()) {
                    if (floatWindow != null) {
                        val floatLayout = floatWindow!!.findViewById<LinearLayout>(R.id.float_layout)
                        if (floatLayout != null) {
                            floatLayout.setBackgroundColor(Color.TRANSPARENT)
                        }
                    }
                    if (floatWindow != null) {
                        floatWindow!!.cancel()
                    }
                    floatWindow = null
                }
            }

        }catch (e:Exception){}
        try {
            IMediaPlayer.playSound(hungupRing, false)
            if (mRecevier!=null){
                unregisterReceiver(mRecevier)
            }

        } catch (e: Exception) { }
    }
    /**
     * Back presses are ignored, so the call ends only through its buttons, events or the finish
     * broadcast.
     */
    override fun onBackPressed() {
        return
    }

    /**
     * Registers for the "BoreSeven" action; the matching unregister is in onDestroy.
     */
    private fun registerFinishReciver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("BoreSeven")
        registerReceiver(mRecevier, intentFilter)
    }

    private inner class FinishActivityRecevier : BroadcastReceiver() {
        /**
         * Finishes only when the delivered context is a VideoCallActivity; otherwise the broadcast
         * has no effect.
         */
        override fun onReceive(context: Context?, intent: Intent) {
            if ("BoreSeven" == intent.action) {
                val activity = context as? VideoCallActivity
                activity?.finish()
            }
        }
    }
}
