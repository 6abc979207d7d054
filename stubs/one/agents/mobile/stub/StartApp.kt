/*
 * Start launcher, a stand-in for installing the app on a phone: it starts the stand-in control
 * service on a free loopback port, registers the keystore stand-in, launches MainActivity under
 * Robolectric (the app's host here) with the view model's client pointed at the stand-in (plain
 * HTTP allowed on loopback only), prints the endpoint and invitation code, and saves a picture of
 * the first screen as PNG (default target/first-screen.png, or -Dscreen=path). Its name does not
 * end in Test, so `mvn test` leaves it out; README.md gives the command.
 */
package one.agents.mobile.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import one.agents.mobile.MainActivity
import one.agents.mobile.MobileViewModel
import one.agents.mobile.net.MobileControlClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val service = ControlServiceStub.start()
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java).create()
            ViewModelProvider(controller.get())[MobileViewModel::class.java].createApi =
                { endpoint, token -> MobileControlClient(endpoint, token, allowLoopbackHttpForTests = true) }
            controller.start().resume().visible()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val root = controller.get().window.decorView
            val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            val file = File(System.getProperty("screen") ?: "target/first-screen.png").absoluteFile
            file.parentFile?.mkdirs()
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Control service stand-in at ${service.endpoint}")
            println("Invitation code: ${service.invitation}")
            println("First screen saved to $file")
            controller.pause().stop().destroy()
        } finally {
            service.stop()
        }
    }
}
