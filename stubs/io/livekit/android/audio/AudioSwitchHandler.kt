/* Stand-in for LiveKit's Android client (not served): routes call audio to the earpiece or the speaker through AudioManager. */
package io.livekit.android.audio

import android.content.Context
import android.media.AudioManager

enum class AudioDevice { EARPIECE, SPEAKERPHONE }

class AudioSwitchHandler(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    var loggingEnabled = false

    // No headsets are watched here: a phone's two outputs, in the order LiveKit lists them.
    val availableAudioDevices: List<AudioDevice> = listOf(AudioDevice.EARPIECE, AudioDevice.SPEAKERPHONE)

    @Suppress("DEPRECATION")
    fun selectDevice(audioDevice: AudioDevice?) {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = audioDevice == AudioDevice.SPEAKERPHONE
    }
}
