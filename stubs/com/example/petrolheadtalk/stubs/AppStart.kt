// Stands in for starting the app on a device: the start command runs this class
// (mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false). Under Robolectric it starts
// BackendStandIn, points the app at it, opens MainActivity, prints the texts on the first screen
// and saves a PNG of it to target/app-start.png.
package com.example.petrolheadtalk.stubs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.petrolheadtalk.MainActivity
import com.example.petrolheadtalk.data.api.SessionManager
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xxhdpi") // a 1080x2280 phone screen
class AppStart {

    @Test
    fun start() {
        BackendStandIn().start().use { backend ->
            val application = RuntimeEnvironment.getApplication()
            SessionManager(application).setServerUrl(backend.url)
            // Granted up front, so no permission prompt appears, unlike on a device, where the app
            // must ask the user first.
            shadowOf(application).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA
            )
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Lets network replies come back and Compose draw its frames.
            repeat(40) {
                // Stops after 2 s of looper time (40 × 50 ms) whether or not the screen has
                // settled, unlike a device, where the app keeps running.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(25)
            }
            val root = activity.window.decorView
            println("Backend: ${backend.url}")
            println("Screen texts:")
            screenTexts(root).forEach { println("  $it") }
            println("Screenshot: ${capture(root, File("target/app-start.png")).absolutePath}")
        }
    }

    private fun screenTexts(view: View): List<String> {
        val texts = mutableListOf<String>()
        if (view is RootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode, texts)
        if (view is ViewGroup) (0 until view.childCount).forEach { texts += screenTexts(view.getChildAt(it)) }
        return texts
    }

    private fun collect(node: SemanticsNode, texts: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[Eingabefeld] ${it.text}" }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach { collect(it, texts) }
    }

    private fun capture(view: View, file: File): File {
        if (view.width == 0 || view.height == 0) {
            view.measure(
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, 1080, 2280)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
