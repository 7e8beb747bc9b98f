/*
 * Holds the game state the screen shows and, between two states of the same round, plays card
 * flights before showing the newer one. zeige compares the shown state with the incoming one,
 * plane picks one transition case and builds flights from slot rectangles that geo resolves, and
 * zeige then steps through their start delays while publishing fluege and versteckt as Compose
 * state. setze replaces the shown state with no animation.
 */
package de.zenlavia.avenue.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.zenlavia.avenue.core.GameState
import de.zenlavia.avenue.core.Karte
import de.zenlavia.avenue.core.Zug
import kotlinx.coroutines.delay

class Regie {

    val geo = Geo()
    var gezeigt: GameState? by mutableStateOf(null)
        private set

    var fluege: List<Flug> by mutableStateOf(emptyList())
        private set

    var versteckt: Set<String> by mutableStateOf(emptySet())
        private set

    /**
     * Written only by anwerben, as 1 - alt.aktiv, even when no flight results, and never reset
     * here.
     */
    var zuerst: Int by mutableStateOf(0)
        private set

    var beschaeftigt: Boolean by mutableStateOf(false)
        private set

    /**
     * A first state or a change of round is shown at once without flights. Otherwise the new state
     * is shown FLUG_DAUER + PAUSE (420 + 150 = 570 ms) after the last planned flight starts.
     */
    suspend fun zeige(neu: GameState) {
        val zuvor = gezeigt
        if (zuvor == null || zuvor.runde != neu.runde) {
            gezeigt = neu
            return
        }
        val plan = plane(zuvor, neu)
        if (plan.isEmpty()) {
            gezeigt = neu
            return
        }
        beschaeftigt = true
        try {
            fluege = plan
            var bisher = 0L
            // Plans are built with non-decreasing delays, so each waited difference is zero or
            // positive.
            for (flug in plan) {
                // A slot is hidden when its flight starts, and flights that start together wait
                // once. Slot keys build up, so every slot already flown from stays hidden until
                // the end.
                delay(flug.verzoegerung - bisher)
                bisher = flug.verzoegerung.toLong()
                flug.versteckt?.let { versteckt = versteckt + it }
            }
            delay(FLUG_DAUER + PAUSE)
            gezeigt = neu
        } finally {
            // On cancellation this still clears the flights, but gezeigt keeps the older state.
            fluege = emptyList()
            versteckt = emptySet()
            beschaeftigt = false
        }
    }

    fun setze(neu: GameState) {
        gezeigt = neu
    }

    /**
     * The first matching case wins, so a grown or shrunk selection is checked before an equal-size
     * swap.
     */
    private fun plane(alt: GameState, neu: GameState): List<Flug> = when {
        alt.legeIchAus && neu.legeIchAus && neu.gewaehlt.size > alt.gewaehlt.size ->
            angetippt(neu)

        alt.legeIchAus && neu.legeIchAus && neu.gewaehlt.size < alt.gewaehlt.size ->
            zurueckgenommen(alt, neu)

        alt.legeIchAus && neu.legeIchAus && alt.gewaehlt.size == Zug.AUSLEGEN &&
                neu.gewaehlt.size == Zug.AUSLEGEN && alt.gewaehlt != neu.gewaehlt ->
            getauscht(alt, neu)

        !alt.paar && neu.paar && neu.aktiv != neu.you ->
            fremdesAuslegen(alt, neu)

        alt.paar && !neu.paar ->
            anwerben(alt, neu)

        else -> emptyList()
    }

    /**
     * The newest selection flies from its hand slot to the middle slot at its position; gewaehlt
     * [4, 1] sends hand slot 1 to middle slot 1.
     */
    private fun angetippt(neu: GameState): List<Flug> {
        val i = neu.gewaehlt.size - 1
        val hand = neu.gewaehlt.last()
        val von = geo.rect(Geo.schluesselHand(hand)) ?: return emptyList()
        val nach = geo.rect(Geo.schluesselMitte(i)) ?: return emptyList()
        return listOf(Flug(neu.hand.getOrNull(hand), von, nach, false, 0, null))
    }

