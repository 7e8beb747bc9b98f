package de.zenlavia.avenue.tv

import androidx.compose.ui.geometry.Rect
import de.zenlavia.avenue.core.Karte

/**
 * Eine fliegende Karte von [von] nach [nach].
 */
data class Flug(
    val karte: Karte?,
    val von: Rect,
    val nach: Rect,
    val dreht: Boolean = false,
    val verzoegerung: Int = 0,
    val versteckt: String? = null,
)
