package de.zenlavia.avenue.core

/** Reine Zug-Hilfen. */
object Zug {
    const val AUSLEGEN = 2

    fun handOffen(s: GameState) = !s.vorbei && !s.waiting && s.legeIchAus

    /**
     * A seat missing from rest counts as zero cards.
     */
    fun darfAbwerfen(s: GameState) =
        handOffen(s) && s.rest.getOrElse(s.you) { 0 } > 0 && s.stapel > 0 && s.gewaehlt.isEmpty()

    fun knoepfe(s: GameState): List<ActionId> =
        if (handOffen(s) && s.gewaehlt.size == AUSLEGEN) listOf(ActionId.TAUSCHEN, ActionId.FERTIG) else emptyList()

    fun paarOffen(s: GameState) = !s.vorbei && !s.waiting && s.paar && s.waehleIch

    data class Stapel(val karte: Karte, val n: Int)

    /** Fasst gleichnamige Karten zu Stapeln zusammen; verglichen wird der Name. */
    fun stapeln(karten: List<Karte>): List<Stapel> {
        val r = ArrayList<Stapel>()
        for (k in karten) {
            val i = r.indexOfFirst { it.karte.name == k.name }
            // Keeps the first card of each name, in order of first appearance.
            if (i < 0) r.add(Stapel(k, 1)) else r[i] = r[i].copy(n = r[i].n + 1)
        }
        return r
    }

    /** Die Wirkung einer Karte. art 1 = Bonus, 2 = Malus, 0 = Zahlwert. */
    data class Wirkung(val text: String, val art: Int)

    /** Wirkung von [k] bei [n] Exemplaren; ab drei zählt der dritte Wert. */
    fun gilt(k: Karte, n: Int): Wirkung {
        /**
         * Clamps n to 3, so the index runs 0 to 2: n=5 gives 2. n=0 gives -1, which getOrElse
         * turns into value 0.
         */
        val i = (if (n > 3) 3 else n) - 1
        /**
         * From three copies on, a nonzero dritt replaces werte: 1 means bonus, any other value
         * malus.
         */
        if (i == 2 && k.dritt != 0)
            return if (k.dritt == 1) Wirkung("\u2713", 1) else Wirkung("\u2717", 2)
        val v = k.werte.getOrElse(i) { 0 }
        return Wirkung(if (v > 0) "+$v" else num(v), 0)
    }

    /**
     * Negative values use U+2212 instead of a hyphen, so -4 shows as "−4".
     */
    fun num(v: Int) = if (v < 0) "\u2212${-v}" else "$v"

    /** Zeichen für Codes, ohne I, O, 0 und 1. */
    const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
}
