/*
 * Robolectric tests of the effects screen playing a file and saving it with an effect. Results are
 * checked by reading back WAV files and the speaker output through TestAudio. Each test opens the
 * screen through open(), which first registers the duration Robolectric reports. close() destroys
 * the screen if it is still alive and resets that registration, so the next test starts clean.
 * Effects are chosen by number with onClick and written with save.
 */
package com.alralix.voicechanger.ui.effects

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alralix.voicechanger.R
import com.alralix.voicechanger.TestAudio
import com.alralix.voicechanger.ui.list.MyRecordsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class EffectsTest {
    /**
     * The app's folder on external storage, created for each test, since saved files are read back
     * from it.
     */
    private val folder = File(Environment.getExternalStorageDirectory(), "VoiceChanger").apply { mkdirs() }
    private lateinit var controller: ActivityController<EffectsActivity>

    private fun open(file: File, milliseconds: Long): EffectsActivity {
        TestAudio.duration(milliseconds)
        // The duration must be registered before setup, as the length is shown right after it
        // (00:07 for 7000 ms).
        controller = Robolectric.buildActivity(EffectsActivity::class.java, Intent().putExtra("path", file.path)).setup()
        return controller.get()
    }

    @After
    fun close() {
        // A test may already have destroyed the screen, so destroying it again is avoided.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        // Clears the descriptor transform and the metadata set by TestAudio.duration.
        DataSource.reset()
    }

    private fun text(activity: EffectsActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Five percent of the expected value: around 440 the difference must stay under 22 Hz.
     */
    private fun assertNear(expected: Double, actual: Double) = assertTrue("$actual is not near $expected", abs(actual - expected) < expected * 0.05)

    @Test
    fun previewPlaysTheFileAndGiantPlaysItSlower() {
        val activity = open(TestAudio.tone(File(folder, "tone.wav"), 440.0, 7.0), 7000)
        assertEquals("00:07", text(activity, R.id.effect_play_duration))
        val start = TestAudio.speakerFrames()
        activity.findViewById<View>(R.id.effect_card).performClick()
        assertEquals(R.drawable.ic_pause, shadowOf(activity.findViewById<View>(R.id.effect_imv_play).background).createdFromResId)
        // Playback proceeds in real time, so the test waits on the wall clock before measuring.
        Thread.sleep(600)
        assertNear(440.0, TestAudio.frequency(TestAudio.speakerSince(start)))

        // Adapter position 2 is the giant effect; the holder exists because the list has been laid
        // out.
        val giant = activity.findViewById<RecyclerView>(R.id.effects_list).findViewHolderForAdapterPosition(2)!!.itemView
        val mark = TestAudio.speakerFrames()
        giant.performClick()
        Thread.sleep(600)
        // Runs the main-thread updates posted while playback restarted, including the new length.
        shadowOf(Looper.getMainLooper()).idle()
        // A 7-second file played at 0.7 of its speed lasts 7 / 0.7 = 10 seconds.
        assertEquals("00:10", text(activity, R.id.effect_play_duration))
        // Slower playback lowers the pitch by the same factor: 440 × 0.7 = 308 Hz.
        assertNear(440 * 0.7, TestAudio.frequency(TestAudio.speakerSince(mark)))
    }

    @Test
    fun leavingWhilePlayingStopsTheCounter() {
        val activity = open(TestAudio.tone(File(folder, "tone.wav"), 440.0, 7.0), 7000)
        activity.findViewById<View>(R.id.effect_card).performClick()
        // The screen is destroyed while playing. The short wait and idle let any update already
        // under way land before the text is sampled.
        controller.pause().stop().destroy()
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = text(activity, R.id.effect_play_time)
        // More than a second later the shown time must be unchanged, so nothing keeps updating it
        // after destroy.
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, text(activity, R.id.effect_play_time))
    }

    @Test
    fun aMissingFileClosesTheScreen() {
        assertTrue(open(File(folder, "missing.wav"), 1000).isFinishing)
    }

    @Test
    fun saveAsksForANameThenWritesTheFileWithTheEffect() {
        val source = TestAudio.tone(File(folder, "voice.wav"), 440.0, 1.0)
        val activity = open(source, 1000)
        // Selects effect 2, the giant effect, before saving.
        activity.onClick(2)
        activity.findViewById<View>(R.id.save).performClick()
        val dialog = ShadowDialog.getLatestDialog() as SaveDialog
        // OK with an empty name keeps the dialog open and gives the field the dialog_cancel
        // background.
        dialog.findViewById<View>(R.id.dialog_save_txv_ok).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(R.drawable.dialog_cancel, shadowOf(dialog.findViewById<View>(R.id.dialog_save_edt).background).createdFromResId)

        dialog.findViewById<TextView>(R.id.dialog_save_edt).text = "giant"
        dialog.findViewById<View>(R.id.dialog_save_txv_ok).performClick()
        assertFalse(dialog.isShowing)
        // A one-second source is 48000 samples; at speed 0.7 that is 48000 / 0.7 = 68571 after
        // truncation.
        assertEquals((TestAudio.RATE / 0.7).toInt(), TestAudio.read(File(folder, "giant.wav")).size)
        val saved = RuntimeEnvironment.getApplication().getSharedPreferences("fileName", Context.MODE_PRIVATE)
        // The fileName preferences keep the effect number under the saved name, and the source
        // path under the name plus "parent".
        assertEquals(2, saved.getInt("giant", -1))
        assertEquals(source.path, saved.getString("giantparent", null))
        assertEquals(MyRecordsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** Saves the source with each effect and gives what was written. */
    private fun saved(source: File, vararg effects: Int): Map<Int, ShortArray> {
        val activity = open(source, 1000)
        // One screen serves all effects: each is selected in turn, then saved as
        // effect<number>.wav.
        return effects.associate { effect ->
            activity.onClick(effect)
            activity.save("effect$effect")
            effect to TestAudio.read(File(folder, "effect$effect.wav"))
        }
    }

    @Test
    fun speedEffectsChangeTheLength() {
        val lengths = saved(TestAudio.tone(File(folder, "tone.wav"), 440.0, 1.0), 2, 6, 7, 8).mapValues { it.value.size }
        // Lengths from a 48000-sample source: 48000 / 0.7 = 68571, 48000 / 1.5 = 32000 and 48000 /
        // 0.55 ≈ 87272.
        assertEquals(mapOf(2 to 68571, 6 to 32000, 7 to 87272, 8 to 32000), lengths)
    }

    @Test
    fun pitchEffectsKeepTheLengthAndChangeThePitch() {
        val ratios = mapOf(1 to 2.0, 5 to 0.7, 9 to 1.4, 10 to 0.5)
        saved(TestAudio.tone(File(folder, "tone.wav"), 440.0, 1.0), *ratios.keys.toIntArray()).forEach { (effect, samples) ->
            assertEquals(TestAudio.RATE, samples.size)
            assertNear(440 * ratios.getValue(effect), TestAudio.frequency(samples))
        }
    }

    @Test
    fun reverseWritesTheSamplesBackwards() {
        val source = TestAudio.tone(File(folder, "tone.wav"), 440.0, 1.0)
        val reversed = saved(source, 11).getValue(11)
        val original = TestAudio.read(source)
        // Each sample must match its mirror position to within one.
        assertTrue(original.indices.all { abs(original[it] - reversed[original.size - 1 - it]) <= 1 })
    }

    @Test
    fun anUnreadableInputReportsAnErrorAndWritesNothing() {
        // A text file named .wav cannot be decoded, so save must leave no output and log an error
        // under the JniHandler tag.
        val activity = open(File(folder, "broken.wav").apply { writeText("not audio") }, 1000)
        activity.save("broken copy")
        assertFalse(File(folder, "broken copy.wav").exists())
        assertTrue(ShadowLog.getLogsForTag("JniHandler").any { it.msg.contains("error") })
    }
}