    /**
     * The first old selection missing from the new one flies back to its hand slot; [3, 5] to [3]
     * moves hand 5 from middle 1, hiding middle 1.
     */
    private fun zurueckgenommen(alt: GameState, neu: GameState): List<Flug> {
        val hand = alt.gewaehlt.firstOrNull { it !in neu.gewaehlt } ?: return emptyList()
        val i = alt.gewaehlt.indexOf(hand)
        val von = geo.rect(Geo.schluesselMitte(i)) ?: return emptyList()
        val nach = geo.rect(Geo.schluesselHand(hand)) ?: return emptyList()
        return listOf(
            Flug(alt.hand.getOrNull(hand), von, nach, false, 0, Geo.schluesselMitte(i))
        )
    }

    /**
     * Both middle slots trade places at once, each drawn with its old selected card, and both are
     * hidden.
     */
    private fun getauscht(alt: GameState, neu: GameState): List<Flug> {
        val a = geo.rect(Geo.schluesselMitte(0)) ?: return emptyList()
        val b = geo.rect(Geo.schluesselMitte(1)) ?: return emptyList()
        val ersteKarte = alt.hand.getOrNull(alt.gewaehlt[0])
        val zweiteKarte = alt.hand.getOrNull(alt.gewaehlt[1])
        return listOf(
            Flug(ersteKarte, a, b, false, 0, Geo.schluesselMitte(0)),
            Flug(zweiteKarte, b, a, false, 0, Geo.schluesselMitte(1))
        )
    }

    /**
     * Flies Fremd slots e - 1 and e - 2 to middle slots 0 and 1; only the first carries a card and
     * the true flag.
     */
    private fun fremdesAuslegen(alt: GameState, neu: GameState): List<Flug> {
        val e = alt.fremd
        val vonSchluessel = listOf(Geo.schluesselFremd(e - 1), Geo.schluesselFremd(e - 2))
        val karten = listOf<Karte?>(neu.offen, null)
        return buildList {
            for (k in 0..<2) {
                val von = geo.rect(vonSchluessel[k]) ?: continue
                val nach = geo.rect(Geo.schluesselMitte(k)) ?: continue
                // size counts flights already added, so a skipped slot leaves no gap: two flights
                // start at 0 and 570 ms, a lone second one at 0.
                add(Flug(karten[k], von, nach, k == 0, size * (FLUG_DAUER + PAUSE).toInt(), null))
            }
        }
    }

    private fun anwerben(alt: GameState, neu: GameState): List<Flug> {
        val werber = 1 - alt.aktiv
        val ausleger = alt.aktiv
        zuerst = werber
        return buildList {
            for (s in listOf(werber, ausleger)) {
                val karte = dazugekommen(alt.auslageVon(s), neu.auslageVon(s)) ?: continue
                // A card named like the old open card came from middle slot 0, any other from slot
                // 1.
                val mitte = if (alt.offen?.name == karte.name) 0 else 1
                val von = geo.rect(Geo.schluesselMitte(mitte)) ?: continue
                val reihe = Zug.stapeln(neu.auslageVon(s))
                val platz = reihe.indexOfFirst { it.karte.name == karte.name }
                // A name absent from the stacked row gives -1, which targets place 0.
                val nach = geo.auslagePlatz(s, platz.coerceAtLeast(0)) ?: continue
                add(
                    Flug(
                        karte, von, nach,
                        mitte == 1 && alt.verdeckt == null,
                        size * (FLUG_DAUER + PAUSE).toInt(),
                        Geo.schluesselMitte(mitte)
                    )
                )
            }
        }
    }

    /**
     * Counts names as a multiset and returns the first card of neu beyond alt's count; alt [A, B],
     * neu [A, A, B] returns the second A.
     */
    private fun dazugekommen(alt: List<Karte>, neu: List<Karte>): Karte? {
        val rest = alt.groupingBy { it.name }.eachCount().toMutableMap()
        for (k in neu) {
            val n = (rest[k.name] ?: 0) - 1
            if (n < 0) return k
            rest[k.name] = n
        }
        return null
    }

    companion object {
        const val FLUG_DAUER = 420
        const val PAUSE = 150L
    }
}
