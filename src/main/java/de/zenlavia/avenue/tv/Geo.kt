/*
 * Stores window-space bounds of laid-out nodes under string keys, plus up to two grids with their
 * gap, and derives card slots inside such a grid. `merke` and `merkeGitter` must run after layout
 * and before `rect` or `auslagePlatz`, which return null until then.
 */
package de.zenlavia.avenue.tv

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import de.zenlavia.avenue.core.KARTE_SEITEN

/**
 * Gemessene Positionen der Plätze und der Auslage in Fensterkoordinaten.
 */
class Geo {

    companion object {
        fun schluesselHand(i: Int) = "hand$i"
        fun schluesselFremd(i: Int) = "fremd$i"
        fun schluesselMitte(i: Int) = "mitte$i"
    }

    private val plaetze = mutableMapOf<String, Rect>()
    /**
     * Two grid slots: `merkeGitter` throws for p outside 0..1, while `auslagePlatz` returns null.
     */
    private val gitter = arrayOfNulls<Gitter>(2)

    var nullpunkt: Offset = Offset.Zero

    fun merke(schluessel: String, koordinaten: LayoutCoordinates) {
        plaetze[schluessel] = koordinaten.boundsInWindow()
    }

    fun rect(schluessel: String): Rect? = plaetze[schluessel]

    private data class Gitter(val rect: Rect, val luecke: Float)

    fun merkeGitter(p: Int, koordinaten: LayoutCoordinates, lueckePx: Float) {
        gitter[p] = Gitter(koordinaten.boundsInWindow(), lueckePx)
    }

    /** Platz einer Karte im Auslage-Gitter: drei Spalten, Seitenverhältnis 3:4. */
    fun auslagePlatz(p: Int, index: Int): Rect? {
        val g = gitter.getOrNull(p) ?: return null
        // Two gaps split three columns, e.g. width 300 and gap 10 give b = 280 / 3 ≈ 93.3.
        val b = (g.rect.width - g.luecke * 2) / 3
        val h = b / KARTE_SEITEN
        // Index 4 lands in column 1 (4 % 3) and, below, row 1 (4 / 3).
        val x = g.rect.left + (b + g.luecke) * (index % 3)
        val y = g.rect.top + (h + g.luecke) * (index / 3)
        return Rect(x, y, x + b, y + h)
    }
}
