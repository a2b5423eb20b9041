/*
 * Checks the IoUtils copy and read helpers with in-memory streams. The copy helpers must return
 * how many units they copied: bytes for streams, chars for readers. The read helpers must decode
 * with the given charset, or with the platform default when it is null.
 */
package app.io

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.io.StringWriter
import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Test

class IoUtilsTest {
    @Test
    fun copiesBytesAndCharsWithTheirCount() {
        // The 10,000 bytes cycle through all 256 byte values, so any reordering or corruption
        // shows in the comparison.
        val bytes = ByteArray(10_000) { it.toByte() }
        val out = ByteArrayOutputStream()
        assertEquals(10_000, IoUtils.copyStreamCount(ByteArrayInputStream(bytes), out))
        assertEquals(bytes.toList(), out.toByteArray().toList())

        val writer = StringWriter()
        // The count is in chars, not bytes: é is one char, so héllo counts as 5.
        assertEquals(5, IoUtils.copyReaderCount(StringReader("héllo"), writer))
        assertEquals("héllo", writer.toString())
    }

    @Test
    fun readsAStreamWithAGivenOrTheDefaultCharset() {
        val text = "Grüße"
        assertEquals(text, IoUtils.readStreamWithCharset(ByteArrayInputStream(text.toByteArray(Charsets.ISO_8859_1)), Charsets.ISO_8859_1))
        assertEquals(text, IoUtils.readStreamWithCharset(ByteArrayInputStream(text.toByteArray(Charset.defaultCharset())), null))
        assertEquals(text, IoUtils.readStreamToString(ByteArrayInputStream(text.toByteArray(Charset.defaultCharset()))))
    }
}
