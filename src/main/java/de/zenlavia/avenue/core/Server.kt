package de.zenlavia.avenue.core

/** Basisadresse des Servers. */
object Server {
    /**
     * Has no trailing slash.
     */
    const val BASE = "https://game.example"
}
