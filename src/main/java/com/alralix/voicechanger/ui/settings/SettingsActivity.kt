package com.alralix.voicechanger.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.alralix.voicechanger.R
import com.alralix.voicechanger.ui.MyContextWrapper
import com.alralix.voicechanger.ui.home.HomeActivity

/**
 * Lists the languages; a choice is stored in MY_LANG under "lang". Home finished itself when it
 * opened this screen, so both a choice and Back start it again.
 */
class SettingsActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val language = newBase.getSharedPreferences("MY_LANG", Context.MODE_PRIVATE).getString("lang", "en")
        super.attachBaseContext(MyContextWrapper.wrap(newBase, language))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<View>(R.id.recorder_imv_back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.settings_txv_english).setOnClickListener { setLanguage("en") }
        findViewById<View>(R.id.settings_txv_french).setOnClickListener { setLanguage("fr") }
    }

    private fun setLanguage(lang: String) {
        getSharedPreferences("MY_LANG", Context.MODE_PRIVATE).edit().putString("lang", lang).apply()
        onBackPressed()
    }

    override fun onBackPressed() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }
}
