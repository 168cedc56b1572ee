/*
 * Runs one JUnit test under Robolectric. It resolves an activity from the package's launcher
 * filter and drives it through its lifecycle. It then lets queued main-thread work run and draws
 * the window into a bitmap that is written to disk.
 */
package com.alralix.voicechanger

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The README's start command: launches the activity that the manifest's MAIN/LAUNCHER filter
 * names, as a launcher does, and saves a picture of its screen as target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if no activity in the package answers MAIN with LAUNCHER, so a manifest
        // without such a filter fails here.
        val activity = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        launch.setClassName(activity.packageName, activity.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(activity.name) as Class<android.app.Activity>, launch).setup().get()
        // Advances the paused main looper by two seconds, so posted and delayed work finishes
        // before the window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val decor = screen.window.decorView
        // Sized from the decor view, which setup() has already measured and laid out.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${activity.name}; its screen is in target/home.png")
    }
}
