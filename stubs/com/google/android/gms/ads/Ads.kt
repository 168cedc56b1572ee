/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: only the members the app
 * calls. No ad ever loads, so the app's "not loaded yet" branches run.
 */
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationId: String) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    val isLoaded = false

    fun loadAd(request: AdRequest) {
    }

    fun show() {
    }
}
