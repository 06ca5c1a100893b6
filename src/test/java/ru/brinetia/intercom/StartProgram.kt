package ru.brinetia.intercom

import android.graphics.Bitmap
import android.graphics.Canvas
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the stand-ins of stubs/ run on 127.0.0.1 (AppTest), Robolectric creates the
 * real App from the manifest and launches the real AppActivity the way the launcher does, the
 * main looper runs through the splash, and the screen the program shows then is printed (class
 * and visible texts) and drawn into a PNG. Settings: -Dstart.accepted=true (the privacy policy is
 * stored as accepted), -Dstart.station=true (the stand-in station is stored as the add screen
 * stores it), -Dstart.png=FILE.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram : AppTest() {

    @Test
    fun start() {
        // Printed first so the station can be reached by hand while the program runs.
        println("station on 127.0.0.1: http ${station.httpPort()}, data ${station.dataPort()}, user admin, password $PASSWORD")
        launch(policyAccepted = System.getProperty("start.accepted") == "true")
        if (System.getProperty("start.station") == "true") storeStation()
        // Lets the screen settle after launch and any stored station.
        pass(1500)
        println("screen: " + Navigator.getCurrent()?.javaClass?.name)
        texts().forEach { println("  $it") }
        val root = activity.get().window.decorView
        // createBitmap rejects a zero width or height, which a window not yet laid out has.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The first window is the activity's own; dialogs and popups are drawn over it in order.
        windows().drop(1).forEach { it.draw(Canvas(bitmap)) }
        // The default path is relative to the working directory.
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: $png")
    }
}
