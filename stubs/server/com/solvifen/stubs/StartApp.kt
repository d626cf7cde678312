/*
 * The start command (see README): starts the stand-in servers, launches the app's launcher activity
 * under Robolectric, the app's host, waits for its loads, and prints what the main screen shows and
 * the pings the stats stand-in received; where Robolectric's native graphics can draw it, it also
 * saves the screen to target/screen.png. Run with: mvn -q test -Dtest=StartApp
 */
package com.solvifen.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvifen.app.R
import com.solvifen.app.data.ChannelStore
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
@Config(qualifiers = "w480dp-h1600dp")
class StartApp {
    @Test
    fun start() {
        StubHosts.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(Activity::class.java), launch).setup().get()
        idleUntil {
            ChannelStore.channels.size > 20 && activity.findViewById<ImageView>(R.id.adHomeBanner).drawable != null &&
                activity.findViewById<View>(R.id.noticeBar).isShown && StubHosts.log().any { it.startsWith("POST") }
        }
        val root = activity.window.decorView
        println(StringBuilder().also { describe(root, it) })
        StubHosts.log().filter { it.startsWith("POST") }.forEach { println("stats ping received: $it") }
        try {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved to target/screen.png")
        } catch (e: Throwable) {
            println("no screenshot: $e")
        }
    }

    // One line per text, image and list row that is on screen, named by its view id.
    private fun describe(v: View, out: StringBuilder) {
        if (!v.isShown) return
        val id = if (v.id > 0) try { v.resources.getResourceEntryName(v.id) } catch (_: Exception) { "" } else ""
        when {
            v is RecyclerView -> {
                out.append("$id:\n")
                for (i in 0 until v.childCount) out.append("  ").append(texts(v.getChildAt(i)).joinToString(" | ")).append('\n')
            }
            v is TextView -> out.append("$id: ${v.text}\n")
            v is ImageView && id.isNotEmpty() -> out.append("$id: image shown\n")
            v is ViewGroup -> for (i in 0 until v.childCount) describe(v.getChildAt(i), out)
        }
    }
}

/** The texts on screen in [v] and its children, in layout order, blank ones left out. */
fun texts(v: View): List<String> = when {
    !v.isShown -> emptyList()
    v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Runs the main looper (frames included) until [done], for background loads to land; false on time-out. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}
