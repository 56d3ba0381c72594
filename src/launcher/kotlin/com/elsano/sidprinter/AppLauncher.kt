/*
 * The app's start on this host: Robolectric creates SidPrinterApplication as a device would, then
 * this starts MainActivity, or PrintReceiverActivity with the link given as -Dlink=... (following
 * it to MainActivity when it hands over), lets the main looper settle, prints the text on the
 * screen and any toast, and saves a screenshot to target/screen.png. It asserts nothing and is no
 * test. Run from the project root:
 *   mvn -q test -Dtest=AppLauncher [-Dlink='sidprinter://print?type=raw&encoding=base64&data=...']
 */
package com.elsano.sidprinter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.elsano.sidprinter.printing.receiver.PrintReceiverActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        val link = System.getProperty("link").orEmpty()
        var activity: Activity = if (link.isEmpty()) {
            Robolectric.buildActivity(MainActivity::class.java).setup().get()
        } else {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            Robolectric.buildActivity(PrintReceiverActivity::class.java, intent).setup().get()
        }
        settle()
        shadowOf(ApplicationProvider.getApplicationContext<SidPrinterApplication>()).nextStartedActivity
            ?.let { next -> activity = Robolectric.buildActivity(MainActivity::class.java, next).setup().get() }
        settle()

        println("== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (cerrada)" else ""}")
        composeRoots(activity.window.decorView).forEach { root -> printTexts(root.semanticsOwner.unmergedRootSemanticsNode) }
        ShadowToast.getTextOfLatestToast()?.let { println("== Toast: $it") }

        val view = activity.window.decorView
        if (view.width > 0 && view.height > 0) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screen.png").absoluteFile
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Captura: $file")
        }
    }

    private fun settle() {
        // Lets DataStore, Room and the printers finish on their threads while frames run.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}
