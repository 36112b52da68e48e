// The README's start command (mvn -q test -Dtest=Launch), left out of the test suite by its name:
// starts the API stand-in on 127.0.0.1, points the app at it with `jvpn.api`, launches
// MainActivity under Robolectric and prints what the screen shows.
package stubs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brasalor.jvpn.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A view and all the views under it, top to bottom. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** The texts a view tree shows, top to bottom; an empty field by its hint in brackets. */
fun screen(v: View): List<String> = views(v).filterIsInstance<TextView>().mapNotNull {
    if (it.text.isNotEmpty()) it.text.toString() else it.hint?.let { hint -> "[$hint]" }
}

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val api = ApiServer()
        System.setProperty("jvpn.api", api.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("JVPN, API stand-in at ${api.url}; the screen shows:")
        screen(activity.window.decorView).forEach { println("  $it") }
        api.stop()
    }
}
