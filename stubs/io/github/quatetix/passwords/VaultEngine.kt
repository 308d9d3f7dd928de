// Stand-in for the vault engine (outside code that can't be had); it does the real work.
package io.github.quatetix.passwords

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.*
import java.nio.file.*
import java.nio.file.StandardCopyOption.*
import java.nio.file.StandardOpenOption.*
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.json.*
import org.linguafranca.pwdb.kdbx.KdbxCreds

/**
 * A passphrase-encrypted KDBX vault in root, with CSV import, backup/restore and WebDAV sync.
 * execute runs on one worker; operationToken and lockNow may come from any thread. Key and entry
 * use happens under the gate, network calls outside it, and lockNow never waits for the worker.
 */
class VaultEngine(private val root: Path) {
    private val gate = ReentrantLock()
    private val generation = AtomicLong()
    @Volatile private var lockPending = false
    @Volatile private var creds: KdbxCreds? = null
    @Volatile private var conflicts = 0
    @Volatile private var closed = false
    private var logins: List<Login> = emptyList()
    private var staged: Pair<String, List<Login>>? = null
    private val owner: FileChannel
    private val ownerLock: FileLock?

    init {
        Files.createDirectories(root)
        owner = FileChannel.open(file(OWNER), CREATE, WRITE)
        // Another process holding owner.lock owns the vault; engines in this process share it.
        ownerLock = try {
            owner.tryLock() ?: run { owner.close(); throw IOException("The vault is open in another process.") }
        } catch (_: OverlappingFileLockException) { null }
    }

    fun operationToken(): Long = generation.get()

    // Forgets the key, the entries, a staged import and pending conflicts; if the worker holds
    // the gate, it forgets them on its way out.
    fun lockNow() {
        generation.incrementAndGet()
        lockPending = true
        if (gate.tryLock()) try { forgetPending() } finally { gate.unlock() }
    }

    fun close() {
        lockNow()
        gate.withLock { forgetPending(); if (!closed) { closed = true; ownerLock?.release(); owner.close() } }
    }

    fun execute(request: Request): Reply = execute(request, generation.get())

    // A token taken before a lockNow() is refused.
    fun execute(request: Request, token: Long): Reply = try {
        if (closed) refuse("The vault engine is closed.")
        val reply = if (request.action in REMOTE) remote(request, token) else phase(token) { local(request) }
        if (token != generation.get()) refuse(CANCELLED) else reply
    } catch (refusal: Refusal) { reply(false, refusal.message.orEmpty())
    } catch (_: Exception) { reply(false, "The vault could not be read or written.") }

    private fun local(r: Request): Reply {
        if (r.action in OPEN && creds == null) refuse(if (exists()) "Unlock the vault first." else "Create or restore a vault first.")
        return when (r.action) {
            "status" -> reply()
            "create" -> {
                if (exists()) refuse(EXISTS)
                if (r.password.isEmpty()) refuse("Enter a passphrase.")
                if (r.password != r.password2) refuse("The passphrases do not match.")
                val key = Kdbx.creds(r.password)
                forgetLink(); adopt(key, emptyList(), Kdbx.encode(emptyList(), key))
                reply(message = "Vault created")
            }
            "unlock" -> {
                if (!exists()) refuse("There is no vault yet.")
                val key = Kdbx.creds(r.password)
                // A wrong passphrase locks even an open vault.
                val loaded = runCatching { Kdbx.decode(read(VAULT), key) }.also { adopt(null, emptyList()) }
                adopt(key, loaded.getOrNull() ?: refuse("Wrong passphrase, or the vault file is damaged."))
                reply(message = "Vault unlocked")
            }
            "import_vault" -> {
                if (exists()) refuse("A vault already exists.")
                val bytes = runCatching { Base64.getDecoder().decode(r.importData) }.getOrNull() ?: refuse("The backup is not readable.")
                val key = Kdbx.creds(r.password)
                forgetLink(); adopt(key, decode(bytes, key, "This backup does not open with that passphrase."), bytes)
                reply(message = "Backup restored")
            }
            // Summaries only: get returns the secret.
            "list" -> reply(entries = logins.filter { it.trashed == r.trash }.map { it.copy(password = "", notes = "") })
            "get" -> reply(entry = logins.find { it.id == r.id } ?: refuse("That entry no longer exists."))
            "save" -> {
                val login = r.login ?: refuse("Nothing to save.")
                val saved = login.copy(id = login.id.ifBlank { Kdbx.newId() }, revision = Kdbx.newId())
                store(if (login.id.isBlank()) logins + saved else {
                    val stored = logins.find { it.id == login.id } ?: refuse("That entry no longer exists.")
                    if (stored.revision != login.revision) refuse("This entry was changed elsewhere. Reload it.")
                    logins.map { if (it.id == login.id) saved else it }
                })
                reply(entry = saved)
            }
            "import_preview" -> {
                val rows = runCatching { csv(Base64.getDecoder().decode(r.importData).toString(Charsets.UTF_8)) }.getOrNull()
                    ?: refuse("The import is not a readable CSV file.")
                val token = Kdbx.newId()
                staged = token to rows
                reply(message = "${rows.size} entries ready to import", review = ImportReview(token))
            }
            "import_commit" -> {
                val rows = staged?.takeIf { it.first == r.id }?.second ?: refuse("This import review has expired.")
                keepPrevious()
                store(logins + rows.map { it.copy(id = Kdbx.newId(), revision = Kdbx.newId()) })
                staged = null
                reply(message = "Imported ${rows.size} entries")
            }
            "import_cancel" -> { staged = null; reply() }
            "backup" -> reply(blob = Base64.getEncoder().encodeToString(read(VAULT)))
            else -> refuse("Unknown action: ${r.action}")
        }
    }

