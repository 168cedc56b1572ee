/*
 * Runs the home screen: it applies the saved language, loads an interstitial ad, animates the menu
 * cards in and makes sure the VoiceChanger folder exists on external storage, asking for storage
 * permission first when needed. Card clicks open recording, saved records, settings or the store
 * page, or let the user pick an audio file whose path is then sent to EffectsActivity. Permission
 * results come back through onRequestPermissionsResult with code 0, and the picked file comes back
 * through onActivityResult, matched against requestCode. Back shows the ad when it is ready, then
 * a confirmation dialog whose OK finishes the activity.
 */
package com.alralix.voicechanger.ui.home

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.media.MediaRecorder
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alralix.voicechanger.R
import com.alralix.voicechanger.ui.MyContextWrapper
import com.alralix.voicechanger.ui.effects.EffectsActivity
import com.alralix.voicechanger.ui.effects.PathUtil
import com.alralix.voicechanger.ui.list.MyRecordsActivity
import com.alralix.voicechanger.ui.record.RecordActivity
import com.alralix.voicechanger.ui.settings.SettingsActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import java.io.File
import java.util.Locale

class HomeActivity : AppCompatActivity() {
    private var x=5
    private var state=false
    private lateinit var mInterstitialAd: InterstitialAd
    lateinit var soundPool: SoundPool
    private var recordingStarted=false
    private var mediaRecorder: MediaRecorder?=null
    private var output:String?=null
    /**
     * Request code for the audio chooser in openFile; onActivityResult acts only on results that
     * carry this value.
     */
    private var requestCode=0


    /**
     * Only WRITE is checked, but READ is requested alongside it. initialize runs right away when
     * WRITE is already granted; otherwise onRequestPermissionsResult decides.
     */
    private fun checkPermissions(){
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),0)
            Log.e("REC","REQ")
        }
        else
        {
            initialize()
        }
    }

    private fun initialize(){

        // The folder is the external storage root plus VoiceChanger/, and mkdirs also creates any
        // missing parent directories.
        val path= Environment.getExternalStorageDirectory().path+"/VoiceChanger/"
        if (!File(path).exists()) {
            File(Environment.getExternalStorageDirectory().path+"/VoiceChanger/").mkdirs()
        }

    }

    private fun showDialog(title:String){
        val dialog=Dialog(this)
        with(dialog) {

           requestWindowFeature(Window.FEATURE_NO_TITLE)
           window.setBackgroundDrawableResource(android.R.color.transparent)
           // Not cancelable, so back or a tap outside cannot close it; only the two buttons can.
           setCancelable(false)
           setContentView(R.layout.dialog_delete)
      }
        // The dialog_delete_txv_ok view finishes the activity, while dialog_delete_txv_cancel only
        // closes the dialog.
        val ok=dialog.findViewById<AppCompatTextView>(R.id.dialog_delete_txv_ok)
        val cancel=dialog.findViewById<AppCompatTextView>(R.id.dialog_delete_txv_cancel)
        ok.setOnClickListener( object :View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }

        })
        cancel.setOnClickListener( object :View.OnClickListener{
            override fun onClick(view: View?) {
                dialog.dismiss()
            }

        })
        dialog.show()
    }

    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate, so the saved language, defaulting to en, is applied to the base
        // context before any resource is read.
        var lang= newBase.getSharedPreferences("MY_LANG",Context.MODE_PRIVATE).getString("lang","en")
        Log.i("LOG", "the lang is ${lang!!}")
        super.attachBaseContext(MyContextWrapper.wrap(newBase,lang))
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When no data or no uri comes back, nothing is started.
        if (requestCode== this.requestCode) {
            val uri: Uri? = data?.data
            if (uri != null) {
                // The string from PathUtil.getPath is logged and then passed to EffectsActivity
                // under the path extra; it is computed separately for each use.
                Log.e("data",PathUtil.getPath(this,uri))
                val intent=Intent(this,(EffectsActivity::class.java))
                intent.putExtra("path",PathUtil.getPath(this,uri))
                startActivity(intent)
            }
        }
    }
    override fun onBackPressed() {
        // The exit dialog is shown whether or not the ad was loaded.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }
        showDialog("Are you sure?")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var preferences: SharedPreferences =getSharedPreferences("MY_LANG",Context.MODE_PRIVATE)
        // setLocale runs only when a language was saved, and it runs before setContentView so the
        // layout inflates with that locale.
        if (preferences.getString("lang", null) != null) {
            var lang:String= preferences.getString("lang","en")
            setLocale(lang)

        }
        setContentView(R.layout.activity_main)

        // The interstitial is requested here so that it may be loaded by the time back is pressed.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        findViewById<CardView>(R.id.main_card_rate).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                val uri = Uri.parse("market://details?id=" + applicationContext.packageName)
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in its own task.
                goToMarket.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + applicationContext.packageName)
                        )
                    )
                }
            }

        })
        // Each of the five cards starts its own slide-up animation resource.
        val recorderAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        val openAudioAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_slow)
        val myAudioAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_slow_audio)
        val settingsAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_slow_final)
        val rateAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_slow_final_rate)

        findViewById<CardView>(R.id.main_card_recorder).startAnimation(recorderAnimation)
        findViewById<CardView>(R.id.main_card_open_audio).startAnimation(openAudioAnimation)
        findViewById<CardView>(R.id.main_card_my_audio).startAnimation(myAudioAnimation)
        findViewById<CardView>(R.id.main_card_settings).startAnimation(settingsAnimation)
        findViewById<CardView>(R.id.main_card_rate).startAnimation(rateAnimation)
        // Called last, so the screen is fully set up whether or not permission is granted.
        checkPermissions()

    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        var permit=false
        if (requestCode == 0) {
            // Example: two permissions with grants [GRANTED, DENIED] pass this size check, but the
            // loop sets permit back to false. An empty grant array, seen when the request is
            // interrupted, is false at once.
            permit= grantResults.isNotEmpty() && grantResults.size == permissions.size
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permit= false
                }
            }
        }
        if (permit)initialize()
        else
        {
            Toast.makeText(getApplicationContext(),"Please allow all permissions for the app.",Toast.LENGTH_LONG).show()
            // Every denial shows the toast and asks again, unless the user chose not to be asked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                checkPermissions()}
    }

    fun openFile(card: View) {
        val intent = Intent()
        intent.type = "audio/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The chooser lists apps that can return any audio type, and the chosen item arrives in
        // onActivityResult.
        startActivityForResult(Intent.createChooser(intent,"Select Audio "),this.requestCode)

    }

    fun setLocale(lang:String)
    {
        var resources:Resources = applicationContext.resources
        var displayMetrics: DisplayMetrics =resources.displayMetrics
        var configuration:Configuration = resources.configuration
        // Changes the application context's shared configuration, so the locale holds for
        // resources loaded through it after this call.
        configuration.locale =Locale(lang)
        resources.updateConfiguration(configuration, displayMetrics)

    }

    fun toMyRecord(card: View) {
        startActivity(Intent(this,MyRecordsActivity::class.java))
    }

    fun toRecord(card: View) {
        startActivity(Intent(this, RecordActivity::class.java))
    }

    fun toSettings(card: View) {
        startActivity(Intent(this, SettingsActivity::class.java))
        // Unlike the other navigations, this one finishes the home screen, so back from settings
        // does not return to this instance.
        finish()
    }





}
