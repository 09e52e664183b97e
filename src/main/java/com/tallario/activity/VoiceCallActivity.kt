/*
 * Runs a one-to-one voice call screen on a LiveKit room. onCreate reads call settings and both
 * user profiles from the launching Intent, shows either the outgoing or the incoming layout, asks
 * for microphone permission, and only then creates and connects the room. Peers coordinate through
 * data messages of type agree, reject and hungup, and each outcome is reported through
 * YeIMCallKit.sendJSCallBack, with a duration in seconds where a call ends. While the screen is
 * stopped a draggable floating window stands in for it, a 60 second timer ends an unanswered call,
 * and onDestroy releases the room, sound, vibration, timer, window and broadcast receiver.
 */
package com.tallario.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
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
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.hjq.window.EasyWindow
import com.hjq.window.draggable.SpringDraggable
import com.permissionx.guolindev.PermissionX
import com.tallario.YeIMCallKit
import com.tallario.constant.CallbackStatusCode
import com.tallario.model.RoomMessage
import com.tallario.model.UserInfoModel
import com.tallario.utils.GlideBlurTransformation
import com.tallario.utils.IMediaPlayer
import com.tallario.utils.ScreenUtil
import com.tallario.utils.delayClick
import com.tallario.yeim_callkit.R
import com.twilio.audioswitch.AudioDevice
import com.zackratos.ultimatebarx.ultimatebarx.navigationBar
import com.zackratos.ultimatebarx.ultimatebarx.statusBar

import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrackOptions

import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Timer
import java.util.TimerTask

import kotlin.text.Charsets

import kotlinx.coroutines.launch

class VoiceCallActivity : AppCompatActivity() {

    lateinit var background: ImageView
    lateinit var maskView: View
    lateinit var floatWindowButton: ImageView
    lateinit var speaker: ImageView
    lateinit var mic: ImageView

    lateinit var chronometer: Chronometer
    lateinit var sideLayout: LinearLayout
    lateinit var sideTips: TextView
    lateinit var sideNickname: TextView
    lateinit var callTypeTips: TextView
    lateinit var footerMenuLayout: LinearLayout
    lateinit var answerMenuLayout: LinearLayout
    lateinit var agreeButton: LinearLayout
    lateinit var rejectButton: LinearLayout
    lateinit var micButton: LinearLayout
    lateinit var speakerButton: LinearLayout
    lateinit var hungupButton: LinearLayout

    /**
     * Set while a floating window is being built or shown, so a second one is not created, and
     * cleared whenever that window is dismissed by a tap or by onStart.
     */
    private var floatWindowShow = false

    lateinit var wsURL: String
    lateinit var token: String

    var callUserInfoModel: UserInfoModel? = null
    lateinit var userInfoModel: UserInfoModel
    lateinit var type: String

    /**
     * Defaults kept when the Intent lacks the matching extra; the bitrate and dtx values go to
     * AudioTrackPublishDefaults, the other flags to LocalAudioTrackOptions.
     */
    var audioOptionsBitrate = 10000
    var audioOptionsDtx = true
    var noiseSuppression = true
    var echoCancellation = true
    var autoGainControl = true
    var highPassFilter = true
    var typingNoiseDetection = true

    /**
     * Sound sources handed to IMediaPlayer.playSound; each is an empty string when its extra is
     * missing.
     */
    var callRing = ""
    var answerRing = ""
    var hungupRing = ""

    lateinit var audioHandler: AudioSwitchHandler
    /**
     * Set by the overridden finish(), so onStop does not offer a floating window for a screen that
     * is closing.
     */
    private var finish = false

    /**
     * True once the call is in the talking state, after an agree message or the first subscribed
     * remote track. It gates mic toggling, the reported durations and the floating chronometer.
     */
    var isRemoteStartPublish = false
    /**
     * Set only after room.connect returns, and the agree button refuses to act until then.
     */
    var connected = false
    var remoteParticipant: RemoteParticipant? = null

