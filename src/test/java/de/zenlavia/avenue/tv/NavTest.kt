/*
 * Plain unit tests of Nav. Nav turns a game state into a Board of target rows and moves focus
 * across it. build puts the two header targets first, then the hand and then the buttons, and
 * drops empty rows. primary picks the starting target. step moves one target in the direction 'l',
 * 'r', 'u' or 'd', and gives null at an edge.
 */
package de.zenlavia.avenue.tv

import de.zenlavia.avenue.core.ActionId
import de.zenlavia.avenue.core.stand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NavTest {
    /**
     * The two header targets form the first row, even when there is no state (build(null)).
     */
    private val kopf = listOf(Target.Kopf(0), Target.Kopf(1))
    private val hand = """"hand": [{}, {}, {}, {}, {}]"""
    private val auslegen = stand("""{"phase": "auslegen", "rest": [1], "stapel": 3, $hand}""")

    @Test
    fun zeilenUndPrimaerziel() {
        assertEquals(Board(listOf(kopf)), Nav.build(null))
        val b = Nav.build(auslegen)
        // With nothing chosen, the hand row lists all five cards and the button row holds only
        // discard.
        assertEquals(listOf(kopf, (0..4).map { Target.Hand(it) }, listOf(Target.Knopf(ActionId.ABWERFEN))), b.rows)
        assertEquals(Target.Hand(0), Nav.primary(auslegen, b))
        val zwei = auslegen.copy(gewaehlt = listOf(1, 2))
        assertEquals(listOf(Target.Knopf(ActionId.TAUSCHEN), Target.Knopf(ActionId.FERTIG)), Nav.build(zwei).rows.last())
        assertEquals(Target.Knopf(ActionId.FERTIG), Nav.primary(zwei, Nav.build(zwei)))
        // Wer anwirbt, sieht nur Kopf und Paar: die leere Hand-Zeile fällt weg.
        val anwerben = stand("""{"phase": "anwerben", "you": 1, "paar": true, $hand}""")
        // The one who recruits gets only the header and the two pair targets, so the primary
        // target is Paar(0).
        assertEquals(listOf(kopf, listOf(Target.Paar(0), Target.Paar(1))), Nav.build(anwerben).rows)
        assertEquals(Target.Paar(0), Nav.primary(anwerben, Nav.build(anwerben)))
        // While another seat is active there is no primary target, so focus has nowhere to start.
        assertNull(Nav.primary(auslegen.copy(aktiv = 1), Nav.build(auslegen.copy(aktiv = 1))))
    }

    @Test
    fun schritte() {
        val b = Nav.build(auslegen)
        // Steps that would leave a row at either end give null instead of wrapping.
        assertEquals(Target.Hand(3), Nav.step(b, Target.Hand(2), 'r'))
        assertNull(Nav.step(b, Target.Hand(4), 'r'))
        assertNull(Nav.step(b, Target.Kopf(0), 'l'))
        // Die Spalte wandert anteilig: Mitte von fünf ist rechts von zweien, rechts von zweien das Ende von fünf.
        assertEquals(Target.Kopf(1), Nav.step(b, Target.Hand(2), 'u'))
        assertEquals(Target.Hand(4), Nav.step(b, Target.Kopf(1), 'd'))
        assertEquals(Target.Knopf(ActionId.ABWERFEN), Nav.step(b, Target.Hand(4), 'd'))
        // Down from the last row gives null, as does a step from Paar(0), which this board does
        // not contain.
        assertNull(Nav.step(b, Target.Knopf(ActionId.ABWERFEN), 'd'))
        assertNull(Nav.step(b, Target.Paar(0), 'd'))
        val mitLuecke = Board(listOf(kopf, emptyList(), listOf(Target.Hand(0), Target.Hand(1))))
        // The empty middle row is skipped. Down from the second of two header targets lands on the
        // second hand card of the next non-empty row.
        assertEquals(Target.Hand(1), Nav.step(mitLuecke, Target.Kopf(1), 'd'))
    }
}
