/*
 * End-to-end Robolectric test of the two overlay sheets against a StandIn on the app's server
 * port. StandIn is given the first state file and the end state ende. The test opens the rules
 * sheet from the header row and closes it with Back. It then makes a move and waits for the result
 * sheet. Finally it checks that confirming the sheet sends a bereit action.
 */
package de.zenlavia.avenue.tv

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import de.zenlavia.avenue.StandIn
import de.zenlavia.avenue.staende
import de.zenlavia.avenue.taste
import de.zenlavia.avenue.texte
import de.zenlavia.avenue.warte
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class BlattTest {
    @Test
    fun regelnSchliessenUndErgebnisMeldetBereit() {
        // End state: seat 1, named Ben, has won for the given reason, and only Ben is ready. The
        // sheet is expected to show all three texts.
        val ende = """{"phase": "ende", "names": ["Anna", "Ben"], "sieger": 1, "grund": "Ben ist durch", "ready": [false, true]}"""
        StandIn(appPort, staende(File("stubs/states/00.json").readText(), ende)).use { s ->
            val a = amTisch()
            // Up into the header row, right to its second target, then center opens the rules
            // sheet.
            a.taste(KEYCODE_DPAD_UP)
            a.taste(KEYCODE_DPAD_RIGHT)
            a.taste(KEYCODE_DPAD_CENTER)
            assertEquals(Overlay.REGELN, a.app.overlay)
            warte("Regelblatt", a) { "OK oder Zurück: schließen" in a.texte() }
            a.taste(KEYCODE_BACK)
            warte("Blatt zu", a) { "OK oder Zurück: schließen" !in a.texte() }
            // Der Fokus ist zurück auf der ersten Handkarte; ihr Zug führt zum Spielende, 1,4 s danach das Ergebnisblatt.
            a.taste(KEYCODE_DPAD_CENTER)
            warte("Ergebnisblatt", a) { a.texte().containsAll(listOf("Ben gewinnt", "Ben ist durch", "Ben: bereit")) }
            a.taste(KEYCODE_DPAD_CENTER)
            // Confirming the result sheet must send an action whose JSON has type bereit.
            s.erwarte("\"type\":\"bereit\"")
        }
    }
}
