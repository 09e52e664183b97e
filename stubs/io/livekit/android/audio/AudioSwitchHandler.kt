/* Stand-in for LiveKit's Android client (not served): hands the call's audio routing on to Twilio's AudioSwitch, which lists the outputs that the device has. */
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

class AudioSwitchHandler(private val context: Context) {
    var loggingEnabled = false
    private var audioSwitch: AudioSwitch? = null

    // Earpiece only where the device can phone, and no earpiece while a wired headset is plugged in.
    val availableAudioDevices: List<AudioDevice>
        get() = audioSwitch?.availableAudioDevices ?: listOf()

    /** The room starts it when it connects and stops it when it disconnects. */
    fun start() {
        if (audioSwitch == null) {
            audioSwitch = AudioSwitch(context, loggingEnabled = loggingEnabled).apply {
                start { _, _ -> }
                activate()
            }
        }
    }

    fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }

    fun selectDevice(audioDevice: AudioDevice?) {
        audioSwitch?.selectDevice(audioDevice)
    }
}
