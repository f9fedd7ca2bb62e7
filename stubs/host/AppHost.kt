/*
 * The app's host here (Android itself can't be had): starts the backend replacement, points the
 * app at it, launches the launcher activity that the manifest names under Robolectric, follows the
 * screens it starts for a while (-Dhost.seconds, 8 by default) and prints the screen that shows
 * with its visible texts. The README's start command runs it; the test run leaves it out.
 */
package host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun run() {
        println("Backend replacement at ${Backend.shared.baseUrl}")
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity = start(intent)
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("host.seconds", 8)
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            intent = shadowOf(activity).nextStartedActivity ?: continue
            activity = start(intent)
        }
        println("Screen: ${activity.javaClass.simpleName}")
        shownTexts(activity.window.decorView).forEach { println("  $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: android.content.Intent): Activity =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}

/** The texts that show on the screen under [view], an empty field by its hint. */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}
