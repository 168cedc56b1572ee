/*
 * Plays one recording through a native effects library, lets the user switch effects while it
 * plays, and renders the chosen effect to a new WAV file. onCreate reads the file path from the
 * intent and gets its duration from metadata. It then starts native audio with the device's output
 * rate and buffer size and opens the file natively. A timer task advances a played counter on the
 * UI thread while playing is true, rescales it when onClick flags a new effect, and updates the
 * progress bar and time labels. Saving goes through a dialog whose callback renders the output,
 * stores the effect id and source path in preferences, cancels the timer and opens the records
 * list.
 */
package com.alralix.voicechanger.ui.effects

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.SoundPool
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils

import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.alralix.voicechanger.R
import com.alralix.voicechanger.ui.MyContextWrapper
import com.alralix.voicechanger.ui.list.MyRecordsActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import kotlinx.android.synthetic.main.activity_effects.*

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Implements EffectInterface.List and Save: onClick(effectId) switches the live effect and
 * save(name) renders it to a file.
 */
@Keep
class EffectsActivity : AppCompatActivity(), EffectInterface.List, EffectInterface.Save {
    /**
     * Set by onClick and consumed once by the timer task, which rescales played and durationPlay
     * and then clears it.
     */
    private var changeDuration: Boolean = false
    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var adapter: EffectsAdapter
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Last effect picked, 0 until the first tap; read by the timer for the length scaling, and by
     * save for rendering and for the stored preference.
     */
    private var effectId = 0
    private val playRate: Array<Float> =
        arrayOf(1f, 2f, 0.605f, 1.8f, 0.7f, 1.2f, 1.42f, 0.65f, 0.4f, 0.78f, 2.2f, 0.35f)
    private var saved = false
    /**
     * Source length in milliseconds, taken from the file's duration metadata.
     */
    private var duration = 0L
    /**
     * Counter advanced by one per timer tick while playing, shown as milliseconds in the time
     * label.
     */
    private var played = 0L

    private var seconds = ""
    private lateinit var inputStream: FileInputStream
    private lateinit var sourceFile: File
    private lateinit var task:TimerTask
    private lateinit var soundPool: SoundPool
    /**
     * Device output sample rate; stays 0 unless onCreate reaches the native setup, and onClick
     * passes it to star as it is.
     */
    private var samplerate = 0
    /** Native methods, implemented in the Effects library  */
    private external fun stringFromJNI(): String
    private external fun startAudio(samplerate: Int, buffersize: Int)
    private external fun openFile(filepath: String, offset: Int, length: Int)
    private external fun togglePlayback()
    private external fun cleanup()
    private external fun onForeground()
    private external fun onBackground()
    /**
     * Called on every effect pick, and again with a fixed 48000 each time the counter wraps while
     * effect 11 is selected.
     */
    private external fun star(effect: Int, sampleRate: Int)
    /**
     * Takes input path, output path and effect id; called only from save(name).
     */
    private external fun applyeffect(
        input: String,
        output: String,
        effect: Int
    )

    @Keep
    fun progress(progress: Float) {
    }

