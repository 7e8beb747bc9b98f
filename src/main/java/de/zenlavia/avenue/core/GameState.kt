/*
 * Holds one player's view of a two-player game snapshot and builds it from a JSON object. The from
 * function reads every field through opt accessors, so a missing key yields an empty string, zero,
 * false, an empty list or a null card rather than an exception. The derived properties compare
 * phase and aktiv with you to decide whose move it is.
 */
package de.zenlavia.avenue.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Spielstand aus Sicht des Spielers [you], gelesen aus einem [JSONObject].
 */
data class GameState(
    val room: String,
    val you: Int,
    val names: List<String>,
    val online: List<Boolean>,
    val phase: String,           // z. B. "auslegen", "anwerben", "ende"
    val aktiv: Int,
    val zug: Int,
    val hand: List<Karte>,
    val fremd: Int,
    val auslage: List<List<Karte>>,
    val pos: List<Int>,
    val heim: List<Int>,
    val felder: Int,
    val abstand: List<Int>,
    val fortschritt: List<Int>,
    val stapel: Int,
    val rest: List<Int>,
    val gewaehlt: List<Int>,
    val offen: Karte?,
    val verdeckt: Karte?,
    val paar: Boolean,
    val sieger: Int,
    val grund: String,
    val log: List<String>,
    val ready: List<Boolean>,
    val runde: Int,
    val waiting: Boolean,
) {
    /**
     * With players indexed 0 and 1, this flips the index: you = 0 gives 1.
     */
    val gegner get() = 1 - you
    val legeIchAus get() = phase == Phase.AUSLEGEN && aktiv == you
    /**
     * In the recruiting phase the chooser is the player who is not active, so aktiv = 1 and you =
     * 0 makes this true.
     */
    val waehleIch get() = phase == Phase.ANWERBEN && aktiv != you
    val vorbei get() = phase == Phase.ENDE

    /**
     * A missing name falls back to a one-based label: p = 1 gives "Spieler 2".
     */
    fun name(p: Int) = names.getOrNull(p) ?: "Spieler ${p + 1}"
    fun auslageVon(p: Int) = auslage.getOrElse(p) { emptyList() }

    companion object {
        /**
         * A null array has length 0, so the range is empty and a!! is never evaluated; the strict
         * getters still throw if an element has the wrong type.
         */
        private fun ints(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getInt(it) }
        private fun bools(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getBoolean(it) }
        private fun strs(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
        private fun karten(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { Karte.from(a!!.getJSONObject(it)) }

        /**
         * Only felder and sieger get explicit defaults, 14 and -1; auslage is length-checked
         * through optJSONArray before getJSONArray re-reads it per index, giving one card list per
         * player.
         */
        fun from(o: JSONObject) = GameState(
            room = o.optString("room"),
            you = o.optInt("you"),
            names = strs(o.optJSONArray("names")),
            online = bools(o.optJSONArray("online")),
            phase = o.optString("phase"),
            aktiv = o.optInt("aktiv"),
            zug = o.optInt("zug"),
            hand = karten(o.optJSONArray("hand")),
            fremd = o.optInt("fremd"),
            auslage = (0 until (o.optJSONArray("auslage")?.length() ?: 0)).map { i ->
                karten(o.getJSONArray("auslage").getJSONArray(i))
            },
            pos = ints(o.optJSONArray("pos")),
            heim = ints(o.optJSONArray("heim")),
            felder = o.optInt("felder", 14),
            abstand = ints(o.optJSONArray("abstand")),
            fortschritt = ints(o.optJSONArray("fortschritt")),
            stapel = o.optInt("stapel"),
            rest = ints(o.optJSONArray("rest")),
            gewaehlt = ints(o.optJSONArray("gewaehlt")),
            offen = o.optJSONObject("offen")?.let { Karte.from(it) },
            verdeckt = o.optJSONObject("verdeckt")?.let { Karte.from(it) },
            paar = o.optBoolean("paar"),
            sieger = o.optInt("sieger", -1),
            grund = o.optString("grund"),
            log = strs(o.optJSONArray("log")),
            ready = bools(o.optJSONArray("ready")),
            runde = o.optInt("runde"),
            waiting = o.optBoolean("waiting"),
        )
    }
}