    // Network calls run between gated phases; a lock in between cancels the action.
    private fun remote(r: Request, token: Long): Reply {
        val server = Remote(r.remote, r.username, r.transportPassword)
        if (r.action == "open_remote") {
            phase(token) { if (exists()) refuse(EXISTS) }
            val (bytes, _) = server.get() ?: refuse(MISSING)
            return phase(token) {
                if (exists()) refuse(EXISTS)
                val key = Kdbx.creds(r.password)
                adopt(key, decode(bytes, key, "Wrong passphrase for the WebDAV vault."), bytes)
                link(server.url, bytes)
                reply(message = "WebDAV vault opened")
            }
        }
        if (r.action == "create_remote") {
            val bytes = phase(token) { requireOpen(); read(VAULT) }
            if (server.get() != null) refuse("A file already exists at that WebDAV address.")
            server.put(bytes, null, create = true)
            return gated { link(server.url, bytes); reply(message = "Vault uploaded to WebDAV") }
        }
        // sync: download, merge against base.kdbx, upload, then update the local files.
        val base = phase(token) { requireOpen(); linkedBase(server.url) }
        val (theirs, etag) = server.get() ?: refuse(MISSING)
        val (local, merged, upload) = phase(token) {
            val remote = decode(theirs, creds!!, "The WebDAV vault does not open with this vault's passphrase.")
            val (merged, found) = merge(base, logins, remote, r.resolution == "both")
            if (found > 0 && r.resolution != "both") { conflicts = found; return@phase null }
            Triple(logins, merged, if (merged.toSet() != remote.toSet()) Kdbx.encode(merged, creds!!) else null)
        } ?: return reply(message = "$conflicts ${if (conflicts == 1) "entry was" else "entries were"} changed on both devices.")
        if (upload != null) {
            // Re-read before writing: some servers (rclone) ignore If-Match.
            if (server.get()?.first?.contentEquals(theirs) != true) refuse(Remote.CHANGED)
            server.put(upload, etag, create = false)
        }
        val bytes = upload ?: theirs
        return gated {
            if (merged.toSet() != local.toSet()) { keepPrevious(); put(VAULT, bytes) }
            link(server.url, bytes)
            if (generation.get() == token) { logins = merged; conflicts = 0 }
            reply(message = "Synced with WebDAV")
        }
    }

    // Three-way merge by id and revision. An entry changed on both sides to different contents
    // is a conflict: the local entry stays, plus a copy of the remote one when both is asked.
    private fun merge(base: List<Login>, local: List<Login>, remote: List<Login>, both: Boolean): Pair<List<Login>, Int> {
        val was = base.associateBy { it.id }
        val theirs = remote.associateBy { it.id }
        val copies = mutableListOf<Login>()
        val merged = local.map { mine ->
            val other = theirs[mine.id]
            val before = was[mine.id]
            when {
                other == null || other.sameAs(mine) -> mine
                before != null && mine.revision == before.revision -> other
                before != null && other.revision == before.revision -> mine
                else -> mine.also { copies += other.copy(id = Kdbx.newId(), revision = Kdbx.newId()) }
            }
        }
        val ids = local.map { it.id }.toSet()
        return (merged + remote.filter { it.id !in ids } + if (both) copies else emptyList()) to copies.size
    }

