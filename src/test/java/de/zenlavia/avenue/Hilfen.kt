package de.zenlavia.avenue

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import de.zenlavia.avenue.tv.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Der Stand-in-Spielserver aus stubs/ als eigener Prozess auf Loopback; [zeilen] sammelt, was er druckt. */
class StandIn(
    val port: Int = ServerSocket(0).use { it.localPort },
    states: File = File("stubs/states"),
    art: File = File("stubs/art"),
) : Closeable {
    val base = "http://127.0.0.1:$port"
    val zeilen = CopyOnWriteArrayList<String>()
    private val prozess = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/Spielserver.java", "$port", states.path, art.path,
    ).redirectErrorStream(true).start()

    init {
        Runtime.getRuntime().addShutdownHook(Thread(prozess::destroy))
        thread(isDaemon = true) { prozess.inputStream.bufferedReader().forEachLine { zeilen += it } }
        val bis = System.currentTimeMillis() + 60_000
        while (zeilen.none { it.startsWith("Spielserver auf") }) {
            check(prozess.isAlive && System.currentTimeMillis() < bis) { "Stand-in startet nicht: $zeilen" }
            Thread.sleep(50)
        }
    }

    /** Wartet, bis der Stand-in eine Zeile mit [teil] gedruckt hat. */
    fun erwarte(teil: String) = warte("Stand-in: $teil") { zeilen.any { teil in it } }

    override fun close() {
        prozess.destroy()
        prozess.waitFor()
    }
}

/** Ein Ordner mit den Ständen [json] in dieser Folge für den Stand-in. */
fun staende(vararg json: String): File = kotlin.io.path.createTempDirectory("staende").toFile().also { d ->
    json.forEachIndexed { i, j -> File(d, "0$i.json").writeText(j) }
}

/** Lässt die Hauptschleife in 20-ms-Schritten laufen (Uhr und Netz) und legt [a] neu aus, bis [bis] gilt. */
fun warte(was: String, a: Activity? = null, bis: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        a?.wurzel()?.measureAndLayoutForTest()
        if (bis()) return
        Thread.sleep(10)
    }
    throw AssertionError("Nicht eingetreten: $was")
}

/**
 * Startet die echte MainActivity. Der Choreographer liefert Bilder nur, wenn die Uhr vorrückt:
 * sonst hielten die endlosen Animationen der Karten die Hauptschleife fest.
 */
fun starteApp(): MainActivity {
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
}

/** Drückt eine Taste der Fernbedienung. */
fun Activity.taste(code: Int) {
    onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    wurzel().measureAndLayoutForTest()
}

/** Die Wurzel der Compose-Oberfläche; ohne Zeichnen legt Robolectric sie nicht von selbst neu aus. */
fun Activity.wurzel() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest


/** Alle Texte, die Compose gerade zeigt. */
fun Activity.texte(): List<String> {
    fun texte(k: SemanticsNode): List<String> =
        k.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + k.children.flatMap(::texte)
    return texte(wurzel().semanticsOwner.unmergedRootSemanticsNode)
}
