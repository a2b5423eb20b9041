/*
 * Opens robolectric.properties from the test classpath, expecting the text sdk=35, and expects
 * null rather than an exception for a missing path.
 */
package app.resources

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ResourceStreamLoaderTest {
    @Test
    fun opensAClasspathResourceAndGivesNullForAMissingOne() {
        val text = ResourceStreamLoader().openResourceStream("robolectric.properties")!!.use { it.reader().readText() }
        assertEquals("sdk=35", text.trim())
        assertNull(ResourceStreamLoader().openResourceStream("no/such/resource.txt"))
    }
}
