package de.zenlavia.avenue.tv

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

/**
 * Alle Abmessungen des Spieltisches — aus Breite und Höhe berechnet.
 */
internal class Geometrie private constructor(val breite: Dp, val hoehe: Dp) {

    /** Randstreifen oben/unten … */
    val randHoch = hoehe * 0.23f
    /** … und links/rechts. */
    val randQuer = breite * 0.165f

    /**
     * Example: 1000 x 600 dp gives randQuer 165 and innenB 670, randHoch 138 and innenH 324, so
     * figurH = 138 * 0.86 ≈ 118.7 dp.
     */
    val innenB = breite - 2 * randQuer
    val innenH = hoehe - 2 * randHoch

    /** Breite eines Felds oben/unten. */
    private val querB = breite / 5
    /** Höhe eines Felds links/rechts. */
    private val hochH = innenH / 2
    /** Figurenhöhe: 86 % des kleineren aus Randhöhe und halber Innenhöhe,
     *  mindestens 6 dp. */
    val figurH = (minOf(randHoch, innenH / 2) * 0.86f).coerceAtLeast(6.dp)

    fun feld(p: Platz): Maß {
        // Every side is inset by 3 dp, so neighbouring fields keep a 6 dp gap.
        val einzug = 3.dp
        return when (p) {
            is Platz.Oben -> Maß(
                querB * p.spalte + einzug,
                einzug,
                querB - 2 * einzug, randHoch - 2 * einzug
            )
            is Platz.Unten -> Maß(
                querB * p.spalte + einzug,
                hoehe - randHoch + einzug,
                querB - 2 * einzug, randHoch - 2 * einzug
            )
            is Platz.Links -> Maß(
                einzug,
                randHoch + hochH * p.zeile + einzug,
                randQuer - 2 * einzug, hochH - 2 * einzug
            )
            is Platz.Rechts -> Maß(
                breite - randQuer + einzug,
                randHoch + hochH * p.zeile + einzug,
                randQuer - 2 * einzug, hochH - 2 * einzug
            )
        }
    }

    /**
     * The inset is symmetric, so this is also the centre of the uninset cell.
     */
    fun mitte(p: Platz): Pair<Dp, Dp> {
        val f = feld(p)
        return Pair(f.x + f.b / 2, f.y + f.h / 2)
    }

    data class Maß(val x: Dp, val y: Dp, val b: Dp, val h: Dp)

    companion object {
        /** Die Abmessungen für einen Tisch von [breite] × [hoehe]. */
        fun aus(breite: Dp, hoehe: Dp) = Geometrie(breite, hoehe)
    }
}
