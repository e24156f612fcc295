package hydraulic.utils.modules

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Paths

/**
 * [ClassLoader] which forwards the load request to [parent] but only permits JARs which are on the [allowedJARNames] list.
 *
 * Used to filter JARs controllably, exposing only the whitelisted ones.
 */
class FilteringClassLoader(parent: ClassLoader,
                           private val allowedJARNames: Set<String>,
                           private val allowedClassNamePrefixes: Set<String> = setOf(),
                           name: String? = "FilteringClassLoader"
): ClassLoader(name, parent) {
    /**
     * The grandparent receives every class that is neither from an allowed JAR nor under an
     * allowed prefix, so the parent's own classpath is hidden from those lookups.
     */
    private val skipLevel = parent.parent

    companion object {
        /**
         * Worked example: "foo-bar-2.jar" splits into "foo", "bar", "2.jar"; the segments are kept
         * until one starts with a non-letter, so the entry matches "foo-bar".
         */
        fun testClassPathEntry(element: File, against: Set<String>): Boolean =
            element.name
                .split('-')
                .takeWhile { it.first().isLetter() } // the JAR name is the filename up to the first '-' that is followed by a non-letter
                .joinToString("-")
                .let {
                    element.name == "main" // entries named "main" are always allowed
                    || against.contains(it)
                }
    }

    init {
        // Registration lets the JVM hand out per-name locks from getClassLoadingLock instead of
        // locking the whole loader.
        ClassLoader.registerAsParallelCapable()
    }

    /**
     * When asked to load a class, loads it through the parent. If the class comes from one of the allowed JARs or its name
     * starts with one of the allowed prefixes, that class is returned. If not, the request goes to the parent's parent.
     */
    override fun loadClass(name: String, resolve: Boolean): Class<*> {
        // Holding the per-name lock means concurrent requests for one name run the check-then-load
        // sequence one at a time.
        synchronized(getClassLoadingLock(name)) {
            val fromLoaded = findLoadedClass(name)
            if (fromLoaded != null) {
                if (resolve) {
                    resolveClass(fromLoaded)
                }
                return fromLoaded
            }

            // The parent always loads first. Its result decides whether the class is exposed or
            // re-requested from the grandparent.
            val fromParent = parent.loadClass(name)
            if (matchesAllowedJARNames(fromParent)) {
                return fromParent
            }
            if (matchesAllowedClassNamePrefixes(name)) {
                return fromParent
            }

            // A class here may already be loaded by the parent, yet callers of this loader get the
            // grandparent's copy or a ClassNotFoundException.
            return skipLevel.loadClass(name)
        }
    }

    private fun matchesAllowedClassNamePrefixes(name: String): Boolean =
        allowedClassNamePrefixes.any {
            name.startsWith(it)
        }

    private fun matchesAllowedJARNames(fromParent: Class<*>): Boolean {
        // Classes without a code source cannot be tied to a JAR and are rejected here. They can
        // still pass through the prefix check.
        val codeSource = fromParent.protectionDomain.codeSource ?: return false
        val uri = codeSource.location.toURI()
        val path = Paths.get(uri)
        // Only locations on the default filesystem are tested by file name. Entries inside other
        // filesystems, such as jrt or zip, never match a JAR name.
        return if (path.fileSystem == FileSystems.getDefault()) {
            testClassPathEntry(path.toFile(), allowedJARNames)
        } else {
            false
        }
    }
}
