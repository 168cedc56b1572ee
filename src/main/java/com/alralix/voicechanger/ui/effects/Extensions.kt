package com.alralix.voicechanger.ui.effects

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.annotation.LayoutRes

/**
 * Passing this as parent lets the root's XML layout params apply. attachToRoot defaults to false
 * because RecyclerView adds item views itself.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 * ProgressBar takes whole steps only: the fraction is dropped, so 24.9 of 50 shows as 24.
 */
fun ProgressBar.setProgress(progress: Float) {
    this.progress = progress.toInt()
}
