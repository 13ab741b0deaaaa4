package com.pelmetia.gestotalsms

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import smsgateway.SmsGatewayStub
import java.io.File

/**
 * The app's start in its host (not one of the tests): the stand-in gateway runs and ApiClient is
 * pointed at it, the launcher activity of the manifest opens under Robolectric as Android opens it
 * from the launcher, the screen is saved as target/start-screen.png and what it shows is printed.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val gateway = SmsGatewayStub()
        System.setProperty("gestotalsms.apiBaseUri", gateway.baseUri())
        println("Stand-in SMS gateway at ${gateway.baseUri()}")

        val app = RuntimeEnvironment.getApplication()
        val launcherIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launcherIntent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launcherIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${launcher.simpleName} opened; screen saved to $png. It shows:")
        printShown(screen)
        gateway.stop()
    }

    private fun printShown(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printShown(view.getChildAt(i))
    }
}
