package com.elvotra.route220

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * README's start command (`mvn -B test -Dtest=StartApp`): the backend stand-in, then the app as Android
 * starts it (application class, launcher). For the launcher and each screen it opens in turn, prints
 * the visible texts and writes target/screenshots/<n>-<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        standIn()
        var activity: Activity = launchApp()
        // At most three screens are shown, and the walk stops early when a screen starts nothing.
        for (step in 1..3) {
            // The condition never holds, so this always times out after 2 s. runCatching swallows
            // that, leaving a plain 2 s wait.
            runCatching { idleUntil(timeoutMs = 2_000) { false } }
            show(step, activity)
            val next = shadowOf(activity).nextStartedActivity ?: break
            // An intent without a component is printed, and the walk ends there.
            val screen = next.component?.className ?: run { println("== opens $next"); null } ?: break
            activity = Robolectric.buildActivity(Class.forName(screen) as Class<Activity>, next)
                .setup().get()
        }
    }

    private fun show(step: Int, activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        shownTexts(root).forEach { println("  $it") }
        // The bitmap takes the laid-out size. At xhdpi one dp is two pixels, so 360 by 640 dp
        // gives 720 by 1280.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The step number leads the name, so the files sort in visiting order.
        val file = File("target/screenshots/$step-${activity.javaClass.simpleName}.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  [screenshot] $file")
    }
}
