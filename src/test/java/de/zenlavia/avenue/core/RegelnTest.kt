/*
 * Unit tests for the rule helpers in Zug and for reading a GameState from JSON. The top-level
 * stand helper builds that state from a JSON string, the same way a state arrives over the stream.
 * Most cases start from the shared auslegen fragment and add or repeat single keys. Each then
 * checks one of four things: which actions the local seat may take, how equal cards are grouped,
 * which effect a card has for a given count, or which defaults fill missing fields.
 */
package de.zenlavia.avenue.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Ein Stand aus JSON, wie er über den Strom kommt. */
fun stand(json: String) = GameState.from(JSONObject(json))

class RegelnTest {
    // Base fragment without braces, so tests can wrap it and append keys: phase auslegen, local
    // seat 0 is also the active seat, rest gives each of the two seats 2, and the stack holds 5.
    private val auslegen = """"phase": "auslegen", "you": 0, "aktiv": 0, "rest": [2, 2], "stapel": 5"""

    @Test
    fun handUndAbwerfen() {
        // The hand is expected open only while the local seat is active and nothing is pending; a
        // waiting flag or another active seat closes it.
        assertTrue(Zug.handOffen(stand("{$auslegen}")))
        assertFalse(Zug.handOffen(stand("""{$auslegen, "waiting": true}""")))
        assertFalse(Zug.handOffen(stand("""{$auslegen, "aktiv": 1}""")))
        // Discarding needs no chosen slot and a non-empty stack; an empty rest list counts as no
        // card for the seat, too.
        assertTrue(Zug.darfAbwerfen(stand("{$auslegen}")))
        assertFalse(Zug.darfAbwerfen(stand("""{$auslegen, "gewaehlt": [1]}""")))
        assertFalse(Zug.darfAbwerfen(stand("""{$auslegen, "stapel": 0}""")))
        // Ein Sitz, der in rest fehlt, hat keine Karte.
        assertFalse(Zug.darfAbwerfen(stand("""{$auslegen, "rest": []}""")))
    }

    @Test
    fun knoepfeUndPaar() {
        // Two chosen slots bring up the swap button, then the done button, in that order; a single
        // chosen slot offers no button at all.
        assertEquals(listOf(ActionId.TAUSCHEN, ActionId.FERTIG), Zug.knoepfe(stand("""{$auslegen, "gewaehlt": [0, 3]}""")))
        assertEquals(emptyList<ActionId>(), Zug.knoepfe(stand("""{$auslegen, "gewaehlt": [0]}""")))
        // Here seat 1 watches while seat 0 acts; the pair is expected open only for that watching
        // seat and only while paar is true.
        val paar = """"phase": "anwerben", "you": 1, "aktiv": 0, "paar": true"""
        assertTrue(Zug.paarOffen(stand("{$paar}")))
        assertFalse(Zug.paarOffen(stand("""{$paar, "you": 0}""")))
        assertFalse(Zug.paarOffen(stand("""{$paar, "paar": false}""")))
    }

    @Test
    fun stapelnBehaeltDieErsteKarteInDerFolge() {
        // a1 and a2 differ only in their last field, yet they form one group counted 2. That group
        // keeps a1, and groups follow the order of first appearance.
        val a1 = Karte("A", listOf(1), 0, "a1")
        val b = Karte("B", listOf(2), 0, "b")
        val a2 = Karte("A", listOf(1), 0, "a2")
        assertEquals(listOf(Zug.Stapel(a1, 2), Zug.Stapel(b, 1)), Zug.stapeln(listOf(a1, b, a2)))
    }

    @Test
    fun giltNachAnzahl() {
        // Values [1, -2, 4]: count 1 gives "+1", count 2 the second value with a minus sign, and
        // count 5 falls back to the last value. Count 0 gives "0". With dritt set, counts 3 and 4
        // give a mark that carries the dritt value, while count 1 still gives the plain value.
        val k = Karte("K", listOf(1, -2, 4), 0, "k")
        assertEquals(Zug.Wirkung("+1", 0), Zug.gilt(k, 1))
        assertEquals(Zug.Wirkung("\u22122", 0), Zug.gilt(k, 2))
        assertEquals(Zug.Wirkung("+4", 0), Zug.gilt(k, 5))
        assertEquals(Zug.Wirkung("0", 0), Zug.gilt(k, 0))
        assertEquals(Zug.Wirkung("\u2713", 1), Zug.gilt(k.copy(dritt = 1), 3))
        assertEquals(Zug.Wirkung("\u2717", 2), Zug.gilt(k.copy(dritt = 2), 4))
        assertEquals(Zug.Wirkung("+1", 0), Zug.gilt(k.copy(dritt = 2), 1))
    }

    @Test
    fun fehlendeFelder() {
        // An empty object parses without error. It yields 14 fields, no winner (-1), an empty
        // stack and hand, and no open card. Seat names default to "Spieler" plus the seat number
        // counted from 1. A card with only a name gets empty values, 0 and an empty string.
        val s = stand("{}")
        assertEquals(14, s.felder)
        assertEquals(-1, s.sieger)
        assertEquals(0, s.stapel)
        assertEquals(emptyList<Karte>(), s.hand)
        assertNull(s.offen)
        assertEquals("Spieler 2", s.name(1))
        val k = Karte.from(JSONObject("""{"name": "K"}"""))
        assertEquals(Karte("K", emptyList(), 0, ""), k)
        assertEquals(listOf(listOf(k)), stand("""{"auslage": [[{"name": "K"}]]}""").auslage)
    }
}
