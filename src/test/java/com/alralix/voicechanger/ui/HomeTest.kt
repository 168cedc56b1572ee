/*
 * Robolectric tests of the home screen and of PathUtil. Each test builds HomeActivity, clicks its
 * cards and checks the started intents, requested permissions, dialogs, stored language and the
 * path handed to the effects screen. Started activities are only recorded by the shadow and never
 * run. A test that follows the user onto the next screen therefore builds that activity itself
 * from the recorded intent.
 */
package com.alralix.voicechanger.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.alralix.voicechanger.R
import com.alralix.voicechanger.ui.effects.EffectsActivity
import com.alralix.voicechanger.ui.effects.PathUtil
import com.alralix.voicechanger.ui.home.HomeActivity
import com.alralix.voicechanger.ui.list.MyRecordsActivity
import com.alralix.voicechanger.ui.record.RecordActivity
import com.alralix.voicechanger.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * setup() takes the activity through create, start and resume, so its views exist and their
     * click listeners are attached.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Reads a card's caption, which the layout holds as the card's first child TextView.
     */
    private fun label(activity: Activity, card: Int) = ((activity.findViewById<CardView>(card) as ViewGroup).getChildAt(0) as TextView).text

    @Test
    fun opensWithItsCardsAndMakesTheFolderOnceStorageIsGranted() {
        val home = home()
        assertEquals(listOf("Record", "Open audio", "My records", "Settings", "Rate"),
            listOf(R.id.main_card_recorder, R.id.main_card_open_audio, R.id.main_card_my_audio, R.id.main_card_settings, R.id.main_card_rate)
                .map { label(home, it).toString() })
        home.findViewById<View>(R.id.main_card_recorder).performClick()
        // nextStartedActivity removes the recorded intent, so each click is checked against its
        // own start.
        assertEquals(RecordActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.main_card_my_audio).performClick()
        assertEquals(MyRecordsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // The storage request the home screen made by itself, before any result has been given.
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(storage.toList(), request.requestedPermissions.toList())
        val folder = File(Environment.getExternalStorageDirectory(), "VoiceChanger")
        assertFalse(folder.exists())
        // A denied result must not bring a new request; the assertion below compares the recorded
        // request by identity.
        home.onRequestPermissionsResult(0, storage, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertSame("no request once the user chose not to be asked", request, shadowOf(home).lastRequestedPermission)

        // The grant is recorded on the application before the callback, so a permission check made
        // inside it sees storage as granted and the folder gets made.
        shadowOf(app).grantPermissions(*storage)
        home.onRequestPermissionsResult(0, storage, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(folder.isDirectory)
    }

    @Test
    fun rateOpensTheStoreAndTheWebPageWhenNoStoreAnswers() {
        val home = home()
        // With checks on, starting an intent that no activity resolves throws
        // ActivityNotFoundException instead of being recorded.
        shadowOf(app).checkActivities(true)
        val web = Uri.parse("http://play.google.com/store/apps/details?id=com.alralix.voicechanger")
        val market = Uri.parse("market://details?id=com.alralix.voicechanger")
        // Makes exactly this ACTION_VIEW intent resolvable.
        fun answer(uri: Uri) = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, uri),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = uri.scheme; name = "Viewer" } })
        answer(web)
        // Only the web Uri resolves here, so the store intent fails and the web page is the one
        // started.
        home.findViewById<View>(R.id.main_card_rate).performClick()
        assertEquals(web, shadowOf(home).nextStartedActivity.data)

        answer(market)
        // Now the market Uri resolves too, and it is the one started.
        home.findViewById<View>(R.id.main_card_rate).performClick()
        assertEquals(market, shadowOf(home).nextStartedActivity.data)
    }

    @Test
    fun backAsksBeforeClosing() {
        val home = home()
        // Back shows a confirmation dialog rather than finishing.
        home.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Cancel dismisses the dialog and leaves the screen running; OK below finishes it.
        dialog.findViewById<View>(R.id.dialog_delete_txv_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(home.isFinishing)

        home.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_delete_txv_ok).performClick()
        assertTrue(home.isFinishing)
    }

    @Test
    fun aLanguageChosenInSettingsIsStoredAndHomeComesBackInIt() {
        val home = home()
        home.findViewById<View>(R.id.main_card_settings).performClick()
        assertTrue(home.isFinishing)
        // Settings is built from the intent Home recorded, since the shadow does not start it.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        settings.findViewById<View>(R.id.settings_txv_french).performClick()

        assertEquals("fr", app.getSharedPreferences("MY_LANG", Context.MODE_PRIVATE).getString("lang", null))
        val again = shadowOf(settings).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, again.component!!.className)
        // Only a newly built Home is checked; the language reaches it through the stored
        // preference.
        val french = Robolectric.buildActivity(HomeActivity::class.java, again).setup().get()
        assertEquals("Enregistrer", label(french, R.id.main_card_recorder))
    }

    @Test
    fun anOpenedAudioFileGoesToTheEffectsScreen() {
        val home = home()
        home.findViewById<View>(R.id.main_card_open_audio).performClick()
        // The pick is wrapped in a chooser; the GET_CONTENT intent itself travels in EXTRA_INTENT.
        val chooser = shadowOf(home).nextStartedActivityForResult
        val pick = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("audio/*", pick.type)

        val file = File(app.filesDir, "voice.wav")
        // A file: Uri reaches PathUtil's scheme branch and yields uri.path, here the file's own
        // path; the file need not exist.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEffects(home, file.path)

        ShadowContentResolver.registerProviderInternal("media", MediaProvider("/sdcard/Music/voice.mp3"))
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/audio/media/7")))
        assertEffects(home, "/sdcard/Music/voice.mp3")
    }

    @Test
    fun aStorageDocumentGivesItsPathOnExternalStorage() {
        val authority = "com.android.externalstorage.documents"
        // DocumentsContract.isDocumentUri accepts the Uri only if its authority belongs to a
        // provider answering PROVIDER_INTERFACE, so one is registered here.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
            ResolveInfo().apply { providerInfo = ProviderInfo().apply { this.authority = authority; packageName = "storage"; name = "Documents" } })
        // The id "primary:Music/voice.wav" splits at ':' into "primary" and "Music/voice.wav". The
        // second part is appended to the external storage directory.
        assertEquals(File(Environment.getExternalStorageDirectory(), "Music/voice.wav").path,
            PathUtil.getPath(app, DocumentsContract.buildDocumentUri(authority, "primary:Music/voice.wav")))
    }

    private fun assertEffects(home: Activity, path: String) {
        // Removes the next started intent, so successive calls must follow the order of the
        // starts.
        val started = shadowOf(home).nextStartedActivity
        assertEquals(EffectsActivity::class.java.name, started.component!!.className)
        assertEquals(path, started.getStringExtra("path"))
    }

    /** The media provider's part: a row whose DATA column holds the path. */
    class MediaProvider(private val path: String) : android.content.ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the Uri, columns and selection. "_data" is the value of
         * MediaStore.MediaColumns.DATA, so getColumnIndexOrThrow finds it.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(path)) }
        /**
         * PathUtil only queries, so these operations answer with nothing.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
