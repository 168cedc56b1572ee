/*
 * Robolectric tests of the list of saved recordings. They check which files of the VoiceChanger
 * folder appear, with which effect icon and age text, and how the screen asks for storage. They
 * also check what each row's tap, menu and dialogs do. Files are made with TestAudio, and effect
 * numbers and source paths go into the same fileName preferences the effects screen writes. rows()
 * and row() read only the RecyclerView's bound views, so each test keeps its list short or
 * enlarges the screen.
 */
package com.alralix.voicechanger.ui.list

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alralix.voicechanger.R
import com.alralix.voicechanger.TestAudio
import com.alralix.voicechanger.ui.effects.EffectsActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MyRecordsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val folder = File(Environment.getExternalStorageDirectory(), "VoiceChanger").apply { mkdirs() }
    private val saved = app.getSharedPreferences("fileName", Context.MODE_PRIVATE)
    /**
     * Null until a test opens the screen, in which case close() does nothing.
     */
    private var controller: ActivityController<MyRecordsActivity>? = null

    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun open(): MyRecordsActivity {
        // Storage is granted before the screen is built, so it can read the folder at once.
        shadowOf(app).grantPermissions(*storage)
        controller = Robolectric.buildActivity(MyRecordsActivity::class.java).setup()
        return controller!!.get()
    }

    @After
    fun close() {
        // Also called in the middle of some tests; open() then replaces the controller, so @After
        // destroys only the newer screen.
        controller?.pause()?.stop()?.destroy()
    }

    private fun rows(activity: MyRecordsActivity): Map<String, View> {
        val list = activity.findViewById<RecyclerView>(R.id.list_file)
        // Keys rows by their shown name. Only attached children are read, so rows off screen are
        // absent.
        return (0 until list.childCount).map { list.getChildAt(it) }.associateBy { it.findViewById<TextView>(R.id.list_txv_filename).text.toString() }
    }

    /**
     * Looks a row up by adapter position; the holder must be bound, or !! throws.
     */
    private fun row(activity: MyRecordsActivity, position: Int) =
        activity.findViewById<RecyclerView>(R.id.list_file).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * The resource id the row icon's background was created from, which switches between the
     * effect icon and ic_pause.
     */
    private fun icon(row: View) = shadowOf(row.findViewById<View>(R.id.effect_item_imv).background).createdFromResId

    @Test
    fun listsTheSavedFilesWithTheirEffectAndTheEmptyFolderView() {
        // With no files, the hiddenList view is shown.
        assertEquals(View.VISIBLE, open().findViewById<View>(R.id.hiddenList).visibility)
        close()

        TestAudio.tone(File(folder, "robot.wav"), 440.0, 0.1)
        TestAudio.tone(File(folder, "my.voice.wav"), 440.0, 0.1)
        TestAudio.tone(File(folder, "recording1700000000000.wav"), 440.0, 0.1)
        saved.edit().putInt("robot", 3).apply()
        val rows = rows(open())
        // Only the last extension is removed ("my.voice.wav" shows as "my.voice"), and the
        // recording file made above is not listed.
        assertEquals(setOf("robot", "my.voice"), rows.keys)
        // Effect 3 stored for "robot" gives the robot icon; a file with no stored effect gets
        // ic_normal.
        assertEquals(R.drawable.ic_robot, icon(rows.getValue("robot")))
        assertEquals(R.drawable.ic_normal, icon(rows.getValue("my.voice")))
        assertEquals("just now", rows.getValue("robot").findViewById<TextView>(R.id.list_txv_filedate).text)
    }

    @Test
    fun aMissingFolderListsAsEmpty() {
        // Without the folder the list must still open, showing the empty view.
        folder.delete()
        assertEquals(View.VISIBLE, open().findViewById<View>(R.id.hiddenList).visibility)
    }

    @Test
    fun whileStorageIsDeniedItAsksAgainUnlessTheUserChoseNotToBeAsked() {
        // Built without granting storage, so the screen requests it; the request is recorded as a
        // started activity for result.
        controller = Robolectric.buildActivity(MyRecordsActivity::class.java).setup().pause().resume()
        val activity = controller!!.get()
        // Denies the pending request as the system does, and tells whether it was asked again.
        fun deny(rationale: Boolean): Boolean {
            // Sets whether Android would show a rationale, which decides between asking again and
            // giving up.
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage[0], rationale)
            // Answers the pending request with the extras the system returns for a permission
            // request, both permissions denied.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)))
            // peek leaves any new request in place, so the next deny() can answer it.
            return shadowOf(activity).peekNextStartedActivityForResult() != null
        }
        assertTrue(deny(true))
        assertFalse(deny(false))
    }

    @Test
    fun aMenuOpenedInALongerListDoesNotReachIntoTheNextOne() {
        val files = listOf("a", "b", "c").map { TestAudio.tone(File(folder, "$it.wav"), 440.0, 0.1) }
        // Opens the menu of the third row in a three-row list.
        row(open(), 2).findViewById<View>(R.id.list_imv_menu).performClick()
        close()
        files.drop(1).forEach { it.delete() }
        // The new screen has one row, and its menu must still open after the earlier screen opened
        // one at position 2.
        val row = row(open(), 0)
        row.findViewById<View>(R.id.list_imv_menu).performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.list_card_menu).visibility)
    }

    @Test
    fun aTapPlaysTheRowAndASecondTapPauses() {
        TestAudio.tone(File(folder, "tone.wav"), 440.0, 2.0)
        val row = rows(open()).getValue("tone")
        val start = TestAudio.speakerFrames()
        // A tap starts playback and the row's icon becomes pause.
        row.findViewById<View>(R.id.file_item_container).performClick()
        assertEquals(R.drawable.ic_pause, icon(row))
        Thread.sleep(500)
        // Within 20 Hz of the 440 Hz tone after half a second of real-time playback.
        assertTrue(abs(TestAudio.frequency(TestAudio.speakerSince(start)) - 440) < 20)

        row.findViewById<View>(R.id.file_item_container).performClick()
        // The second tap pauses. 50 ms lets the output settle, then 300 ms more must add only
        // silent samples.
        Thread.sleep(50)
        val paused = TestAudio.speakerFrames()
        Thread.sleep(300)
        assertTrue(TestAudio.speakerSince(paused).all { it.toInt() == 0 })
    }

    @Test
    fun theRowMenuSharesEditsAndSetsTheNotificationSound() {
        val file = TestAudio.tone(File(folder, "giant.wav"), 440.0, 0.1)
        // A stored parent path marks the file as made from that source, which Edit then opens.
        saved.edit().putString("giantparent", "/sdcard/source.wav").apply()
        val activity = open()
        val row = rows(activity).getValue("giant")
        row.findViewById<View>(R.id.list_imv_menu).performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.list_card_menu).visibility)

        row.findViewById<View>(R.id.file_share).performClick()
        // Share goes through a chooser whose EXTRA_INTENT holds the ACTION_SEND, with the file's
        // Uri as the stream.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(Uri.fromFile(file), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        row.findViewById<View>(R.id.file_notif).performClick()
        // Setting the notification sound passes the file's absolute path to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.absolutePath))

        row.findViewById<View>(R.id.file_edit).performClick()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(EffectsActivity::class.java.name, edit.component!!.className)
        assertEquals("/sdcard/source.wav", edit.getStringExtra("path"))
        // Edit starts the effects screen on the source and finishes the list.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun editOpensTheFileItselfWhenNoSourceIsStored() {
        val file = TestAudio.tone(File(folder, "plain.wav"), 440.0, 0.1)
        val activity = open()
        rows(activity).getValue("plain").findViewById<View>(R.id.file_edit).performClick()
        // With no parent stored, the file's own absolute path is sent.
        assertEquals(file.absolutePath, shadowOf(activity).nextStartedActivity.getStringExtra("path"))
    }

    @Test
    fun deleteAsksFirstAndOkDeletesTheFileAndItsRow() {
        val file = TestAudio.tone(File(folder, "old.wav"), 440.0, 0.1)
        val activity = open()
        val trash = rows(activity).getValue("old").findViewById<View>(R.id.file_trash)
        trash.performClick()
        // Cancel keeps the file and the single entry in fileList.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_delete_txv_cancel).performClick()
        assertTrue(file.exists())
        assertEquals(1, activity.fileList.size)

        trash.performClick()
        // OK deletes the file and removes it from fileList.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_delete_txv_ok).performClick()
        assertFalse(file.exists())
        assertEquals(0, activity.fileList.size)
    }

    @Test
    fun afterADeleteTheRowPlayedFirstStopsShowingPauseWhenAnotherIsPlayed() {
        listOf("a", "b", "c").forEach { TestAudio.tone(File(folder, "$it.wav"), 440.0, 0.5) }
        val activity = open()
        row(activity, 0).findViewById<View>(R.id.file_trash).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_delete_txv_ok).performClick()
        // Lets the list rebind after the delete, so positions 0 and 1 now show the remaining two
        // files.
        shadowOf(Looper.getMainLooper()).idle()
        row(activity, 0).findViewById<View>(R.id.file_item_container).performClick()
        row(activity, 1).findViewById<View>(R.id.file_item_container).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The row played first, at position 0, must be back to ic_normal once the other row
        // started.
        assertEquals(R.drawable.ic_normal, icon(row(activity, 0)))
        assertEquals(R.drawable.ic_pause, icon(row(activity, 1)))
    }

    /**
     * h1200dp makes the screen tall enough for all eight rows to be attached, since rows() reads
     * only attached views.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    fun timeAgoRules() {
        val minute = 60_000L
        val hour = 60 * minute
        // Ages before now: 90 s counts as one minute, 30 hours falls on yesterday, 72 hours is
        // three days, and a negative age puts the file an hour in the future.
        val ages = mapOf("now" to 0L, "minute" to 90_000L, "minutes" to 10 * minute, "hour" to 60 * minute,
            "hours" to 5 * hour, "yesterday" to 30 * hour, "days" to 72 * hour, "future" to -hour)
        val now = System.currentTimeMillis()
        // Each file's modified time is set to now minus its age before the screen opens and
        // measures against its own clock.
        ages.forEach { (name, age) -> TestAudio.tone(File(folder, "$name.wav"), 440.0, 0.01).setLastModified(now - age) }
        val shown = rows(open()).mapValues { it.value.findViewById<TextView>(R.id.list_txv_filedate).text.toString() }
        assertEquals(mapOf("now" to "just now", "minute" to "a minute ago", "minutes" to "10 minutes ago", "hour" to "an hour ago",
            "hours" to "5 hours ago", "yesterday" to "yesterday", "days" to "3 days ago", "future" to "Future!"), shown)
    }
}