    /**
     * Any message containing "error" in any letter case, e.g. "Error: open failed", goes to the
     * error log; all others go to the info log.
     */
    @Keep
    private fun updateStatus(msg: String) {
        if (msg.toLowerCase().contains("error")) {
            Log.e("JniHandler", "Native Err: $msg")
        } else {
            Log.i("JniHandler", "Native Msg: $msg")
        }
    }
    /**
     * Playback length for the current effect. The initializer runs at construction, while duration
     * is still 0, so this stays 0 until onCreate copies the metadata duration into it.
     */
    private var durationPlay=duration
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_effects)
        // Starts ad loading early so the interstitial may be ready by the time save is tapped.
        MobileAds.initialize(
            this,
            "ca-app-pub-0000000000000000~0000000000"
        )

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        val anim = AnimationUtils.loadAnimation(this, R.anim.scale)
        effect_card_play_item.startAnimation(anim)
        save.startAnimation(anim)

        recorder_imv_back.setOnClickListener {
            finish()
        }
        // The ad is shown only if already loaded, but the save dialog opens in either case.
        save.setOnClickListener {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.")
            }
            save(save)
        }

        adapter = EffectsAdapter(this, this)
        // Here the span size is 4. Which mean that this will set it in grid where the each column
        // will only take 1 space the grid.
        layoutManager = GridLayoutManager(this, 4)
        // Set RecyclerView with its new layout manager adapter that we just created.
        effects_list.layoutManager = layoutManager
        effects_list.adapter = adapter

        // Draws the save button background cropped to a circle.
        val requestOptions = RequestOptions.circleCropTransform()
        Glide.with(this)
            .load(ContextCompat.getDrawable(this, R.drawable.backgbtn))
            .apply(requestOptions)
            .into(effects_save)


        // The intent must carry a "path" extra; this !! runs before the try block, so a missing
        // extra throws here.
        Log.e("path", intent.getStringExtra("path")!!)

        // Any failure below, such as unreadable file or absent duration metadata, prints the stack
        // trace and closes the activity.
        try {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            // The stream exists only to hand its file descriptor to the retriever and is closed
            // once the metadata is read.
            inputStream = FileInputStream(intent.getStringExtra("path"))
            mediaMetadataRetriever.setDataSource(inputStream.fd)
            sourceFile = File("", intent.getStringExtra("path")!!)
            val time =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            mediaMetadataRetriever.release()
            inputStream.close()
            // A null duration makes this !! throw into the catch below.
            duration = time!!.toLong()
            durationPlay=duration
            Log.v("time", duration.toString())
            seconds = (duration % 60000 / 1000).toString()
            // played is still 0 here, so this label starts at 00:00; minutes and seconds are each
            // taken modulo 60, so 125000 ms shows 02:05 and any hours are dropped.
            effect_play_time.text = (String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(played) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(played) % TimeUnit.MINUTES.toSeconds(1)
                )
            )

            effect_play_duration.text = (String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1)
            )
            )

            val timer =Timer()
            // Runs on the timer's own thread and posts all counter and view updates to the UI
            // thread.
            task=object :TimerTask(){
                override fun run() {
                    if (playing) {
                        runOnUiThread {
                            // The new length depends on the effect, and played is scaled by the
                            // same ratio so the progress fraction is kept: with duration 9000 and
                            // effect 6 the length becomes about 6000, and played 4500 of 9000
                            // becomes 3000.
                            if (changeDuration) {
                                Log.e("duration", "id $effectId played $played durationPlay $durationPlay")
                                // Playback length changes with the speed of the selected effect
                                val newDurationPlay =
                                    if (effectId == 2)
                                        (duration*(5.0.div(3.5))).toLong()
                                    else if (effectId == 8 || effectId == 6)
                                        (duration*(2.0.div(3.0))).toLong()
                                    else if (effectId == 7)
                                        (duration*(20.0.div(11.0))).toLong()
                                    else duration
                                played = played*newDurationPlay/durationPlay
                                durationPlay=newDurationPlay
                                Log.e("duration", "id $effectId played $played durationPlay $durationPlay")
                                changeDuration = false
                            }

                            // Each tick adds one until played reaches durationPlay minus one; the
                            // next tick resets it to 0.
                            if (played + 1 < durationPlay) {
                                Log.e("duration3", "id $effectId played $played durationPlay $durationPlay")
                                played++
                            } else {
                                played = 0
                                Log.e("duration2", "id $effectId played $played durationPlay $durationPlay")

                                // Only effect 11 is re-sent to the native side when the counter
                                // wraps.
                                if ((effectId == 11)) star(effectId, 48000)

                            }

                            // Progress runs from 0 to 50, so played 3000 of 6000 gives 25.
                            effect_progressbar.setProgress(played.toFloat() * 50 / (durationPlay))
                            effect_play_time.text = (String.format(
                                "%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(
                                    played
                                ) % TimeUnit.HOURS.toMinutes(1),
                                TimeUnit.MILLISECONDS.toSeconds(
                                    played
                                ) % TimeUnit.MINUTES.toSeconds(1)
                            ))
                            effect_play_duration.text = (String.format(
                                "%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(
                                    durationPlay
                                ) % TimeUnit.HOURS.toMinutes(1),
                                TimeUnit.MILLISECONDS.toSeconds(
                                    durationPlay
                                ) % TimeUnit.MINUTES.toSeconds(1)
                            ))
                            // The labels are read back only for logging.
                            val text = effect_play_time.text.toString()
                            val durationText = effect_play_duration.text.toString()
                            Log.e("text", "$text $durationText")
                        }
                    }
                }
            }
            // Ticks every 1 ms from here on, so played counts roughly milliseconds while playing;
            // the task is cancelled in save(name) and onDestroy.
            timer.scheduleAtFixedRate(task,0,1)

            // With a zero duration the native audio is never started or given the file, and
            // samplerate stays 0.
            if (duration != 0L) {

                if (this.sourceFile.exists()) {
                    var buffersize = 0
                    val myAudioMgr = getSystemService(AUDIO_SERVICE) as AudioManager
                    var nativeSampleRate: String? = null
                    var nativeSampleBufSize: String? = null
                    if (myAudioMgr != null) {
                        nativeSampleRate = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
                        nativeSampleBufSize = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
                    }

                    // Falls back to 48000 Hz and 480 frames when the audio manager does not report
                    // these properties.
                    if (nativeSampleRate == null) nativeSampleRate = "48000"
                    if (nativeSampleBufSize == null) nativeSampleBufSize = "480"
                    samplerate = nativeSampleRate.toInt()
                    buffersize = nativeSampleBufSize.toInt()

                    // startAudio needs the rate and buffer size first.
                    startAudio(samplerate, buffersize)
                    if (this.sourceFile.exists()) {
                        // The file pointer of a freshly opened file is 0, so openFile receives
                        // offset 0 and the whole length cast to Int.
                        val file2pcm = RandomAccessFile(sourceFile, "rw")
                        Log.e("path",
                            "${intent.getStringExtra("path")} ${file2pcm.filePointer.toString()} ${file2pcm.length().toString()}"
                        )
                        openFile(
                            intent.getStringExtra("path")!!,
                            file2pcm.filePointer.toInt(), file2pcm.length().toInt()
                        )
                        file2pcm.close()
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            finish()
        }
    }

    /**
     * The task is created partway through onCreate, so it may be uninitialized if setup failed;
     * native cleanup runs either way.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.e("on", "Destroy")
        if (::task.isInitialized) task.cancel()
        cleanup()
    }

    /**
     * Stops native playback if it is running but leaves playing true; onResume resets it.
     */
    override fun onPause() {
        super.onPause()
        if (playing) togglePlayback() // check if playing == true
        onBackground()
    }

    /**
     * Resets the flag and the play icon without calling togglePlayback, relying on onPause having
     * already stopped native playback.
     */
    override fun onResume() {
        super.onResume()
        playing=false
        effect_imv_play.background = ContextCompat.getDrawable(this, R.drawable.ic_play)
        onForeground()
    }

    private var playing = false
    /**
     * Flips the flag, the icon and native playback together; the view argument is not used.
     */
    fun playPause(button: View) {

        playing = !playing

        if (!playing)
        {
            effect_imv_play.background =
                ContextCompat.getDrawable(this, R.drawable.ic_play)
        } else {
            effect_imv_play.background =
                ContextCompat.getDrawable(this, R.drawable.ic_pause)
        }

        togglePlayback()
    }

    fun back(view: View) {
        finish()

    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()

    }

    /**
     * Reads the language from the "MY_LANG" preferences (key "lang", default "en") and wraps the
     * base context before the activity attaches to it.
     */
    override fun attachBaseContext(newBase: Context) {
        val language = newBase.getSharedPreferences("MY_LANG", MODE_PRIVATE)
            .getString("lang", "en")!!

        Log.i("LOG", "the lang is $language")
        super.attachBaseContext(MyContextWrapper.wrap(newBase, language))
    }
    /**
     * Starts playback first if it is stopped, then applies the effect at the device rate and flags
     * the timer to rescale the displayed length.
     */
    override fun onClick(effectId: Int) {
        this.effectId = effectId

        if (!playing){
            playPause(effect_card)
        }
        Log.e("effectId", "samplerate $samplerate")

        star(effectId, samplerate)
        changeDuration = true
    }

    /**
     * Opens the save dialog; the chosen name comes back through save(name).
     */
    fun save(view: View) {
        SaveDialog(this, this).init()
    }

    /**
     * Writes the output next to the source: with path /x/rec.m4a and name "a" the output is
     * /x/a.wav.
     */
    override fun save(name: String) {
        Log.e("name", "${intent.getStringExtra("path")!!.substringBeforeLast("/")}/${name}.wav")

        applyeffect(
            intent.getStringExtra("path")!!,
            "${intent.getStringExtra("path")!!.substringBeforeLast("/")}/${name}.wav",
            effectId
        )
        // Stores the effect id under the name and the source path under the name plus "parent";
        // saving again under the same name overwrites both entries.
        applicationContext.getSharedPreferences("fileName", MODE_PRIVATE)
            .edit().putInt(name, effectId).apply()
        applicationContext.getSharedPreferences("fileName", MODE_PRIVATE)
            .edit().putString("${name}parent", intent.getStringExtra("path")).apply()
        // Stops the timer before leaving, since it would otherwise keep posting to this activity's
        // views.
        task.cancel()
        startActivity(Intent(this, MyRecordsActivity::class.java))
        finish()
    }

    companion object {
        // Loaded with the class, so the lifecycle's native calls work even when setup fails.
        init {
            System.loadLibrary("Effects")
        }
    }
}
