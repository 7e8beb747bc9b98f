package de.zenlavia.avenue.tv

import de.zenlavia.avenue.core.ActionId
import de.zenlavia.avenue.core.GameState
import de.zenlavia.avenue.core.Zug

/**
 * D-Pad-Logik ohne Compose: aus dem Spielzustand wird ein Brett aus Zeilen
 * von Fokuszielen gebaut, in dem die Richtungstasten wandern.
 */
internal object Nav {

    private val kopf: List<Target> = listOf(Target.Kopf(0), Target.Kopf(1))

    fun build(s: GameState?): Board {
        // Was angeboten wird, entscheidet Zug — hier entsteht nur die Form.
        if (s == null) return Board(listOf(kopf))
        val paar = if (Zug.paarOffen(s)) listOf(Target.Paar(0), Target.Paar(1)) else emptyList()
        val hand = if (Zug.handOffen(s)) s.hand.indices.map { Target.Hand(it) } else emptyList()
        val knoepfe = buildList {
            for (id in Zug.knoepfe(s)) add(Target.Knopf(id))
            if (Zug.darfAbwerfen(s)) add(Target.Knopf(ActionId.ABWERFEN))
        }
        // Empty rows are dropped, so row indices shift with the state. The order stays head, pair,
        // hand, buttons, and ABWERFEN is always the last button.
        val reihen = listOf(kopf, paar, hand, knoepfe).filter { it.isNotEmpty() }
        return Board(reihen)
    }

    /** Das bevorzugte Fokusziel im aktuellen Zustand, sofern es auf dem Brett liegt. */
    fun primary(s: GameState?, b: Board): Target? {
        if (s == null) return null
        val ziel = when {
            s.waehleIch && s.paar -> Target.Paar(0)
            s.legeIchAus && s.gewaehlt.size == Zug.AUSLEGEN -> Target.Knopf(ActionId.FERTIG)
            s.legeIchAus -> b.all.filterIsInstance<Target.Hand>().firstOrNull()
            else -> null
        }
        // The result is null if the preferred target is not on the board.
        return ziel?.takeIf { b.has(it) }
    }

    /** Ein Tastendruck: das Nachbarziel oder null. */
    fun step(b: Board, from: Target, dir: Char): Target? {
        val zeile = b.rowOf(from)
        // A target that is not on the board has no neighbour.
        if (zeile < 0) return null
        val reihe = b.rows[zeile]
        val pos = reihe.indexOf(from)
        return when (dir) {
            'r' -> reihe.getOrNull(pos + 1)
            'l' -> reihe.getOrNull(pos - 1)
            'u' -> nachbar(b, zeile, -1)?.let { naechste(b.rows[it], pos, reihe.size) }
            'd' -> nachbar(b, zeile, +1)?.let { naechste(b.rows[it], pos, reihe.size) }
            else -> null
        }
    }

    /** Die nächste nicht leere Zeile in Richtung, oder null. */
    private fun nachbar(b: Board, aus: Int, richtung: Int): Int? {
        // Empty rows are skipped; running past either end gives null.
        var i = aus + richtung
        while (i in b.rows.indices) {
            if (b.rows[i].isNotEmpty()) return i
            i += richtung
        }
        return null
    }

    /**
     * Die Spaltenposition proportional auf die andere Zeile umrechnen.
     */
    private fun naechste(zeile: List<Target>, spalte: Int, vonGroesse: Int): Target? {
        if (zeile.isEmpty()) return null
        // A single-element source row maps to the first target and avoids dividing by zero.
        if (vonGroesse <= 1) return zeile.first()
        // Example: position 2 of 5 gives f = 0.5, and in a row of 3 round(1.0) selects index 1.
        val f = spalte.toFloat() / (vonGroesse - 1)
        return zeile[Math.round(f * (zeile.size - 1))]
    }
}
