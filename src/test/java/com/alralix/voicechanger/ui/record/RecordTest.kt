/*
 * Drives the record screen under Robolectric from the first tap to the hand-off to the effects
 * screen. The tap asks for microphone access, a denial is answered, and then a grant is answered.
 * After about 1.3 seconds a second tap opens the effects screen, and the test checks the WAV file
 * named in its "path" extra against the tone fed to the microphone.
 */
package com.alralix.voicechanger.ui.record

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import com.alralix.voicechanger.R
import com.alralix.voicechanger.TestAudio
import com.alralix.voicechanger.ui.effects.EffectsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    @Test
    fun recordsTheMicrophoneUntilTheSecondTapThenOpensEffects() {
        val heard = TestAudio.read(TestAudio.tone(TestAudio.microphone, 440.0, 3.0))
        File(Environment.getExternalStorageDirectory(), "VoiceChanger").mkdirs()
        val activity = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
        val fab = activity.findViewById<View>(R.id.fab)
        fab.performClick()
        val microphone = arrayOf(Manifest.permission.RECORD_AUDIO)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(microphone.toList(), request.requestedPermissions.toList())
        // Answering with a denial must not make the activity ask again, so the last request seen
        // stays the same object.
        activity.onRequestPermissionsResult(0, microphone, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertSame("no request once the user chose not to be asked", request, shadowOf(activity).lastRequestedPermission)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*microphone)
        activity.onRequestPermissionsResult(0, microphone, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The real sleep gives real-time work its 1.3 seconds, and idleFor moves the main looper's
        // clock forward by the same amount.
        Thread.sleep(1300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        fab.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(EffectsActivity::class.java.name, started.component!!.className)
        val recording = File(started.getStringExtra("path")!!)
        assertTrue(recording.name, Regex("recording\\d+\\.wav").matches(recording.name))
        assertEquals(File(Environment.getExternalStorageDirectory(), "VoiceChanger"), recording.parentFile)
        val recorded = TestAudio.read(recording)
        // For 1.3 seconds of recording, the frame count must fall between 1.2 and 2 seconds' worth
        // at TestAudio.RATE.
        assertTrue("${recorded.size} frames", recorded.size in TestAudio.RATE * 12 / 10..TestAudio.RATE * 2)
        // Each frame must be within 2 of the tone at the same index, so the recording lines up
        // with the tone's first sample.
        assertTrue(recorded.indices.all { abs(recorded[it] - heard[it]) <= 2 })
    }
}
