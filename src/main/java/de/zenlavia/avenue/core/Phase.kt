/*
 * Game phases as plain string constants.
 */
package de.zenlavia.avenue.core

/** Die Spielphasen. */
object Phase {
    const val ANWERBEN = "anwerben"
    const val AUSLEGEN = "auslegen"
    const val ENDE = "ende"
}
