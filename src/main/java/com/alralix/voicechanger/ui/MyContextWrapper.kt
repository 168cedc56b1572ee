package com.alralix.voicechanger.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/**
 * The context that every screen's attachBaseContext passes on, its configuration set to the stored
 * language; a null or empty language keeps the device's.
 */
class MyContextWrapper(base: Context) : ContextWrapper(base) {
    companion object {
        fun wrap(context: Context, language: String?): ContextWrapper {
            val configuration = Configuration(context.resources.configuration)
            if (!language.isNullOrEmpty()) {
                val locale = Locale(language)
                Locale.setDefault(locale)
                configuration.setLocale(locale)
            }
            return MyContextWrapper(context.createConfigurationContext(configuration))
        }
    }
}
