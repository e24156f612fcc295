package hydraulic.utils.error

import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.editDistance
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.absolute
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.notExists
import kotlin.io.path.relativeTo
import kotlin.io.path.relativeToOrNull

/**
 * Special subclass of [NoSuchFileException] with a more fleshed-out message: Which file was missing,
 * which files were in the closest existing parent. Intended for throwing, specifically for "assert_(..)" calls.
 */
class ExtendedNoSuchFileException(path: Path, val requiredBecause: String?
) : NoSuchFileException(path.toString()) {
    /**
     * Computed on each access, so changing the whitelist after construction changes whether the
     * listing is included.
     */
    override val message: String get() =
        if (!isOKToLogContents()) messagePlusJustification
        else messagePlusJustification + buildString {
            appendLine()
            appendLine("Contents of $descriptionOfRelativePath:")
            append(contentsOfNearestParent.bulletedList { it.fileName.toString() })
        }

    /**
     * Lowercases only the first character so the reason reads on after the comma, e.g. "Config
     * missing" becomes "config missing".
     */
    val messagePlusJustification: String =
        if (requiredBecause != null) "${super.message}, required because ${requiredBecause.replaceFirstChar { it.lowercase() }}"
        else super.message!!

    /**
     * Absolute and normalized so that walking parents reaches the filesystem root and ".."
     * segments don't break relativization.
     */
    val path: Path = path.absolute().normalize()

    // Closest existing directory above the missing path, or the path itself if none exists.
    val nearestParent: Path = generateSequence(this.path.parent) { it.parent }.firstOrNull { it.isDirectory() }
                         ?: this.path
    /**
     * For a missing file whose direct parent exists, the relative path is "..", which is shown as
     * "containing directory" instead.
     */
    val descriptionOfRelativePath get() = with(nearestParent.relativeTo(path)) {
        if (toString() == "..") "containing directory" else toString() // it makes things more readable
    }
    /**
     * Listed eagerly in the constructor and sorted so the message output is stable. Empty when the
     * directory can't be listed.
     */
    val contentsOfNearestParent: List<Path> = try { nearestParent.listDirectoryEntries().sorted() } catch (e: IOException) { emptyList() }

    /** Directories under which listing contents is allowed; when null, [defaultFSRootDirs] is used. */
    var parentsInWhichContentsLoggingIsOK: Set<Path>? = null

    /** Whether [nearestParent] lies inside one of the whitelisted directories, so its contents may be shown in the message. */
    fun isOKToLogContents(): Boolean {
        val whitelist = parentsInWhichContentsLoggingIsOK ?: defaultFSRootDirs
        // Only directories or absent paths are meaningful whitelist entries.
        assert(whitelist.all { it.notExists() || it.isDirectory() })
        return whitelist.any {
            // Paths from different file systems cannot be relativized, so they are skipped first.
            it.fileSystem == nearestParent.fileSystem && // relativeToOrNull returns null if the paths can't be relativized
            nearestParent.relativeToOrNull(it)?.startsWith("..") == false
            }
        }

    /**
     * Returns null when the nearest parent is empty.
     */
    fun getMostSimilarFileName(): String? = contentsOfNearestParent.minByOrNull { it.fileName.toString().editDistance(path.fileName.toString()) }?.relativeTo(nearestParent)?.toString()

    companion object {
        /** The root directories of the default file system, under which contents may be logged unless set otherwise. */
        @JvmStatic
        val defaultFSRootDirs: Set<Path> = FileSystems.getDefault().rootDirectories.toSet()

        /** Returns [path] if it exists, otherwise throws an [ExtendedNoSuchFileException]. */
        @JvmStatic
        fun assert_(path: Path, requiredBecause: String?): Path =
            if (path.notExists()) throw ExtendedNoSuchFileException(path, requiredBecause) else path
    }
}
