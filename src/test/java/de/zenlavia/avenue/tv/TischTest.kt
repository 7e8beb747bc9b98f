/*
 * Joins a game against a StandIn on the app's configured server port. The test checks that five
 * hand slots get measured and that center sends a waehlen action carrying the chosen slot index.
 * It also checks that two chosen cards bring up the swap and done buttons, with focus on done.
 * BlattTest reuses amTisch and appPort.
 */
package de.zenlavia.avenue.tv

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import de.zenlavia.avenue.StandIn
import de.zenlavia.avenue.core.ActionId
import de.zenlavia.avenue.starteApp
import de.zenlavia.avenue.taste
import de.zenlavia.avenue.texte
import de.zenlavia.avenue.warte
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URL

/** Beitreten (Lobby-Zeile 0) und warten, bis die Regie den ersten Stand zeigt. */
fun amTisch(): MainActivity = starteApp().also { a ->
    a.taste(KEYCODE_DPAD_CENTER)
    // Returns only once Regie shows a state and AppState has a focus target, so callers can press
    // keys straight away.
    warte("Stand gezeigt", a) { a.regie.gezeigt != null && a.app.focus != null }
}

/** Der Port der Server-Einstellung, auf dem der Stand-in für die App läuft. */
val appPort get() = URL(MainActivity.SERVER).port

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class TischTest {
    @Test
    fun tischZeigtHandUndSendetZuege() = StandIn(appPort).use { s ->
        val a = amTisch()
        // Five hand cards were measured: slot 4 has a rectangle, slot 5 none.
        warte("Hand vermessen", a) { a.regie.geo.rect(Geo.schluesselHand(4)) != null }
        assertNull(a.regie.geo.rect(Geo.schluesselHand(5)))
        a.taste(KEYCODE_DPAD_CENTER)
        s.erwarte("\"type\":\"waehlen\",\"slot\":0")
        // Wait until the shown state reports slot 0 as chosen before moving right, so the next key
        // acts on that state.
        warte("eine gewählt", a) { a.regie.gezeigt?.gewaehlt == listOf(0) }
        a.taste(KEYCODE_DPAD_RIGHT)
        a.taste(KEYCODE_DPAD_CENTER)
        s.erwarte("\"type\":\"waehlen\",\"slot\":1")
        warte("Knöpfe", a) { a.texte().containsAll(listOf("Tauschen", "Fertig")) }
        assertEquals(Target.Knopf(ActionId.FERTIG), a.app.focus)
    }
}
