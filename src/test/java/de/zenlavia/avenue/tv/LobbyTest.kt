/*
 * Drives the lobby of the real activity with remote keys. It edits the first character of the room
 * code, leaves edit mode with Back and moves back to the join row. Joining with no server on the
 * configured port must set joinError and show that message on screen.
 */
package de.zenlavia.avenue.tv

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_UP
import de.zenlavia.avenue.starteApp
import de.zenlavia.avenue.taste
import de.zenlavia.avenue.texte
import de.zenlavia.avenue.warte
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class LobbyTest {
    @Test
    fun lobbyFolgtDerFernbedienung() {
        val a = starteApp()
        // Down to the code row, center to edit, up turns the first 'A' into 'B'. The four
        // characters must also appear as separate single-letter texts.
        a.taste(KEYCODE_DPAD_DOWN)
        a.taste(KEYCODE_DPAD_CENTER)
        a.taste(KEYCODE_DPAD_UP)
        assertEquals("BAAA", String(a.app.code))
        assertEquals(listOf("B", "A", "A", "A"), a.texte().filter { it.length == 1 && it[0].isLetter() })
        // Back ends editing; up returns to row 0, the join row.
        a.taste(KEYCODE_BACK)
        a.taste(KEYCODE_DPAD_UP)
        // Kein Server auf dem Port der Einstellung: der Beitritt scheitert sichtbar.
        a.taste(KEYCODE_DPAD_CENTER)
        warte("Beitrittsfehler", a) { a.app.joinError != null }
        assertTrue(a.app.joinError in a.texte())
    }
}
