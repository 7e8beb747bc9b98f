package de.zenlavia.avenue.tv

/** Welche Ebene gerade über dem Tisch liegt. */
enum class Overlay { NONE, REGELN, VERLAUF, ENDE }
