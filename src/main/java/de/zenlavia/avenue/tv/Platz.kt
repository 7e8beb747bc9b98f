package de.zenlavia.avenue.tv

/**
 * Die vier Plätze am Tisch: oben, unten, links und rechts.
 */
sealed interface Platz {
    /**
     * spalte is multiplied by breite / 5 in Geometrie.feld, with 0 leftmost.
     */
    data class Oben(val spalte: Int) : Platz
    data class Unten(val spalte: Int) : Platz
    /**
     * Half the inner height per row, so only rows 0 and 1 fit.
     */
    data class Links(val zeile: Int) : Platz
    data class Rechts(val zeile: Int) : Platz
}
