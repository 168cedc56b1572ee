/*
 * Records a voice clip through native functions from the "Effects" library and passes the
 * resulting WAV path to EffectsActivity. Tapping the record control calls toggleStartStop, which
 * first checks microphone permission. initialize then reads the device's output sample rate and
 * buffer size, builds a cache temp path and a timestamped destination, and starts native recording
 * together with the Chronometer. The recording flag is the shared state: it gates stopping,
 * forwards pause and resume to the native side, and decides cleanup in onDestroy.
 */
package com.alralix.voicechanger.ui.record

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.media.AudioManager
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.alralix.voicechanger.R
import com.alralix.voicechanger.ui.MyContextWrapper
import com.alralix.voicechanger.ui.effects.EffectsActivity
import java.io.File

class RecordActivity : AppCompatActivity() {
    /**
     * True only between startAudio in initialize and stopAudio; the native pause, resume and
     * cleanup calls below are skipped while it is false.
     */
    private var recording = false
    private var samplerate = 0
    private var buffersize = 0
    /**
     * Both paths are set only in initialize, so reading them earlier throws; destPath has no
     * extension, and every use here appends ".wav".
     */
    private lateinit var tempPath: String
    private lateinit var destPath: String

    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 0 is what onRequestPermissionsResult checks; in this branch initialize
            // runs only from that callback.
            ActivityCompat.requestPermissions(
                this,
                arrayOf<String>(Manifest.permission.RECORD_AUDIO),
                0
            )
            Log.e("REC", "REQ")
        } else {
            initialize()
        }
    }

    private external fun startAudio(
        samplerate: Int,
        buffersize: Int,
        tempPath: String,
        destPath: String
    )

    private external fun stopAudio()
    private external fun onForeground()
    private external fun onBackground()

    private fun initialize() {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val samplerateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        val buffersizeStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)

        // If the property is missing, fixed values of 48000 Hz and 480 frames are used instead of
        // device values.
        samplerate = if (samplerateStr == null) {
            48000 // Standard fallback
        } else {
            samplerateStr.toInt()
        }
        buffersize = if (buffersizeStr == null) {
            480 // Standard fallback
        } else {
            buffersizeStr.toInt()
        }

        // Must run before the first external call; onResume and onPause reach native code only
        // after recording is set, so they never run before this load.
        System.loadLibrary("Effects")

        tempPath = this.cacheDir!!.absolutePath + "/temp.wav"
        // Each start gets a new name such as ".../VoiceChanger/recording<millis>", so recordings
        // do not overwrite each other.
        destPath = Environment.getExternalStorageDirectory().toString() + "/" + "VoiceChanger" + "/" + "recording" + System.currentTimeMillis()

        // Resetting the base to now makes the display start at zero and lets toggleStartStop
        // measure elapsed time from this point.
        findViewById<Chronometer>(R.id.recorder_txv_time).base = SystemClock.elapsedRealtime()
        findViewById<Chronometer>(R.id.recorder_txv_time).stop()

        Log.d("Recorder", "Temporary file: $tempPath")
        Log.d("Recorder", "Destination file: ${destPath}.wav")

        startAudio(samplerate, buffersize, tempPath, destPath)
        findViewById<Chronometer>(R.id.recorder_txv_time).start()
        recording = true

        // The button switches to the stop icon at 25 dp; toggleStartStop restores the microphone
        // icon at 50 by 45 dp.
        findViewById<AppCompatImageView>(R.id.recorder_imv_record).background =
            ContextCompat.getDrawable(this, R.drawable.ic_stop)
        findViewById<AppCompatImageView>(R.id.recorder_imv_record).layoutParams.height =
            dpToPx(25.0f).toInt()
        findViewById<AppCompatImageView>(R.id.recorder_imv_record).layoutParams.width =
            dpToPx(25.0f).toInt()
    }

    /**
     * Uses system density, e.g. 25 dp at density 2.0 gives 50.0, which callers truncate with
     * toInt.
     */
    fun dpToPx(dp: Float): Float {
        return dp * Resources.getSystem().displayMetrics.density
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // A cancelled request with empty results, or any code other than 0, counts as denied.
        var granted = ((requestCode == 0) && (grantResults.isNotEmpty()) && (grantResults.size == permissions.size))

        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false
        }

        if(granted) {
            initialize()
        } else {
            Toast.makeText(applicationContext, "Please allow all permissions for the app.", Toast.LENGTH_LONG).show()
            // On denial this asks again right away, until the permission is granted or the user
            // chose not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
                checkPermissions()
        }
    }

    fun toggleStartStop(fab: View) {
        if (recording) {
            // Taps within 1200 ms of the start are ignored and recording continues; for example, a
            // tap at 800 ms does nothing.
            if (SystemClock.elapsedRealtime() - findViewById<Chronometer>(R.id.recorder_txv_time).base > 1200) {
                findViewById<Chronometer>(R.id.recorder_txv_time).stop()
                stopAudio()
                recording = false
                val i = Intent(this, EffectsActivity::class.java)
                // EffectsActivity receives the finished file under the key "path", with the
                // extension added.
                i.putExtra("path", "$destPath.wav")
                startActivity(i)
                findViewById<Chronometer>(R.id.recorder_txv_time).base = SystemClock.elapsedRealtime()
                findViewById<Chronometer>(R.id.recorder_txv_time).stop()
                findViewById<AppCompatImageView>(R.id.recorder_imv_record).background = ContextCompat.getDrawable(this, R.drawable.ic_microphonerecord)
                findViewById<AppCompatImageView>(R.id.recorder_imv_record).layoutParams.height = dpToPx(50.0f).toInt()
                findViewById<AppCompatImageView>(R.id.recorder_imv_record).layoutParams.width = dpToPx(45.0f).toInt()

                // The activity closes after the reset above, so a new recording starts from a
                // fresh RecordActivity.
                finish()

            }
        } else {
            checkPermissions()
        }
    }

    override fun onResume() {
        super.onResume()
        if (recording) onForeground()
    }

    override fun onPause() {
        super.onPause()
        if (recording) onBackground()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reached only if the activity is destroyed without a stop from toggleStartStop; native
        // audio is stopped, then the partial file is removed.
        if (recording) {
            stopAudio()

            val file = File("", "$destPath.wav")
            if (file.exists()) {
                val sp = this.applicationContext.getSharedPreferences("fileName", Context.MODE_PRIVATE)
                // The file is kept only if its name without extension is a key in "fileName"
                // preferences, e.g. "recording123.wav" is checked as "recording123".
                if (!sp.contains(file.name.substringBeforeLast("."))) {
                    file.delete()
                }
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The stored language, "en" by default, wraps the base context so that resources load in
        // that language.
        val preferences: SharedPreferences = newBase.getSharedPreferences("MY_LANG" , Context.MODE_PRIVATE);
        var language: String? = preferences.getString("lang","en");
        Log.i("LOG", "the lang is " + language!!);
        super.attachBaseContext(MyContextWrapper.wrap(newBase , language));
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        val slideLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left)
        val slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        val fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        findViewById<AppCompatImageView>(R.id.record_imv).startAnimation(slideLeft)
        findViewById<FrameLayout>(R.id.fab).startAnimation(slideUp)
        findViewById<Chronometer>(R.id.recorder_txv_time).startAnimation(fadeIn)

        findViewById<AppCompatImageView>(R.id.recorder_imv_back).setOnClickListener {
            finish()
        }
        // Glide draws the back-button background cropped to a circle.
        Glide.with(this)
                .load(ContextCompat.getDrawable(applicationContext, R.drawable.backgbtn))
                .apply(RequestOptions.circleCropTransform())
                .into(findViewById<AppCompatImageView>(R.id.rec_back))

    }
    /**
     * Closes the screen the same way as the back icon's click listener.
     */
    fun back(view:View){
        finish()
    }
}
