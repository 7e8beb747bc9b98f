/*
 * Checks GameClient against StandIn server processes: joining with no room, reusing the saved
 * room, a rejected chosen room, a new server on the same port, and the event stream delivering a
 * state and then an error. Join requests are counted by the Beitritt lines the server prints. The
 * IO scope is passed to the client calls and cancelled after each test, so streams it started do
 * not outlive the test.
 */
package de.zenlavia.avenue.core

import de.zenlavia.avenue.StandIn
import de.zenlavia.avenue.staende
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetzTest {
    private val scope = CoroutineScope(Dispatchers.IO)

    @After fun aufraeumen() = scope.cancel()

    private fun beitritte(s: StandIn) = s.zeilen.count { it.startsWith("Beitritt") }

    @Test
    fun beitretenFrischGespeichertUndAbgelehnt() = runBlocking {
        // The port is returned so the second server answers at the same base URL, while the saved
        // room persists in the application for a new client.
        val port = StandIn().use { s ->
            val client = GameClient(RuntimeEnvironment.getApplication(), s.base)
            client.join(scope, "", "Anna")
            val raum = client.getSavedRoom()!!
            assertEquals(4, raum.length)
            assertTrue(raum.all { it in Zug.CODE_CHARS })
            // Ohne Wahl zuerst der letzte Raum, mit dessen Ausweis: derselbe Platz 0.
            client.join(scope, "", "Anna")
            assertEquals(raum, client.getSavedRoom())
            s.erwarte("Beitritt: Raum $raum, Platz 0")
            // Two Beitritt lines for the same room and seat 0 show the second join reused the
            // saved room and its token.
            assertEquals(2, s.zeilen.count { it.startsWith("Beitritt: Raum $raum, Platz 0") })
            // Ein gewählter Raum, den es nicht gibt: nur er wird versucht, seine Meldung kommt an.
            val fehler = runCatching { client.join(scope, "ZZZZ", "Anna") }.exceptionOrNull()
            assertEquals("Raum ZZZZ gibt es nicht", fehler?.message)
            // The count staying at 2 shows the rejected attempt added no Beitritt line and no
            // other room was tried.
            assertEquals(2, beitritte(s))
            s.port
        }
        // Ein neuer Server kennt den letzten Raum nicht mehr: dann ein frischer.
        StandIn(port).use { s ->
            val client = GameClient(RuntimeEnvironment.getApplication(), s.base)
            val alt = client.getSavedRoom()
            client.join(scope, "", "Anna")
            assertNotEquals(alt, client.getSavedRoom())
            // A single Beitritt line: the stale saved room is not counted, only the fresh room
            // that follows.
            assertEquals(1, beitritte(s))
        }
    }

    @Test
    fun stromBringtStandUndFehler() = runBlocking {
        StandIn(states = staende("""{"phase": "auslegen", "names": ["Anna", "Ben"], "stapel": 9}""")).use { s ->
            val client = GameClient(RuntimeEnvironment.getApplication(), s.base)
            client.join(scope, "", "Anna")
            // Waits up to ten seconds for the first non-null state from the stream.
            val stand = withTimeout(10_000) { client.state.first { it != null } }!!
            assertEquals(client.getSavedRoom(), stand.room)
            // Only Anna has joined, so the second seat is reported offline.
            assertEquals(listOf(true, false), stand.online)
            assertEquals(9, stand.stapel)
            // Nach dem einzigen Stand antwortet der Stand-in auf einen Zug mit einem error-Ereignis.
            client.fertig(scope)
            // The error arrives over the stream, not as an exception from fertig.
            assertEquals("Der Stand-in hat keinen weiteren Stand", withTimeout(10_000) { client.error.first { it != null } })
        }
    }
}
