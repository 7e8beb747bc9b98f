/*
 * Shared Compose colours written as 0xAARRGGBB literals.
 */
package de.zenlavia.avenue.core

import androidx.compose.ui.graphics.Color

/** Farbpalette der App. */
object Ink {
    val bg = Color(0xFF0B1622)
    val bg2 = Color(0xFF122234)
    val line = Color(0xFF24405C)
    /**
     * Same RGB as bg2, but with alpha 0x8C, so it is translucent.
     */
    val panel = Color(0x8C122234)
    val text = Color(0xFFE9F0F7)
    val dim = Color(0xFF8BA3BB)
    val gold = Color(0xFFE8C15A)
    val goldLight = Color(0xFFFFD76A)
    val bad = Color(0xFFD9534F)
    val gruen = Color(0xFF2F8F5B)
    val blau = Color(0xFF2F6EA8)
    val backdrop = Color(0xDC04090E)
    val figur = listOf(Color(0xFF3FBD7A), Color(0xFF4D9BDC))
    val feld = Color(0xDCEEE6D0)
    /**
     * Same RGB as gruen and blau, at alpha 0xF0.
     */
    val heim = listOf(Color(0xF02F8F5B), Color(0xF02F6EA8))
}
