/*
 * Tests OperatingSystemPaths with a fake home directory. It checks the Linux and macOS folder
 * layouts, the system-wide Linux layout used when the vendor is null, and name cleanup by pathify.
 */
package hydraulic.utils.os

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class OperatingSystemPathsTest {
    /**
     * Setting user.home is global, so the old value is restored in finally even when the block
     * fails.
     */
    private fun <T> withHome(home: String, block: () -> T): T {
        val previous = System.getProperty("user.home")
        System.setProperty("user.home", home)
        return try { block() } finally { System.setProperty("user.home", previous) }
    }

    /**
     * env returns the environment value when it is set and the fallback otherwise, so expected
     * values hold whether or not the variable is set.
     */
    private fun env(name: String, fallback: String) = Path.of(System.getenv(name) ?: fallback)

    @Test
    fun current() {
        // The test is skipped, not failed, on other systems.
        assumeTrue(System.getProperty("os.name") == "Linux")
        assertInstanceOf(OperatingSystemPaths.Linux::class.java, OperatingSystemPaths.current("Acme", "App"))
    }

    // The pom sets XDG_CONFIG_HOME for the tests, so a set XDG variable is checked as well as a fallback.
    @Test
    fun layouts() = withHome("/home/tester") {
        // home follows the user.home property.
        assertEquals(Path.of("/home/tester"), OperatingSystemPaths.home)
        val linux = OperatingSystemPaths.Linux("Acme Corp", "My App!")
        // Names are cleaned up by pathify: "Acme Corp" becomes "acme-corp" and "My App!" becomes
        // "my-app-".
        assertEquals(env("XDG_CONFIG_HOME", "/home/tester/.config").resolve("acme-corp/my-app-"), linux.configuration)
        assertEquals(env("XDG_CACHE_HOME", "/home/tester/.cache").resolve("acme-corp/my-app-/logs"), linux.logging)

        val mac = OperatingSystemPaths.MacOS("Acme", "App")
        // On macOS, names are used as given, without lower-casing.
        assertEquals(Path.of("/home/tester/Library/Application Support/Acme/App"), mac.persistent)
        assertEquals(Path.of("/home/tester/Library/Caches/Acme/App"), mac.localCache)

        if (System.getenv("LOCALAPPDATA") == null) {
            // Without LOCALAPPDATA, the Windows layout cannot be built and throws
            // IllegalStateException.
            assertThrows<IllegalStateException> { OperatingSystemPaths.Windows("Acme", "App") }
        }
    }

    @Test
    fun serviceAccountLayout() = withHome("/srv/service") {
        // A null vendor selects the system-wide layout, using /etc and STATE_DIRECTORY or
        // /var/lib.
        val linux = OperatingSystemPaths.Linux(null, "App")
        assertEquals(Path.of("/etc/app"), linux.configuration)
        assertEquals(env("STATE_DIRECTORY", "/var/lib/app"), linux.persistent)
    }

    @Test
    fun pathify() {
        // Surrounding spaces are trimmed, and each run of other disallowed characters becomes one
        // dash, while underscores and dots are kept.
        assertEquals("my-app_1.0-", OperatingSystemPaths.pathify(" My  App_1.0! "))
        assertEquals("-acme-corp", OperatingSystemPaths.pathify("(Acme) Corp"))
    }
}
