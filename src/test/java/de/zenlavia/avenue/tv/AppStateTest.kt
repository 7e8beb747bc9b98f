/*
 * Robolectric tests of AppState, the TV app's key handling, with no screen attached. Each test
 * feeds parsed states through refresh and key codes through onKey. It then checks three things:
 * where focus lands when the targets change or stay, which keys a busy check swallows, and how the
 * four-character room code is edited in the lobby.
 */
package de.zenlavia.avenue.tv

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import de.zenlavia.avenue.core.ActionId
import de.zenlavia.avenue.core.GameClient
import de.zenlavia.avenue.core.stand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    /**
     * JUnit builds a new test instance per test method, so every test starts with a fresh AppState
     * and lobby code.
     */
    private val app = AppState(GameClient(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9"), CoroutineScope(Dispatchers.IO))
    /**
     * Three hand cards and one rest entry give hand targets 0 to 2 plus the discard button.
     */
    private val s = stand("""{"phase": "auslegen", "rest": [1], "stapel": 3, "hand": [{}, {}, {}]}""")

    @Test
    fun fokusBleibtBeiGleichenZielen() {
        // After entering the game, the first refresh puts focus on the primary target, the first
        // hand card.
        app.enterGame()
        app.refresh(s)
        assertEquals(Target.Hand(0), app.focus)
        // Refreshing with a state whose targets are unchanged (only the stack count differs) must
        // keep Hand(1) and not reset it to the primary target.
        app.onKey(KEYCODE_DPAD_RIGHT)
        app.refresh(s.copy(stapel = 2))
        assertEquals(Target.Hand(1), app.focus)
        // Two chosen slots swap the discard button for swap and done, so focus moves to done, the
        // primary target for that state.
        app.refresh(s.copy(gewaehlt = listOf(0, 2)))
        assertEquals(Target.Knopf(ActionId.FERTIG), app.focus)
        // Ein offenes Blatt hält den Fokus, auch wenn die Ziele wechseln.
        app.overlay = Overlay.VERLAUF
        app.refresh(s)
        assertEquals(Target.Knopf(ActionId.FERTIG), app.focus)
    }

    @Test
    fun beschaeftigtVerschlucktTastenAusserBeiOffenemBlatt() {
        app.enterGame()
        app.refresh(s)
        // While busy, onKey still reports the key as consumed but leaves focus alone; an open
        // rules sheet is still closed by center.
        app.beschaeftigt = { true }
        assertTrue(app.onKey(KEYCODE_DPAD_RIGHT))
        assertEquals(Target.Hand(0), app.focus)
        app.overlay = Overlay.REGELN
        app.onKey(KEYCODE_DPAD_CENTER)
        assertEquals(Overlay.NONE, app.overlay)
    }

    @Test
    fun codeZeichenLaufenRund() {
        // Lobby row 1 is the code row, and center starts editing the first character. Down from
        // the first character wraps around to '9'. Two ups then step through 'A' to 'B', so the
        // character set runs in a circle.
        app.lobbyRow = 1
        app.onKey(KEYCODE_DPAD_CENTER)
        app.onKey(KEYCODE_DPAD_DOWN)
        assertEquals('9', app.code[0])
        app.onKey(KEYCODE_DPAD_UP)
        app.onKey(KEYCODE_DPAD_UP)
        assertEquals('B', app.code[0])
        // Rechts bleibt beim Bearbeiten auf den vier Zeichen.
        repeat(5) { app.onKey(KEYCODE_DPAD_RIGHT) }
        assertEquals(3, app.lobbyCol)
    }
}
