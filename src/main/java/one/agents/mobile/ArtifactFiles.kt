/*
 * Stages short-lived files in a cache subdirectory. stage creates a uniquely named file and
 * records it in this instance's owned set and in the process-wide live set, then fills it. discard
 * drops a file from both sets only once its bytes are gone. Construction deletes leftover staged
 * files that no instance still holds.
 */
package one.agents.mobile

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Short-lived files staged in the app cache. */
class ArtifactFiles(cacheDirectory: File) {
    private val root = File(cacheDirectory.canonicalFile, "artifact-transfers")
    private val owned = ConcurrentHashMap.newKeySet<File>()

    init {
        // Rejects a root whose canonical and absolute paths differ, which happens when a link lies
        // on the path.
        check(root.canonicalFile == root.absoluteFile) { "Unsafe artifact cache" }
        check(root.mkdirs() || root.isDirectory)
        // Files still staged by another instance in this process are not orphans.
        synchronized(ownership) {
            root.listFiles()?.filter { file ->
                file !in live &&
                    file.isFile &&
                    file.name.matches(Regex("artifact-[0-9a-f-]{36}\\.tmp")) &&
                    file.canonicalFile.parentFile == root
            }?.forEach(File::delete)
        }
    }

    /** Writes a complete cache file or leaves no usable partial file behind. */
    fun stage(write: (OutputStream) -> Unit): File {
        val file = File(root, "artifact-${UUID.randomUUID()}.tmp")
        synchronized(ownership) {
            // The check fails if the random name already exists, so two staged files never share a
            // path.
            check(file.createNewFile())
            owned += file
            live += file
        }
        try {
            FileOutputStream(file).use(write)
            return file
        } catch (error: Throwable) {
            // A failed write removes the partial file before the error is rethrown.
            discard(file)
            throw error
        }
    }

    /** Single cleanup primitive: ownership changes only with verified byte destruction. */
    fun discard(file: File) {
        synchronized(ownership) {
            // Ownership is released only for an owned file directly under root that is already
            // missing or is deleted now. A failed delete keeps the file tracked, so a later clear
            // can retry.
            if (
                file in owned &&
                file.parentFile == root &&
                file.canonicalFile.parentFile == root &&
                (!file.exists() || file.delete())
            ) {
                owned -= file
                live -= file
            }
        }
    }

    fun clear() = owned.toList().forEach(::discard)

    companion object {
        // File ownership is process-wide rather than a field of one ArtifactFiles instance.
        private val ownership = Any()
        private val live = ConcurrentHashMap.newKeySet<File>()
    }
}
