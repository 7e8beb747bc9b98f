/*
 * Card value object, built from a JSON object by from.
 */
package de.zenlavia.avenue.core

import org.json.JSONObject

/** Eine Karte; [from] liest sie aus JSON. */
data class Karte(val name: String, val werte: List<Int>, val dritt: Int, val bild: String) {
    companion object {
        fun from(o: JSONObject): Karte {
            // If werte is missing, the range is empty and w!! never runs, so werte becomes an
            // empty list.
            val w = o.optJSONArray("werte")
            return Karte(
                name = o.optString("name"),
                werte = (0 until (w?.length() ?: 0)).map { w!!.getInt(it) },
                dritt = o.optInt("dritt"),
                bild = o.optString("bild"),
            )
        }
    }
}
