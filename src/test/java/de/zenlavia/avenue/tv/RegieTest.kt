/*
 * Tests Regie, which turns the change from the shown state to a new one into a list of Flug
 * entries. Each Flug moves a card, or a face-down card, from one measured rectangle to another.
 * Stelle reports one fixed rectangle for any box query. The init block registers hand, other-seat
 * and middle slots and two display grids with regie.geo, so each expected rectangle can be worked
 * out from ort and the grid sizes.
 */
package de.zenlavia.avenue.tv

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import de.zenlavia.avenue.core.GameState
import de.zenlavia.avenue.core.Karte
import de.zenlavia.avenue.core.stand
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Eine Lage im Fenster, wie Compose sie misst, hier fest vorgegeben. */
private class Stelle(private val r: Rect) : LayoutCoordinates {
    override val size = IntSize(10_000, 10_000)
    override val providedAlignmentLines = emptySet<AlignmentLine>()
    override val parentLayoutCoordinates: LayoutCoordinates? = null
    override val parentCoordinates: LayoutCoordinates? = null
    override val isAttached = true
    /**
     * All conversions return their input unchanged, so only r, from localBoundingBoxOf, decides
     * where a slot lies.
     */
    override fun windowToLocal(relativeToWindow: Offset) = relativeToWindow
    override fun localToWindow(relativeToLocal: Offset) = relativeToLocal
    override fun localToRoot(relativeToLocal: Offset) = relativeToLocal
    override fun localPositionOf(sourceCoordinates: LayoutCoordinates, relativeToSource: Offset) = relativeToSource
    override fun localBoundingBoxOf(sourceCoordinates: LayoutCoordinates, clipBounds: Boolean) = r
    override fun get(alignmentLine: AlignmentLine) = AlignmentLine.Unspecified
}

class RegieTest {
    private val regie = Regie()
    /**
     * A 60×80 box at x = 100·i; for example, ort(20) spans x 2000 to 2060, which is middle slot 0
     * below.
     */
    private fun ort(i: Int) = Rect(i * 100f, 0f, i * 100f + 60f, 80f)
    private val hand = (0..4).map { Karte("K$it", listOf(it), 0, "k$it") }
    /**
     * Round 1 is fixed here, because changing the round number makes Regie show the new state
     * without any flight.
     */
    private val auslegen = stand("""{"phase": "auslegen", "runde": 1}""").copy(hand = hand)

    init {
        (0..4).forEach { regie.geo.merke(Geo.schluesselHand(it), Stelle(ort(it))) }
        (0..5).forEach { regie.geo.merke(Geo.schluesselFremd(it), Stelle(ort(10 + it))) }
        (0..1).forEach { regie.geo.merke(Geo.schluesselMitte(it), Stelle(ort(20 + it))) }
        (0..1).forEach { regie.geo.merkeGitter(it, Stelle(Rect(1000f * it, 500f, 1000f * it + 330f, 900f)), 15f) }
    }

    /** Zeigt [alt], dann [neu]; gibt die Flüge zurück, die dabei geplant wurden. */
    private fun fluege(alt: GameState, neu: GameState): List<Flug> = runBlocking {
        // The new state is shown in a child coroutine. After 50 ms the planned flights are read
        // while they run. The loop then waits until gezeigt equals neu, and by then the flight
        // list must be empty again.
        regie.setze(alt)
        launch { regie.zeige(neu) }
        delay(50)
        val geplant = regie.fluege
        while (regie.gezeigt != neu) delay(50)
        assertEquals(emptyList<Flug>(), regie.fluege)
        geplant
    }

