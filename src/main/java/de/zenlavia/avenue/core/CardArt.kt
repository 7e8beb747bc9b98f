package de.zenlavia.avenue.core

import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.IOException
import java.net.URL

/** Die Kartenbilder vom Server, nach Namen. */
class CardArt(private val base: String) {

    private val _images = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())
    val images: StateFlow<Map<String, ImageBitmap>> = _images

    /** true, sobald jedes gelistete Bild geladen ist. */
    @Volatile var complete = false
        private set

    /** Holt die Liste der Namen, dann jedes Bild; die Karte wächst mit jedem geladenen. */
    suspend fun loadAll() = withContext(Dispatchers.IO) {
        try {
            val namen = JSONArray(URL("$base/art").readText())
            var fehlt = false
            for (i in 0 until namen.length()) {
                val name = namen.getString(i)
                try {
                    val bild = URL("$base/art/$name.png").openStream().use { BitmapFactory.decodeStream(it) }
                        ?: throw IOException("kein Bild")
                    // Vor dem letzten Bild gesetzt, damit wer auf images hört, complete schon sieht.
                    if (i == namen.length() - 1) complete = !fehlt
                    _images.value = _images.value + (name to bild.asImageBitmap())
                } catch (e: Exception) {
                    fehlt = true
                    Log.w(TAG, "Kartenbild $name nicht geladen: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Kartenbilder nicht geladen: ${e.message}")
        }
    }

    companion object { private const val TAG = "AvenueArt" }
}
