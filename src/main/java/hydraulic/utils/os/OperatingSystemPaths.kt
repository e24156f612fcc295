package hydraulic.utils.os

import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * This class provides means of looking up OS-specific paths for the current user.
 *
 * This interface consists of several methods defined according to the XDG Base Directory specification (see below).
 *
 * If specific XDG environment variables are not set (e.g. because the user's session lacks them), fallback values
 * are provided for subclasses representing Unix-like systems.
 *
 * ## For the applications that have to run on Linux:
 *
 * - Per-user cached files should go to $XDG_CACHE_HOME/<app>/cache, fallback to `~/.cache/<app>/cache`.
 * - Per-user persistent files should go to $XDG_DATA_HOME/<app>, fallback to `~/.local/share/<app>`.
 * - Per-user configuration files should go to $XDG_CONFIG_HOME/<app>, fallback to `~/.config/<app>`.
 * - Per-host system persistent files should go to `/var/lib/`.
 * - System-wide cached files should go to `/var/cache/`.
 * - Per-user runtime files should go to $XDG_RUNTIME_DIR, no fallback.
 * - System-wide runtime files should go to `/var/run/`.
 * - Per-user log files should go to $XDG_CACHE_HOME/<app>/logs, fallback to `~/.cache/<app>/logs/`.
 * - System-wide log files should go to `/var/log/`.
 * - System-wide configuration files should go into `/etc/`.
 * - Executable binaries should go into /opt/ and may be symlinked to /usr/bin/ (not managed by this class).
 *
 * ## For the applications that have to run on macOS:
 *
 * - Per-user cached files should go to `~/Library/Caches`
 * - Per-user persistent files should go to `~/Library/Application Support`
 * - Per-user applications (binaries) should go to `/Applications`
 * - Per-user config files should go to `~/Library/Preferences`
 * - Per-user log files should go to `~/Library/Logs`
 * - There are also system-wide cache/persistent/config/app/logs directories but can only be modified via an exec. with sudo.
 */
interface OperatingSystemPaths {
    val localCache: Path
    val persistent: Path
    val logging: Path
    val configuration: Path

    class Linux(vendor: String?, appName: String): OperatingSystemPaths {
        override val localCache: Path
        override val persistent: Path
        override val logging: Path
        override val configuration: Path

        init {
            // these are the actual Unix-y paths, calculated using fallback XDG env variables.
            val appDir = vendor?.run { "${pathify(this)}/${pathify(appName)}" } ?: pathify(appName)
            // The app directory goes under the XDG variable when it is set, else under its fallback.
            val unixData = (env("XDG_DATA_HOME") ?: home.resolve(".local").resolve("share")).resolve(appDir)
            // Cache and logs share one base, so both end up under the same $XDG_CACHE_HOME/<appDir>
            // or ~/.cache/<appDir>.
            val unixCacheBase = (env("XDG_CACHE_HOME") ?: home.resolve(".cache")).resolve(appDir)
            val unixCache = unixCacheBase.resolve("cache")
            val logs = unixCacheBase.resolve("logs")
            val unixConfig = (env("XDG_CONFIG_HOME") ?: home.resolve(".config")).resolve(appDir)

            // these are the systemd-specific paths, defined in the .service file
            val data = env("STATE_DIRECTORY") ?: fs.getPath("/var/lib/$appDir")
            val cache = env("CACHE_DIRECTORY") ?: fs.getPath("/var/cache/$appDir")
            val logsDir = env("LOGS_DIRECTORY") ?: fs.getPath("/var/log/$appDir")
            // No environment override exists for configuration. It is always /etc/<appDir> in the
            // systemd case.
            val config = fs.getPath("/etc/$appDir")

            // Any home directory outside "/home/" is treated as a service account, so the
            // system-wide or systemd-provided directories are used instead of the XDG ones.
            val isSystemd = !home.startsWith("/home/")

            persistent = if (isSystemd) data else unixData
            localCache = if (isSystemd) cache else unixCache
            logging = if (isSystemd) logsDir else logs
            configuration = if (isSystemd) config else unixConfig
        }

        private fun env(name: String) = System.getenv(name)?.run { fs.getPath(this) }

        override fun toString() = str(this)
    }

    class MacOS(vendor: String?, appName: String): OperatingSystemPaths {
        override val localCache: Path
        override val persistent: Path
        override val logging: Path
        override val configuration: Path

        init {
            val lib = home.resolve("Library")
            localCache = lib(lib, vendor, appName, "Caches")
            persistent = lib(lib, vendor, appName, "Application Support")
            logging = lib(lib, vendor, appName, "Logs")
            configuration = lib(lib, vendor, appName, "Preferences")
        }

        override fun toString() = str(this)

        /**
         * A null vendor resolves ".", so the result is Library/<folder>/./<appName>. This path is
         * not normalized.
         */
        private fun lib(path: Path, vendor: String?, appName: String, folder: String) =
            path
                .resolve(folder)
                .resolve(vendor ?: ".")
                .resolve(appName)
    }

    class Windows(vendor: String?, appName: String): OperatingSystemPaths {
        override val localCache: Path
        override val persistent: Path
        override val logging: Path
        override val configuration: Path

        init {
            // Both variables are required on Windows. A missing one fails construction with
            // IllegalStateException.
            val localAppData = System.getenv("LOCALAPPDATA")?.let { fs.getPath(it) } ?: error("%LOCALAPPDATA% environment variable not found.")
            val appData = System.getenv("APPDATA")?.let { fs.getPath(it) } ?: error("%APPDATA% environment variable not found.")

            // normalize() removes the "." segment that a null vendor adds.
            localCache = localAppData.resolve(vendor ?: ".").resolve(appName).resolve("Cache").normalize()
            persistent = appData.resolve(vendor ?: ".").resolve(appName).normalize()
            logging = localAppData.resolve(vendor ?: ".").resolve(appName).resolve("Logs").normalize()
            // Configuration lives directly under the home directory, not under AppData.
            configuration = home.resolve(vendor ?: ".").resolve(appName).normalize()
        }

        override fun toString() = str(this)
    }

    companion object {
        /**
         * This is mutable so another filesystem can be swapped in. Every path here is built
         * through it.
         */
        internal var fs: FileSystem = FileSystems.getDefault()

        @JvmStatic
        fun current(vendor: String?, appName: String) =
            when {
                // Windows is checked first, then macOS, then Linux. Any other OS throws.
                isRunningOnWindows() -> Windows(vendor, appName)
                isRunningOnMac() -> MacOS(vendor, appName)
                isRunningOnLinux() -> Linux(vendor, appName)
                else -> throw UnsupportedOperationException("Unknown OS: ${System.getProperty("os.name")}")
            }

        /**
         * This is recomputed on every access. A "user.home" of "?" or "/" is ignored in favour of
         * HOME, then USERPROFILE. Any result equal to a filesystem root fails the check.
         */
        @get:JvmStatic
        val home: Path get() =
            (System
                .getProperty("user.home")
                .let { if (it != "?" && it != "/") it else null }
                ?: System.getenv("HOME")
                ?: System.getenv("USERPROFILE")
                ?: error("Could not read a home directory, neither \$HOME nor %USERPROFILE% are set."))
                .let(fs::getPath)
                .also { check(fs.rootDirectories.none { dir -> dir == it }) { "Could not establish the user's home directory - got a root path (user.home = ${System.getProperty("user.home")})" } }

        private val acceptablePathChars = setOf('-', '_', '.')

        @JvmStatic
        fun pathify(name: String): String {
            return buildString {
                for (char in name.trim()) {
                    append(
                        when {
                            char in acceptablePathChars -> char
                            char.isLetterOrDigit() -> char.lowercaseChar()
                            // lastOrNull() reads what has been appended so far, collapsing runs of
                            // replaced characters into one "-".
                            lastOrNull() == '-' -> continue
                            else -> '-'
                        }
                    )
                }
            }
        }

        private fun str(paths: OperatingSystemPaths) = """
            ${paths::class.java.simpleName} Paths:
            - Cache: ${paths.localCache}
            - Persistent: ${paths.persistent}
            - Logging: ${paths.logging}
            - User settings: ${paths.configuration}
            """.trimIndent()
    }
}
