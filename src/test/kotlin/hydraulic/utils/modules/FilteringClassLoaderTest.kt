/*
 * Tests FilteringClassLoader, which only exposes classes from allowed class path entries or under
 * allowed package prefixes, and its matching of entry names.
 */
package hydraulic.utils.modules

import java.io.File
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FilteringClassLoaderTest {
    @Test
    fun filteringClassLoader() {
        // This allows classes from entries named junit-jupiter-api and classes under
        // hydraulic.utils.modules. JDK classes still load, but the Kotlin library does not.
        val loader = FilteringClassLoader(javaClass.classLoader, setOf("junit-jupiter-api"), setOf("hydraulic.utils.modules."))
        assertSame(Test::class.java, loader.loadClass("org.junit.jupiter.api.Test"))
        assertSame(FilteringClassLoader::class.java, loader.loadClass(FilteringClassLoader::class.java.name))
        assertSame(String::class.java, loader.loadClass("java.lang.String"))
        assertThrows<ClassNotFoundException> { loader.loadClass("kotlin.Unit") }

        // A jar matches when its name before the version equals an allowed name, a directory entry
        // always passes, and "foo" does not match "foo-bar".
        assertTrue(FilteringClassLoader.testClassPathEntry(File("lib/foo-bar-2.0.jar"), setOf("foo-bar")))
        assertTrue(FilteringClassLoader.testClassPathEntry(File("build/main"), setOf()))
        assertFalse(FilteringClassLoader.testClassPathEntry(File("lib/foo-2.0.jar"), setOf("foo-bar")))
    }
}
