/*
 * Closed set of target kinds, each a data class holding one slot, id or index.
 */
package de.zenlavia.avenue.tv

import de.zenlavia.avenue.core.ActionId

sealed interface Target {
    data class Hand(val slot: Int) : Target
    data class Knopf(val id: ActionId) : Target
    data class Kopf(val index: Int) : Target
    data class Paar(val index: Int) : Target
}
