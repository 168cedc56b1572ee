/*
 * Lists saved audio from the VoiceChanger folder on external storage and drives a native playback
 * engine for it. onCreate checks storage permission; once it is granted, initialize fills
 * fileList, attaches MyRecordsAdapter and starts native audio with the device's output rate and
 * buffer size. Row actions come back through the MyFile and Delete callbacks: play/pause hands a
 * file to native code, edit opens EffectsActivity, and the others share, set a notification sound
 * or delete. Lifecycle methods pause, resume and release the native side.
 */
package com.alralix.voicechanger.ui.list

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alralix.voicechanger.R
import com.alralix.voicechanger.data.RecordsModel
import com.alralix.voicechanger.ui.MyContextWrapper
import com.alralix.voicechanger.ui.effects.EffectInterface
import com.alralix.voicechanger.ui.effects.EffectsActivity
import java.io.File
import java.io.RandomAccessFile

/**
 * Serves as both callback targets given to the adapter, so row taps and delete confirmations all
 * come back to this activity.
 */
class MyRecordsActivity : AppCompatActivity(), EffectInterface.MyFile, EffectInterface.Delete {
    var fileList: ArrayList<RecordsModel> = ArrayList()
    /**
     * Declared after fileList because property initializers run in order; the adapter holds that
     * same list, so adds and removes here show up once notifyDataSetChanged is called.
     */
    private val adapter: MyRecordsAdapter = MyRecordsAdapter(fileList, this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_records)
        val animation: Animation = AnimationUtils.loadAnimation(
            this,
            R.anim.alpha
        )
        findViewById<ImageView>(R.id.imageView5).startAnimation(animation)
        findViewById<AppCompatImageView>(R.id.recorder_imv_back).setOnClickListener {
            finish()
        }
        // Loading the list and starting native audio wait until storage permission is confirmed,
        // either here or in onRequestPermissionsResult.
        checkPermissions()

    }

    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) !=
            PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 0 is the value onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                0
            )
            Log.e("REC", "REQ")
        } else {
            initialize()
        }
    }

    private fun initialize() {
        val path =
            Environment.getExternalStorageDirectory().toString() + "/VoiceChanger"
        Log.d("Files", "Path: $path")
        val directory = File(path)
        // A folder that Home has not made yet lists as empty.
        val files: Array<File> = directory.listFiles() ?: emptyArray()
        Log.d("Files", "Size: " + files.size)
        for (file in files) {
            Log.d("Files", "FileName:" + file.name + " " + file.lastModified())
            // Names containing recording are left out; everything else in the folder becomes a
            // row, in whatever order listFiles returns.
            if (!file.name.contains("recording"))
                fileList.add(RecordsModel(file))
        }
        if (fileList.size > 0) {
            Log.d("Files", "list_file init")
            findViewById<RecyclerView>(R.id.list_file).setHasFixedSize(true) // Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
            findViewById<RecyclerView>(R.id.list_file).adapter = adapter
            findViewById<RecyclerView>(R.id.list_file).setItemViewCacheSize(20) // number of items to cache
            // With reverseLayout true, adapter position 0 is drawn at the bottom and later items
            // stack upward.
            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
            layoutManager.stackFromEnd = true
            findViewById<RecyclerView>(R.id.list_file).layoutManager = layoutManager
            Log.d("Files", "scroll " + (fileList.size - 1))
        } else {
            // An empty folder shows the hiddenList placeholder, and the adapter is never attached.
            findViewById<LinearLayout>(R.id.hiddenList).visibility = View.VISIBLE
        }

        val am: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var sampleRate: String? = null
        var buffersize: String? = null
        if (am != null) {
            sampleRate =
                am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            buffersize =
                am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
        }

        // Missing properties fall back to 48000 Hz and 480 frames, which is 10 ms per buffer at
        // that rate.
        samplerate = (sampleRate ?: "48000").toInt()
        val bufferSizeInFrames = (buffersize ?: "480").toInt()
        startAudio(samplerate, bufferSizeInFrames)

    }

    /**
     * Runs before onCreate; the locale saved under MY_LANG/lang, or en by default, is applied by
     * wrapping the base context before it is attached.
     */
    override fun attachBaseContext(newBase: Context) {
        val language = newBase.getSharedPreferences("MY_LANG", Context.MODE_PRIVATE).getString(
            "lang",
            "en"
        )!!
        Log.i("LOG", "the lang is $language")
        super.attachBaseContext(MyContextWrapper.wrap(newBase, language))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        var allgood = true
        // Continues only when every requested permission is granted; any denial shows a toast and,
        // unless the user chose not to be asked again, calls checkPermissions, which asks again.
        if (requestCode == 0 && !grantResults.isEmpty() && grantResults.size == permissions.size) {
            for (grantResult in grantResults)
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allgood = false
                    break
                }
            if (allgood) {
                initialize()
                return
            }
        }
        Toast.makeText(
            applicationContext,
            "Please allow all permissions for the app.",
            Toast.LENGTH_LONG
        ).show()
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            checkPermissions()
    }

    /**
     * Output sample rate passed to startAudio; it stays 0 until initialize runs.
     */
    private var samplerate = 0

    override fun onPause() {
        super.onPause()
        // Native playback is switched off before the engine is told it is going to the background.
        if (playing) { // pause if needed
            togglePlayback()
        }
        onBackground()
    }

    override fun onResume() {
        super.onResume()
        // The activity always resumes with playback considered stopped, and so do the rows.
        playing = false // resuming in paused state
        fileList.forEach { it.playing = false }
        adapter.notifyDataSetChanged()
        onForeground()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("onDestroy", "called")
        // Native resources are released first, then the adapter reference is cleared so the
        // RecyclerView no longer holds it.
        cleanup()
        findViewById<RecyclerView>(R.id.list_file).adapter = null
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }


    /**
     * Whether playback was last switched on; onPause reads it to decide whether to toggle the
     * native player off.
     */
    private var playing = false

    // Native methods
    private external fun startAudio(samplerate: Int, buffersize: Int)
    private external fun cleanup()
    private external fun openFile(
        path: String,
        offset: Int,
        length: Int
    )

    private external fun onForeground()
    private external fun onBackground()
    private external fun togglePlayback()

    override fun playPause(file: RecordsModel) {
        try {
            // A file is loaded into the native player only when its row is not already playing;
            // otherwise the toggle below acts on whatever is loaded.
            if (!file.playing && file.file.exists()) {
                val randomAccessFile = RandomAccessFile(file.file, "rw")
                Log.e(
                    "path",
                    file.file.absolutePath + " " + randomAccessFile.filePointer.toString() + " " + randomAccessFile.length()
                )
                // A freshly opened RandomAccessFile has its pointer at 0, so a 96000-byte file
                // goes in as offset 0, length 96000; toInt keeps only the low 32 bits of longer
                // lengths.
                openFile(
                    file.file.absolutePath,
                    randomAccessFile.filePointer.toInt(),
                    randomAccessFile.length().toInt()
                )
                randomAccessFile.close()
            }
            // The flag comes from the row's state, not the activity's previous value, and
            // togglePlayback then switches the native player.
            playing = !file.playing
            togglePlayback()
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e("e", "baba")

        }
    }

    override fun edit(file: RecordsModel) {
        val intent = Intent(this, EffectsActivity::class.java)
        val sharedPref: SharedPreferences =
            applicationContext.getSharedPreferences("fileName", Context.MODE_PRIVATE)
        // The path for EffectsActivity is looked up under the file name without its extension plus
        // parent, so voice.mp3 reads key voiceparent, falling back to the file's own path when no
        // entry exists.
        intent.putExtra(
            "path",
            sharedPref.getString(
                file.file.name.substringBeforeLast(".") + "parent",
                file.file.absolutePath
            )
        )
        startActivity(intent)
        // This activity closes after launching the editor, so returning to the list needs a fresh
        // start.
        finish()
    }

    override fun share(file: RecordsModel) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "audio/*"
        val audioFile: File = file.file

        // A missing file does nothing: no chooser and no message.
        if (audioFile.exists()) {
            val fileUri: Uri = Uri.fromFile(audioFile)
            share.putExtra(Intent.EXTRA_STREAM, fileUri)
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
            startActivity(
                Intent.createChooser(
                    share, "Share audio using"
                )
            )
        }
    }

    override fun notif(file: RecordsModel) {
        // The file is scanned into the media store first; the completion callback receives its
        // path and content Uri.
        MediaScannerConnection.scanFile(
            this, arrayOf(file.file.absolutePath), null
        ) { path, uri ->
            val msg = "Ringtone file $path was scanned seccessfully: $uri"
            println(msg)
            // A non-empty path makes the scanned Uri the default notification sound; any failure
            // is printed and ignored.
            if (path != null && path.isNotEmpty()) {
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        this@MyRecordsActivity,
                        RingtoneManager.TYPE_NOTIFICATION,
                        uri
                    )
                    Log.e("notif", "ok")
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            } else {
                // Otherwise the notification sound is set to a media-store Uri built from the path
                // of the system default notification Uri.
                val defaultUri = Settings.System.DEFAULT_NOTIFICATION_URI
                val defaultPath = defaultUri.path
                val mediaUri =
                    MediaStore.Audio.Media.getContentUriForPath(File(defaultPath!!).absolutePath)
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        this@MyRecordsActivity,
                        RingtoneManager.TYPE_NOTIFICATION, mediaUri
                    )
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
    }

    override fun delete(file: RecordsModel) {
        // Deletion waits for the dialog; confirming it calls deleteOk on this activity.
        DeleteDialog(this, this, file).init()
    }

    override fun deleteOk(file: RecordsModel) {
        adapter.notifyDataSetChanged()
        // Rows are removed only if the file still exists on disk; a file already gone leaves the
        // list unchanged.
        if (file.file.exists()) {
            file.file.delete()
            if (fileList.contains(file)) {
                fileList.remove(file)
                adapter.notifyDataSetChanged()
            }
        }
    }

    companion object {
        // Loaded with the class, so onPause and onResume work while permission is pending.
        init {
            System.loadLibrary("Effects")
        }
    }
}