    /**
     * True while the float button's permission request is in flight, so onStop, which runs when
     * another screen covers this one, does not start a second request.
     */
    private var requestWindowPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_call)
        statusBar { transparent() }
        navigationBar { transparent() }
        // The receiver has to exist before registerFinishReciver, which passes mRecevier to
        // registerReceiver.
        mRecevier = FinishActivityRecevier()
        registerFinishReciver()
        // The setup steps run in this order because initView reads type and the user models that
        // initArgs fills. Any throw from them, for example a null avatar hitting a !!, reports
        // SDK_ERROR with the message and closes the screen.
        try {
            initArgs()
            initView()
            startRTC()
            initListener()
            isLaunch = true
        } catch (e: Throwable) {
            e.printStackTrace()
            YeIMCallKit.sendJSCallBack(CallbackStatusCode.SDK_ERROR, e.message)
            finish()
        }
    }

    /**
     * Counts onStart calls minus onStop calls: 1 means the screen is visible, 0 means it is
     * stopped.
     */
    private var mFinalCount = 0 //onStart 与 onStop 计数
    private var isLaunch = false


    override fun onStart() {
        super.onStart()
        mFinalCount++
        if (mFinalCount == 1 && floatWindow != null) {
            if (floatWindow!!.isShowing) {
                floatWindow?.findViewById<LinearLayout>(R.id.float_layout)
                    ?.setBackgroundColor(Color.TRANSPARENT)
                floatWindow?.cancel()
                floatWindow = null
                floatWindowShow = false
            }
        }
    }

    /**
     * Back presses are swallowed, so the call can only be left through the buttons, a remote
     * message, a disconnect, the timer or the finish broadcast.
     */
    override fun onBackPressed() {
        //不允许返回事件
    }

    override fun onStop() {
        super.onStop()
        mFinalCount--
        if (mFinalCount == 0 && !finish && !isLockScreenOn()) {
            if (floatWindow?.isShowing == true) {
                return
            }
            // With overlay permission the window is created on the Application and can show over
            // other apps. Without it, the window is attached to the activity held by the SDK
            // instance. The task is moved to the back in either case.
            if (!requestWindowPermission) {
                PermissionX.init(this).permissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            createAndShowFloatWindow(null, application)
                        } else {
                            createAndShowFloatWindow(YeIMCallKit.absSDKInstance.context as Activity, null)
                        }
                        moveTaskToBack(true)
                    }
            }
        }
    }

    /**
     * inKeyguardRestrictedInputMode is true while the keyguard is showing.
     */
    fun isLockScreenOn(): Boolean {
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        return km.inKeyguardRestrictedInputMode()
    }


    /**
     * getStringExtra(...).toString() turns a missing extra into the four-letter text "null" rather
     * than a Kotlin null, so wsURL, type and token are always non-null strings.
     */
    private fun initArgs() {
        wsURL = intent.getStringExtra("wsURL").toString()
        type = intent.getStringExtra("type").toString()
        token = intent.getStringExtra("token").toString()
        userInfoModel = JSONObject.parseObject(
            intent.getStringExtra("userInfo").toString(),
            UserInfoModel::class.java
        )
        callUserInfoModel = JSONObject.parseObject(
            intent.getStringExtra("callerUserInfo").toString(),
            UserInfoModel::class.java
        )

        // Each read passes the field's current value as its default, so the initializers above act
        // as fallbacks; with no "audioOptions-bitrate" extra the bitrate stays 10000.
        audioOptionsBitrate = intent.getIntExtra("audioOptions-bitrate", audioOptionsBitrate)
        audioOptionsDtx = intent.getBooleanExtra("audioOptions-dtx", audioOptionsDtx)
        noiseSuppression =
            intent.getBooleanExtra("audioOptions-noiseSuppression", noiseSuppression)
        echoCancellation = intent.getBooleanExtra("audioOptions-echoCancellation", echoCancellation)
        autoGainControl = intent.getBooleanExtra("audioOptions-autoGainControl", autoGainControl)
        highPassFilter = intent.getBooleanExtra("audioOptions-highPassFilter", highPassFilter)
        typingNoiseDetection =
            intent.getBooleanExtra("audioOptions-typingNoiseDetection", typingNoiseDetection)

        callRing = intent.getStringExtra("callRing").orEmpty()
        answerRing = intent.getStringExtra("answerRing").orEmpty()
        hungupRing = intent.getStringExtra("hungupRing").orEmpty()
    }

    @SuppressLint("NewApi")
    private fun initView() {
        background = findViewById(R.id.background)
        maskView = findViewById(R.id.mask_view)
        floatWindowButton = findViewById(R.id.float_window)
        chronometer = findViewById(R.id.chronometer)
        sideLayout = findViewById(R.id.side_layout)
        sideTips = findViewById(R.id.side_tips)
        sideNickname = findViewById(R.id.side_nickname)
        callTypeTips = findViewById(R.id.call_type_tips)
        footerMenuLayout = findViewById(R.id.footer_menu_layout)
        answerMenuLayout = findViewById(R.id.answer_menu_layout)

        agreeButton = findViewById(R.id.agree)
        rejectButton = findViewById(R.id.reject)

        micButton = findViewById(R.id.mic_layout)
        mic = findViewById(R.id.mic)
        speakerButton = findViewById(R.id.speaker_layout)
        speaker = findViewById(R.id.speaker)
        hungupButton = findViewById(R.id.hungup)


        run {
            val headUrl = userInfoModel.avatar
            if (headUrl!!.contains("file:///data") || headUrl.contains("file:///storage")) {
                val imgUri = headUrl.toUri()
                Glide.with(this).load(imgUri)
                    .apply(RequestOptions.bitmapTransform(GlideBlurTransformation(this)))
                    .into(findViewById<ImageView>(R.id.background))
            } else if (headUrl.contains("storage")) {
                val imgUri: Uri = Uri.fromFile(File(headUrl))
                Glide.with(this).load(imgUri)
                    .apply(RequestOptions.bitmapTransform(GlideBlurTransformation(this)))
                    .into(findViewById<ImageView>(R.id.background))
            } else {
                Glide.with(this).load(headUrl)
                    .apply(RequestOptions.bitmapTransform(GlideBlurTransformation(this)))
                    .into(findViewById<ImageView>(R.id.background))
            }
        }


        // Only "call" selects the outgoing layout, with a calling hint and the hang-up footer. Any
        // other value shows the invitation text with the agree and reject buttons.
        if (type == "call") {
            callTypeTips.visibility = View.GONE
            sideTips.text = "呼叫中..."
            sideNickname.text = callUserInfoModel?.nickname
            footerMenuLayout.visibility = View.VISIBLE
            answerMenuLayout.visibility = View.GONE
        } else {
            callTypeTips.text = "语音通话"
            sideTips.text = "对方邀请您进行"
            sideNickname.text = callUserInfoModel?.nickname

            footerMenuLayout.visibility = View.GONE
            answerMenuLayout.visibility = View.VISIBLE
        }

        // Same source rules as the background, but it loads the other party's avatar
        // (callUserInfoModel), circle-cropped, and throws if that model or its avatar is null.
        run {
            val headUrl = callUserInfoModel?.avatar!!
            if (headUrl.contains("file:///data") || headUrl.contains("file:///storage")) {
                val imgUri = headUrl.toUri()
                Glide.with(this).load(imgUri)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(findViewById<ImageView>(R.id.avatar))
            } else if (headUrl.contains("storage")) {
                val imgUri: Uri = Uri.fromFile(File(headUrl))
                Glide.with(this).load(imgUri)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(findViewById<ImageView>(R.id.avatar))
            } else {
                Glide.with(this).load(headUrl)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(findViewById<ImageView>(R.id.avatar))
            }
        }


        // "call" plays callRing and any other type plays answerRing. Vibration runs only for
        // exactly "answer": the pattern waits 2000 ms, vibrates 2000 ms and repeats from index 0.
        // It keeps going until reject, startPublish or onDestroy cancels it.
        IMediaPlayer.playSound(if (type == "call") callRing else answerRing)
        if (type == "answer") {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(longArrayOf(2000, 2000), 0)
        }
    }

    /**
     * micState starts true because startPublish enables the microphone. speakerState starts false,
     * so the first flip in startPublish selects the speaker.
     */
    var micState = true
    var speakerState = false

    private fun initListener() {
        // Asks for overlay permission, explaining the reason if it is denied. It then shows the
        // floating window either over all apps or inside the SDK activity, reports
        // PERMISSION_DENIED on refusal, moves the task back and clears the in-flight flag.
        floatWindowButton.delayClick {
            requestWindowPermission = true
            PermissionX.init(this).permissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
                .onExplainRequestReason { scope, deniedList, _ ->
                    scope.showRequestReasonDialog(
                        deniedList, "最小化视频需要开启系统悬浮窗，请在设置界面允许当前应用显示在其他应用之上", "去设置", "拒绝"
                    )
                }.request { allGranted, _, deniedList ->
                    if (allGranted) {
                        createAndShowFloatWindow(null, application)
                    } else {
                        createAndShowFloatWindow(
                            YeIMCallKit.absSDKInstance.context as Activity, null
                        )
                        Toast.makeText(this, "系统悬浮窗权限未开启: $deniedList", Toast.LENGTH_LONG)
                            .show()
                        YeIMCallKit.sendJSCallBack(
                            CallbackStatusCode.PERMISSION_DENIED,
                            "permission denied, please check Manifest.permission.SYSTEM_ALERT_WINDOW"
                        )
                    }
                    moveTaskToBack(true)
                    requestWindowPermission = false
                }

        }

        // An incoming call can be accepted only after the room connection has succeeded; agreeCall
        // runs in a lifecycle coroutine.
        agreeButton.delayClick {
            if (!connected) {
                Toast.makeText(this@VoiceCallActivity, "房间还未连接成功，请等待几秒", Toast.LENGTH_LONG)
                    .show()
                return@delayClick
            }
            lifecycleScope.launch {
                agreeCall()
            }
        }

        // Ringing and vibration are stopped first, with errors ignored, so rejectCall still runs
        // if either fails.
        rejectButton.delayClick {
            try {
                IMediaPlayer.pause()
                val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                vibrator.cancel()
            } catch (_: Exception) {
            }
            lifecycleScope.launch {
                rejectCall()
            }
        }

        micButton.setOnClickListener {
            // Mic toggling is refused until the remote side has started publishing. micState is
            // flipped before the update is launched, so toggleMicrophone sees the new value.
            if (!isRemoteStartPublish) {
                Toast.makeText(this@VoiceCallActivity, "请等待双方通话后再操作", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            micState = !micState
            lifecycleScope.launch {
                toggleMicrophone()
            }
            if (micState) {
                micButton.setBackgroundResource(R.drawable.shape_media_circle_on)
                mic.setImageResource(R.mipmap.mic)
                Toast.makeText(this@VoiceCallActivity, "已开启麦克风", Toast.LENGTH_SHORT).show()
            } else {
                micButton.setBackgroundResource(R.drawable.shape_media_circle)
                mic.setImageResource(R.mipmap.mic_close)
                Toast.makeText(this@VoiceCallActivity, "已关闭麦克风", Toast.LENGTH_SHORT).show()
            }
        }

        // The speaker choice is made from audioHandler's current device list; for example, with
        // [Earpiece, Speakerphone] the on state picks Speakerphone and the off state picks
        // Earpiece.
        speakerButton.setOnClickListener {
            speakerState = !speakerState
            // The speaker is used for the speaker state and the first other output (a headset
            // before the earpiece) for the earpiece state, matching the toasts.
            val devices = audioHandler.availableAudioDevices
            if (speakerState) {
                speakerButton.setBackgroundResource(R.drawable.shape_media_circle_on)
                speaker.setImageResource(R.mipmap.speaker_close)
                audioHandler.selectDevice(devices.firstOrNull { it is AudioDevice.Speakerphone })
                Toast.makeText(this@VoiceCallActivity, "已切换为扬声器接听", Toast.LENGTH_SHORT).show()
            } else {
                speakerButton.setBackgroundResource(R.drawable.shape_media_circle)
                speaker.setImageResource(R.mipmap.speaker_ear)
                audioHandler.selectDevice(devices.firstOrNull { it !is AudioDevice.Speakerphone })
                Toast.makeText(this@VoiceCallActivity, "已切换为听筒接听", Toast.LENGTH_SHORT).show()
            }
        }

        // hangupCall is launched before the duration is taken from the chronometer: for a base set
        // 95 s ago it reports 95. Before the talking state the reported duration is 0, and the
        // screen then closes.
        hungupButton.delayClick {
            lifecycleScope.launch {
                hangupCall()
            }
            val duration =
                ((SystemClock.elapsedRealtime() - chronometer.base) / 1000).toInt()
            val hungupDuration = if (isRemoteStartPublish) duration else 0
            YeIMCallKit.sendJSCallBack(
                CallbackStatusCode.HANG_UP,
                "call hung up",
                hashMapOf("duration" to hungupDuration)
            )
            finish()
        }

    }

    /**
     * lateinit, so cancelCallTimer can run before startCallTimer has; the resulting
     * UninitializedPropertyAccessException is caught there.
     */
    private lateinit var callTimer: Timer
    private var currentSecond = 0

    /**
     * Runs at once and then every 1000 ms on the Timer's own thread. The first run sees 0, and the
     * run about 60 s later sees 60, reports ROOM_NO_PERSON_HANG_UP with duration 0 and finishes.
     * Counting goes on until cancelCallTimer stops it on agree or in onDestroy.
     */
    private fun startCallTimer() {
        callTimer = Timer()
        currentSecond = 0
        callTimer.schedule(object : TimerTask() {
            override fun run() {
                if (currentSecond >= 60) {
                    YeIMCallKit.sendJSCallBack(
                        CallbackStatusCode.ROOM_NO_PERSON_HANG_UP,
                        "no answer",
                        hashMapOf("duration" to 0)
                    )
                    finish()
                }
                ++currentSecond
            }
        }, 0, 1000)
    }

    /**
     * Called when the remote side agrees and again from onDestroy.
     */
    internal fun cancelCallTimer() {
        try {
            callTimer.cancel()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    var floatWindow: EasyWindow<EasyWindow<*>>? = null


    /**
     * Exactly one of the two arguments is expected: a non-null application gives a window over
     * other apps, otherwise it is bound to the given activity. Both guards return early when a
     * window is already showing or being built.
     */
    private fun createAndShowFloatWindow(activity: Activity?, application: Application?) {
        if (floatWindow?.isShowing == true) {
            return
        }
        if (floatWindowShow) {
            return
        }
        floatWindowShow = true
        val height = ScreenUtil.getScrRealHeight(this)
        floatWindow = (if (application == null) EasyWindow<EasyWindow<*>>(activity) else {
            EasyWindow<EasyWindow<*>>(application)
        }).apply {
            setContentView(R.layout.float_window)
            // 取消动画
            setAnimStyle(0)

            val showLayout = findViewById<LinearLayout>(R.id.first)
            val floatChronometerLayout = findViewById<LinearLayout>(R.id.chronometer_layout)
            val floatChronometer = findViewById<Chronometer>(R.id.chronometer)

            // While talking, the floating chronometer copies the main chronometer's base, so both
            // show the same elapsed time.
            if (isRemoteStartPublish) {
                showLayout.visibility = View.VISIBLE
                floatChronometerLayout.visibility = View.VISIBLE
                floatChronometer.base = this@VoiceCallActivity.chronometer.base
                floatChronometer.start()
            } else {
                showLayout.visibility = View.VISIBLE
            }

            // 设置悬浮窗拖动
            setDraggable(SpringDraggable(LinearLayout.HORIZONTAL))
            // Anchored bottom-end with an x offset of 30 and a y offset of a third of the real
            // screen height, for example 800 on a 2400-high screen.
            setGravity(Gravity.END or Gravity.BOTTOM)
            setXOffset(30)
            setYOffset(height / 3)

            // Tapping either view brings this activity class back, closes the window and clears
            // the flag; onStart then finds no window left to remove.
            setOnClickListener(R.id.float_video) { window, _ ->
                startActivity(this@VoiceCallActivity.javaClass)
                window.cancel()
                floatWindowShow = false
            }

            setOnClickListener(R.id.first) { window, _ ->
                startActivity(this@VoiceCallActivity.javaClass)
                window.cancel()
                floatWindowShow = false
            }

            show()
        }

    }


    @SuppressLint("MissingPermission")
    fun startRTC() {
        // Only RECORD_AUDIO is requested. On refusal the room is never created, PERMISSION_DENIED
        // is reported and the screen closes.
        PermissionX.init(this).permissions(Manifest.permission.RECORD_AUDIO)
            .request { allGranted, _, _ ->
                if (allGranted) {
                    initCallKit()
                } else {
                    Toast.makeText(
                        this@VoiceCallActivity, "您已禁止权限，请自行前往开启麦克风和相机权限", Toast.LENGTH_LONG
                    ).show()
                    YeIMCallKit.sendJSCallBack(
                        CallbackStatusCode.PERMISSION_DENIED,
                        "permission denied, please check microphone permissions"
                    )
                    finish()
                }
            }
    }

    /**
     * Stays uninitialized if microphone permission is refused, which is why onDestroy wraps its
     * use in a try.
     */
    lateinit var room: Room

    /**
     * The same AudioSwitchHandler is given to LiveKit through LiveKitOverrides, so the speaker
     * button and connectToRoom switch the room's own audio output.
     */
    private fun initCallKit() {
        // 创建 AudioSwitchHandler 并启用日志
        audioHandler = AudioSwitchHandler(application)
        audioHandler.loggingEnabled = true

        // Capture options control local audio processing and publish options control bitrate and
        // dtx, all taken from the Intent values read in initArgs.
        val roomOptions = RoomOptions(
            audioTrackCaptureDefaults = LocalAudioTrackOptions(
                noiseSuppression = noiseSuppression,
                echoCancellation = echoCancellation,
                autoGainControl = autoGainControl,
                highPassFilter = highPassFilter,
                typingNoiseDetection = typingNoiseDetection
            ),
            audioTrackPublishDefaults = AudioTrackPublishDefaults(
                audioBitrate = audioOptionsBitrate,
                dtx = audioOptionsDtx
            )
        )

        room = LiveKit.create(
            appContext = applicationContext,
            overrides = LiveKitOverrides(
                audioHandler = audioHandler
            ),
            options = roomOptions
        )

        connectToRoom()
    }

    private fun connectToRoom() {

        // On a successful connect the screen is marked connected, the 60 second no-answer timer
        // starts and output is routed to the speakerphone if one is listed.
        lifecycleScope.launch {

            // Room events are collected in a child coroutine, so room.connect does not wait on it.
            launch {
                connectToRoomEvents()
            }

            try {

                room.connect(wsURL, token)
                connected = true
                startCallTimer()
                val devices = audioHandler.availableAudioDevices
                audioHandler.selectDevice(devices.firstOrNull { it is AudioDevice.Speakerphone })

            } catch (e: Throwable) {
                Log.e("room connect err", "${e.message}")
                e.printStackTrace()
                val errMsg = e.message.toString()
                val invalidToken =
                    errMsg == "invalid authorization token" || errMsg.contains("invalid token")
                if (invalidToken) {
                    YeIMCallKit.sendJSCallBack(CallbackStatusCode.TOKEN_INVALID, e.message)
                } else if (e is UnknownHostException || e is SocketTimeoutException || e is IllegalArgumentException) {
                    YeIMCallKit.sendJSCallBack(CallbackStatusCode.WSURL_ERROR, e.message)
                } else {
                    YeIMCallKit.sendJSCallBack(CallbackStatusCode.CONNECT_ERROR, e.message)
                }
                finish()
                return@launch
            }
        }
    }

    /**
     * Decodes the payload as UTF-8 JSON into RoomMessage. Only the types reject, agree and hungup
     * act, and any other type is logged and ignored.
     */
    internal fun onDataReceived(event: RoomEvent.DataReceived) {
        val message = JSONObject.parseObject(String(event.data, Charsets.UTF_8), RoomMessage::class.java)
        Log.e("TAG", "收到远端消息：" + message.type)
        if (message.type == "reject") {
            YeIMCallKit.sendJSCallBack(CallbackStatusCode.CALL_REJECT, "call rejected")
            finish()
        } else if (message.type == "agree") {
            //对方同意通话
            startPublish()
            cancelCallTimer()
            // Talking time is measured from this moment: the chronometer base is reset to now, and
            // the same base later yields every reported duration.
            sideTips.visibility = View.GONE
            chronometer.apply {
                base = SystemClock.elapsedRealtime()
                visibility = View.VISIBLE
                start()
            }
            isRemoteStartPublish = true
            YeIMCallKit.sendJSCallBack(CallbackStatusCode.START_TALKING, "start talking")
        } else if (message.type == "hungup") {
            // Same duration rule as the hang-up button: whole seconds since the chronometer base,
            // or 0 before talking started.
            val duration =
                ((SystemClock.elapsedRealtime() - chronometer.base) / 1000).toInt()
            val hungupDuration = if (isRemoteStartPublish) duration else 0
            YeIMCallKit.sendJSCallBack(
                CallbackStatusCode.HANG_UP,
                "call hung up",
                hashMapOf("duration" to hungupDuration)
            )
            finish()
        }
    }

    /**
     * Only POOR or UNKNOWN quality shows the warning toast; better levels pass silently.
     */
    internal fun onConnectionQualityChanged(event: RoomEvent.ConnectionQualityChanged) {
        if (event.quality == ConnectionQuality.POOR || event.quality == ConnectionQuality.UNKNOWN) {
            Toast.makeText(this, "当前通话网络连接质量不佳", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Any disconnect of the room counts as an abnormal end, and the reason is appended to the
     * message.
     */
    internal fun onDisconnected(event: RoomEvent.Disconnected) {
        val duration =
            ((SystemClock.elapsedRealtime() - chronometer.base) / 1000).toInt()
        val hungupDuration = if (isRemoteStartPublish) duration else 0
        YeIMCallKit.sendJSCallBack(
            CallbackStatusCode.EXCEPTION_HANG_UP,
            "call abnormal hung up:" + event.reason,
            hashMapOf("duration" to hungupDuration)
        )
        finish()
    }

    internal fun onParticipantConnected(event: RoomEvent.ParticipantConnected) {
        remoteParticipant = event.participant
    }

    /**
     * While the room is reconnecting, a departure only triggers a warning. Otherwise, only the
     * tracked remote participant leaving ends the call, reporting its duration without the
     * zero-before-talking rule.
     */
    internal fun onParticipantDisconnected(event: RoomEvent.ParticipantDisconnected) {
        if (room.state == Room.State.RECONNECTING) {
            Toast.makeText(this@VoiceCallActivity, "当前通话网络连接质量不佳", Toast.LENGTH_LONG).show()
            return
        }
        if (remoteParticipant?.identity == event.participant.identity) {
            // The other side left the room without a hang-up message, so the call ends here too.
            if (isFinishing) return
            val duration = ((SystemClock.elapsedRealtime() - chronometer.base) / 1000).toInt()
            YeIMCallKit.sendJSCallBack(
                CallbackStatusCode.ROOM_NO_PERSON_HANG_UP,
                "the other side left",
                hashMapOf("duration" to duration)
            )
            finish()
        }
    }

    internal fun onTrackMuted(event: RoomEvent.TrackMuted) {
    }

    internal fun onTrackUnmuted(event: RoomEvent.TrackUnmuted) {
    }

    /**
     * Clears the talking flag when the tracked remote participant's track is unsubscribed, which
     * lets the next subscription set it again.
     */
    internal fun onTrackUnSubscribed(event: RoomEvent.TrackUnsubscribed) {
        if (remoteParticipant != null) {
            if (isRemoteStartPublish && remoteParticipant!!.identity == event.participant.identity) {
                isRemoteStartPublish = false
            }
        }

    }

    /**
     * The first subscribed remote track marks the talking state and records its participant; later
     * subscriptions are ignored while the flag stays set.
     */
    internal fun onTrackSubscribed(event: RoomEvent.TrackSubscribed) {
        if (isRemoteStartPublish) {
            return
        }
        Log.e("tag", "onTrackSubscribed: 远端用户：" + event.participant.identity)
        remoteParticipant = event.participant
        isRemoteStartPublish = true
    }

    /**
     * Enables the local microphone and takes the last entry of remoteParticipants as the remote
     * side, which with a single peer is that peer. It then stops ringing and vibration and presses
     * the speaker button.
     */
    internal fun startPublish() {
        lifecycleScope.launch {
            val localParticipant = room.localParticipant
            localParticipant.setMicrophoneEnabled(true)
            if (room.remoteParticipants.isNotEmpty()) {
                room.remoteParticipants.forEach {
                    remoteParticipant = it.value
                }
            }
            try {
                IMediaPlayer.pause()
                val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                vibrator.cancel()
                // This toggles speakerState, which starts false, so the first call selects the
                // speaker and shows it as on.
                speakerButton.callOnClick()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Every close goes through here: the flag stops onStop from showing a floating window, and
     * finishAndRemoveTask also drops the task from recents.
     */
    override fun finish() {
        finish = true
        super.finishAndRemoveTask()
    }

    /**
     * Each cleanup step has its own try, so one failure does not skip the rest; for example, the
     * room never being created when permission was refused. The hang-up sound is played and the
     * finish receiver unregistered last.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            room.disconnect()
            room.release()
            chronometer.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            IMediaPlayer.pause()
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            vibrator.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            cancelCallTimer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            chronometer.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (floatWindow?.isShowing == true) {
                floatWindow?.findViewById<LinearLayout>(R.id.float_layout)
                    ?.setBackgroundColor(Color.TRANSPARENT)
                floatWindow?.cancel()
                floatWindow = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            IMediaPlayer.playSound(hungupRing, false)
            mRecevier?.let { unregisterReceiver(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var mRecevier: FinishActivityRecevier? = null

    /**
     * Listens for a single custom action string, registered in onCreate and unregistered in
     * onDestroy; receiving it closes the call screen.
     */
    private fun registerFinishReciver() {
        val filter = IntentFilter()
        filter.addAction("BoreSeven")
        registerReceiver(mRecevier, filter)
    }

    private inner class FinishActivityRecevier : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if ("BoreSeven" == intent.action) {
                // finish is posted to the UI thread, and it sets the flag that keeps onStop from
                // offering a floating window.
                runOnUiThread { this@VoiceCallActivity.finish() }
            }
        }
    }

}