    // Title,URL,Username,Password,Notes: quoted fields with doubled quotes (or plain ones), CRLF
    // or LF rows. Throws on anything else.
    private fun csv(text: String): List<Login> {
        val rows = mutableListOf<MutableList<String>>()
        var end = 0
        for (m in FIELD.findAll(text)) {
            require(m.range.first == end); end = m.range.last + 1
            if (m.groupValues[1] != ",") rows += mutableListOf<String>()
            rows.last() += m.groups[2]?.value?.replace("\"\"", "\"") ?: m.groupValues[3]
        }
        require(end == text.length)
        val header = rows.first().map { it.trim().lowercase() }
        val at = listOf("title", "url", "username", "password", "notes").map { header.indexOf(it).also { i -> require(i >= 0) } }
        return rows.drop(1).filterNot { it == listOf("") }.map { f ->
            require(f.size == header.size)
            Login(title = f[at[0]], url = f[at[1]], username = f[at[2]], password = f[at[3]], notes = f[at[4]])
        }
    }

    // Runs under the gate, unless a lock came after the token was taken.
    private fun <T> phase(token: Long, block: () -> T): T = gated {
        if (token != generation.get()) refuse(CANCELLED)
        block()
    }

    // A lockNow that found the gate taken is carried out here, before and after the block.
    private fun <T> gated(block: () -> T): T = try {
        gate.withLock { forgetPending(); block() }
    } finally { if (lockPending) gate.withLock { forgetPending() } }

    private fun forgetPending() { if (lockPending) { lockPending = false; adopt(null, emptyList()) } }

    private fun requireOpen() { if (creds == null) refuse("Unlock the vault first.") }

    // Writes bytes (when given) as the vault, then makes it the open one.
    private fun adopt(key: KdbxCreds?, entries: List<Login>, bytes: ByteArray? = null) {
        bytes?.let { put(VAULT, it) }
        creds?.takeIf { it !== key }?.key?.fill(0)
        creds = key; logins = entries; staged = null; conflicts = 0
    }

    private fun decode(bytes: ByteArray, key: KdbxCreds, failure: String) = runCatching { Kdbx.decode(bytes, key) }.getOrNull() ?: refuse(failure)

    private fun store(entries: List<Login>) { put(VAULT, Kdbx.encode(entries, creds!!)); logins = entries }

    // base.kdbx is the last synced copy, valid only for the linked URL.
    private fun linkedBase(url: String): List<Login> = runCatching {
        val linked = Json.parseToJsonElement(read(LINK).toString(Charsets.UTF_8)).jsonObject["url"]?.jsonPrimitive?.content
        if (linked == url) Kdbx.decode(read(BASE), creds!!) else null
    }.getOrNull().orEmpty()

    private fun link(url: String, bytes: ByteArray) {
        put(BASE, bytes)
        put(LINK, "{\"url\":${JsonPrimitive(url)}}".toByteArray())
    }

    private fun forgetLink() { Files.deleteIfExists(file(BASE)); Files.deleteIfExists(file(LINK)) }

    // Keeps the last three vaults that a sync or an import replaced.
    private fun keepPrevious() {
        if (!exists()) return
        for ((from, to) in listOf("previous-2" to "previous-3", "previous" to "previous-2"))
            if (Files.exists(file("$from.kdbx"))) Files.move(file("$from.kdbx"), file("$to.kdbx"), REPLACE_EXISTING)
        put("previous.kdbx", read(VAULT))
    }

    // Written to a .pending- file, forced to disk, then moved into place in one step.
    private fun put(name: String, bytes: ByteArray) {
        val pending = file(".pending-" + Kdbx.newId())
        try {
            FileChannel.open(pending, CREATE_NEW, WRITE).use { it.write(ByteBuffer.wrap(bytes)); it.force(true) }
            Files.move(pending, file(name), ATOMIC_MOVE, REPLACE_EXISTING)
        } finally { Files.deleteIfExists(pending) }
    }

    private fun file(name: String) = root.resolve(name)
    private fun read(name: String): ByteArray = Files.readAllBytes(file(name))
    private fun exists() = Files.isRegularFile(file(VAULT))

    // Every reply carries the vault's state at this moment.
    private fun reply(ok: Boolean = true, message: String = "", entries: List<Login> = emptyList(), entry: Login? = null,
            blob: String = "", review: ImportReview? = null) =
        Reply(ok, message, exists(), creds != null, conflicts, entries, entry, blob, review)

    private companion object {
        const val VAULT = "vault.kdbx"
        const val BASE = "base.kdbx"
        const val LINK = "link.json"
        const val OWNER = "owner.lock"
        const val CANCELLED = "Action cancelled by a vault lock."
        const val MISSING = "No vault was found at that WebDAV address."
        const val EXISTS = "A vault already exists on this device."
        val REMOTE = setOf("create_remote", "sync", "open_remote")
        val OPEN = setOf("list", "get", "save", "import_preview", "import_commit", "import_cancel", "backup")
        // One field with the separator before it: a quoted field or a plain one.
        val FIELD = Regex("(^|,|\r?\n)(?:\"([^\"]*+(?:\"\"[^\"]*+)*+)\"|([^,\"\r\n]*+))")
    }
}
