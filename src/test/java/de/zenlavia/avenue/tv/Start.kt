package de.zenlavia.avenue.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import de.zenlavia.avenue.starteApp
import de.zenlavia.avenue.taste
import de.zenlavia.avenue.texte
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * Startet die App in ihrem Android-Wirt hier (Robolectric) auf einem 960×540-dp-Fernseher und drückt
 * die Tasten aus `-Dtasten` (hoch, runter, links, rechts, ok, zurueck, warte). Nach jeder: Bild als
 * target/bildschirm/NN.png, die Texte auf dem Schirm und die Log-Zeilen der App. Kein Teil des Testlaufs:
 * `mvn test -Dtest=Start -Davenue.server=http://127.0.0.1:PORT -Dtasten="ok ok"`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class Start {
    private val tasten = mapOf(
        "hoch" to KeyEvent.KEYCODE_DPAD_UP, "runter" to KeyEvent.KEYCODE_DPAD_DOWN,
        "links" to KeyEvent.KEYCODE_DPAD_LEFT, "rechts" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "zurueck" to KeyEvent.KEYCODE_BACK,
    )

    @Test
    fun start() {
        val a = starteApp()
        val ordner = File("target/bildschirm").apply { mkdirs() }
        var gelesen = 0
        fun zeigen(nr: Int, was: String) {
            // Setzen lassen: Hauptschleife und ihre Uhr laufen 1,5 s, das Netz bekommt die Zeit mit.
            repeat(75) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
            val v = a.window.decorView
            val bild = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bild))
            val datei = File(ordner, "%02d.png".format(nr))
            datei.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== $nr: $was -> $datei")
            println("Texte: " + a.texte().joinToString(" | ") { it.replace("\n", " ") })
            val log = ShadowLog.getLogs()
            log.drop(gelesen).filter { it.tag.startsWith("Avenue") }.forEach { println("Log ${it.tag}: ${it.msg}") }
            gelesen = log.size
        }
        zeigen(0, "Start")
        System.getProperty("tasten", "").split(" ").filter { it.isNotBlank() }.forEachIndexed { i, t ->
            if (t != "warte") a.taste(tasten[t] ?: error("Unbekannte Taste: $t"))
            zeigen(i + 1, t)
        }
    }
}
