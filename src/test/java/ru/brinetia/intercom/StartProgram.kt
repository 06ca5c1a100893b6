package ru.brinetia.intercom

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.brinetia.intercom.app.AppActivity
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start (README): Robolectric creates the real App from the manifest and launches the real
 * AppActivity the way the launcher does; the main looper runs through the splash, and the screen
 * the program shows then is printed (class and visible texts) and drawn into start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {

    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(AppActivity::class.java, launch).setup().get()
        repeat(6) { Thread.sleep(500); ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS) }
        val screen = Navigator.getCurrent()
        println("screen: " + screen?.javaClass?.name)
        texts(activity.window.decorView).forEach { println("  " + it) }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: $png")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