    @Test
    fun auslegenWaehlenZuruecknehmenTauschen() {
        val eine = auslegen.copy(gewaehlt = listOf(2))
        val zwei = auslegen.copy(gewaehlt = listOf(2, 0))
        // Choosing slot 2 flies hand card 2 from its hand slot into middle slot 0.
        assertEquals(listOf(Flug(hand[2], ort(2), ort(20))), fluege(auslegen, eine))
        // Taking back slot 0 from [2, 0] flies card 0 from middle slot 1 back to its hand slot,
        // tagged versteckt = mitte1.
        assertEquals(listOf(Flug(hand[0], ort(21), ort(0), versteckt = "mitte1")), fluege(zwei, eine))
        // Reversing the order of the two chosen slots gives two crossing flights between the
        // middle slots, each tagged with its starting slot.
        assertEquals(
            listOf(Flug(hand[2], ort(20), ort(21), versteckt = "mitte0"), Flug(hand[0], ort(21), ort(20), versteckt = "mitte1")),
            fluege(zwei, auslegen.copy(gewaehlt = listOf(0, 2))),
        )
        // Eine neue Runde wird ohne Flug gezeigt.
        assertEquals(emptyList<Flug>(), fluege(auslegen, eine.copy(runde = 2)))
    }

    @Test
    fun fremdesAuslegenUndAnwerben() {
        // The opponent's hand drops from 5 cards to 3. The open card flies turning from other-seat
        // slot 4 to middle 0. A face-down card follows from slot 3 to middle 1 after 570 ms.
        val warten = stand("""{"phase": "auslegen", "aktiv": 1, "fremd": 5, "runde": 1}""")
        val paar = warten.copy(phase = "anwerben", fremd = 3, paar = true, offen = hand[1])
        assertEquals(
            listOf(Flug(hand[1], ort(14), ort(20), dreht = true), Flug(null, ort(13), ort(21), verzoegerung = 570)),
            fluege(warten, paar),
        )
        // Ich werbe die offene an, der Gegner bekommt die verdeckte: meine Karte fliegt zuerst.
        val danach = warten.copy(auslage = listOf(listOf(hand[3], hand[1]), listOf(hand[4])))
        // Grid card width: 330 px minus two gaps of 15 px, over three columns, gives 100 px.
        // Height is width / 0.75, about 133.3 px.
        val b = (330f - 30f) / 3
        assertEquals(
            listOf(
                Flug(hand[1], ort(20), Rect(b + 15f, 500f, 2 * b + 15f, 500f + b / 0.75f), versteckt = "mitte0"),
                Flug(hand[4], ort(21), Rect(1000f, 500f, 1000f + b, 500f + b / 0.75f), dreht = true, verzoegerung = 570, versteckt = "mitte1"),
            ),
            fluege(paar.copy(auslage = listOf(listOf(hand[3]))), danach),
        )
        assertEquals(0, regie.zuerst)
    }

    @Test
    fun feldUndAuslagePlatz() {
        // For a 1000×600 dp screen, the field for Links(1) is expected at x 3, y 303, width 159
        // and height 156 dp. The field for Unten(4) is expected at x 803, y 465. All values are
        // rounded to one decimal.
        val g = Geometrie.aus(1000.dp, 600.dp)
        val f = g.feld(Platz.Links(1))
        assertEquals(listOf(3f, 303f, 159f, 156f), listOf(f.x, f.y, f.b, f.h).map { it.value }.map { Math.round(it * 10) / 10f })
        val u = g.feld(Platz.Unten(4))
        assertEquals(listOf(803f, 465f), listOf(u.x.value, u.y.value).map { Math.round(it * 10) / 10f })
        val platz = regie.geo.auslagePlatz(0, 4)!!
        // 330 px breit mit 15 px Lücke: Karten 100 px breit, 133,3 px hoch; die fünfte steht in Zeile 1, Spalte 1.
        val h = 100f / 0.75f
        // Row 1 starts one card height plus one gap below the grid top: 500 + 133.3 + 15 ≈ 648.3.
        assertEquals(Rect(115f, 500f + (h + 15f), 215f, 500f + (h + 15f) + h), platz)
    }
}
