/*
 * Detects the current audio input and adjusts the measurement activity to match. setActivity must
 * be called first, because it fills the lateinit activity and resets microphone_type to the
 * built-in mic. checkAudioInput may then switch the type to wired headset. It then shows the
 * microphone selector on the UI thread and, when a service is given, applies a stored dB gain
 * chosen by mic type. Finally it stores the Bluetooth headset state on the activity.
 */
package org.obtano.noisecar

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.preference.PreferenceManager
import android.view.View
import android.widget.Spinner

import org.obtano.noisecapture.MainActivity
import org.obtano.noisecapture.MeasurementActivity
import org.obtano.noisecapture.MeasurementService

class CheckAudioInput {

    internal lateinit var activity: MeasurementActivity

    fun setActivity(activity: MeasurementActivity): CheckAudioInput {
        this.activity = activity
        // Reset here because checkAudioInput only ever switches the type to wired headset, never
        // back.
        activity.microphone_type = AudioDeviceInfo.TYPE_BUILTIN_MIC
        return this
    }

    fun checkAudioInput(measurementService: MeasurementService?, microphoneGane:Spinner) {// Check AudioDevices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            // Any wired headset or headphones input wins, and headphones are recorded as
            // TYPE_WIRED_HEADSET too.
            for (aDevice in audioDevices) {
                if (aDevice.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || aDevice.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    activity.microphone_type = AudioDeviceInfo.TYPE_WIRED_HEADSET
                }
            }

            activity.runOnUiThread {
                val microphoneSelectionLayout = activity.findViewById<View>(R.id.microphone_layout)
                microphoneSelectionLayout.visibility = if (activity.microphone_type == AudioDeviceInfo.TYPE_WIRED_HEADSET) View.VISIBLE else View.GONE

                if (measurementService != null) {
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
                    // The key is "settings_recording_gain" plus the spinner item id + 1 for wired
                    // mics, e.g. item 0 gives "settings_recording_gain1"; the built-in mic uses
                    // the bare key, and a missing value defaults to 0.0.
                    measurementService.setdBGain(
                        MainActivity.getDouble(
                            sharedPref, "settings_recording_gain" + if (activity.microphone_type == AudioDeviceInfo.TYPE_WIRED_HEADSET) (microphoneGane.selectedItemId + 1).toString() else "",
                            0.0
                        )
                    )
                }
            }
        }
        // Runs on every API level, outside the M-only block.
        activity.bluetoothConnected = checkBluetoothConnected()
    }

    fun checkBluetoothConnected(): Boolean {
        // Check Bluetooth connection
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // True only with an adapter present and enabled and the headset profile connected.
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled && mBluetoothAdapter.getProfileConnectionState(
            BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)
    }
}
