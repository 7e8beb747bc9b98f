/*
 * Checks CardArt.loadAll against a StandIn server process: the default art folder yields all four
 * names with complete set, while a folder with one valid and one undecodable file keeps only the
 * valid image and leaves complete false.
 */
package de.zenlavia.avenue.core

import de.zenlavia.avenue.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode lets BitmapFactory decode the served PNG bytes into real bitmaps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KartenbilderTest {

    @Test
    fun alleGeladen() = runBlocking {
        StandIn().use { s ->
            val art = CardArt(s.base)
            art.loadAll()
            assertEquals(setOf("agentin", "diplomat", "kurier", "spitzel"), art.images.value.keys)
            assertTrue(art.complete)
        }
    }

    @Test
    fun einKaputtesBildLaesstCompleteFalse() = runBlocking {
        val ordner = kotlin.io.path.createTempDirectory("art").toFile()
        File("stubs/art/kurier.png").copyTo(File(ordner, "kurier.png"))
        // In either listing order complete ends false: if this file comes last its failure skips
        // the assignment, and if kurier comes last fehlt is already true.
        File(ordner, "zerbrochen.png").writeText("kein Bild")
        StandIn(art = ordner).use { s ->
            val art = CardArt(s.base)
            art.loadAll()
            assertEquals(setOf("kurier"), art.images.value.keys)
            assertFalse(art.complete)
        }
    }
}
