package de.zenlavia.avenue.core

/** Die Knöpfe am Tisch. */
enum class ActionId { TAUSCHEN, FERTIG, ABWERFEN }
