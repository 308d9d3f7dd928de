package io.github.quatetix.authenticator

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import io.github.quatetix.passwords.Login
import io.github.quatetix.passwords.Reply
import io.github.quatetix.passwords.Request
import io.github.quatetix.passwords.VaultEngine
import io.github.quatetix.shared.security.BiometricPassphrase
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors

class AuthModel(application: Application, private val fixture: Boolean = false) : AndroidViewModel(application) {
    /**
     * Written on the worker and read on the main thread, so it is volatile.
     */
    @Volatile private var engine: VaultEngine? = null
    /**
     * Bumped only on the main thread by lock() and read by worker tasks to detect a lock that
     * happened after they were queued.
     */
    @Volatile private var epoch = 0L
    /**
     * Touched only by tasks on the single worker thread: written in execute() and read in call().
     */
    private var workerStamp = 0L
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each fixture instance gets its own random directory, so fixture vaults never share files
     * with each other or with the real vault.
     */
    private val root = application.filesDir.toPath().resolve(if (fixture) "auth-fixture-${UUID.randomUUID()}" else "vault")
    private val biometrics = BiometricPassphrase(application, if (fixture) root.fileName.toString() else "vault")
    var biometricAvailable by mutableStateOf(false); private set
    var biometricEnabled by mutableStateOf(false); private set
    var biometricBusy by mutableStateOf(false); private set
    var foreground by mutableStateOf(false); private set
    var foregroundSession by mutableLongStateOf(0L); private set
    // True only until this resume has completed one automatic biometric attempt.
    // Passphrase fallback or any manual vault action disarms automatic retry.
    private var automaticBiometricPending = true
    private val prefs = application.getSharedPreferences(if (fixture) "authenticator-fixture" else "authenticator", Context.MODE_PRIVATE)
    private val credentials = Credentials(application.filesDir.resolve(if (fixture) "credentials-${root.fileName}" else "credentials"))

    var state by mutableStateOf(Reply()); private set
    var rows by mutableStateOf<List<TokenRow>>(emptyList()); private set
    var reordering by mutableStateOf(false); private set
    private val accountOrder = AccountOrder(prefs)

    var editor by mutableStateOf<TokenRow?>(null)
    var adding by mutableStateOf(false)
    private var otpImport = OtpImport()
    var importError by mutableStateOf<String?>(null)
        private set
    var importCount by mutableIntStateOf(0)
        private set
    var importExpected by mutableIntStateOf(0)
        private set
    var importTokens by mutableStateOf<List<OtpToken>>(emptyList())
        private set
    var scanned by mutableStateOf<OtpToken?>(null)
    var settings by mutableStateOf(false)
    var scanner by mutableStateOf(false)
    var query by mutableStateOf("")
    var trash by mutableStateOf(false)
    var message by mutableStateOf(""); private set
    var busy by mutableStateOf(false); private set
    // True only while the open vault has been verified as an Authenticator vault.
    var profileValid by mutableStateOf(false); private set
    // Incremented on every lock.
    var lockEpoch by mutableLongStateOf(0L); private set

    // Restored from preferences; saved again after a clean sync.
    var endpoint by mutableStateOf(prefs.getString("endpoint", "") ?: "")
    var username by mutableStateOf(prefs.getString("username", "") ?: "")
    var transport by mutableStateOf("")
    var autoSync by mutableStateOf(prefs.getBoolean("auto", true))

    private val timeout = Runnable { lock() }
    private val poll = object : Runnable {
        override fun run() {
            // The poll skips its sync while the user is mid-edit, mid-import or in settings, and
            // while a conflict is unresolved.
            if (state.unlocked && profileValid && autoSync && state.conflicts == 0 && !busy && !biometricBusy &&
                    !adding && !scanner && importCount == 0 && importError == null && !settings) sync(action = "sync", automatic = true)
            // Reschedules itself every 60 s even when it skipped the sync. Only onCleared removes
            // it.
            main.postDelayed(this, 60_000L)
        }
    }

    fun enterForeground() {
        // A new foreground session starts only on the background-to-foreground edge.
        if (!foreground) foregroundSession++
        foreground = true
        refreshBiometricState()
    }
    /**
     * lock() disarms the automatic attempt, so it is re-armed afterwards for the next resume.
     */
    fun leaveForeground() { foreground = false; lock(); automaticBiometricPending = true }
    // One-shot per foreground session.
    fun unlockAutomaticallyIfNeeded(activity: Activity) {
        if (foreground && automaticBiometricPending && !settings && !busy && !biometricBusy && !state.unlocked &&
                state.exists && biometricEnabled && biometricAvailable) {
            // Cleared before the prompt starts, so a recomposition cannot start a second prompt.
            automaticBiometricPending = false
            unlockBiometric(activity)
        }
    }

    init {
        val session = epoch
        worker.execute {
            try {
                engine = VaultEngine(root)
                if (fixture) {
                    // Seed the fixture vault with constant sample accounts.
                    checked(Request("create", password = "owned authenticator fixture 2026", password2 = "owned authenticator fixture 2026"))
                    checked(Request("save", login = OtpToken.manifest()))
                    listOf(
                        Triple("Home cloud", "alex@example.org", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"),
                        Triple("Aurora", "alex", "JBSWY3DPEHPK3PXPJBSWY3DP"),
                        Triple("Work", "alex@example.net", "MFRGGZDFMZTWQ2LKNNWG23TP"),
                    ).forEach { (title, username, secret) ->
                        checked(Request("save", login = OtpToken(title, username, secret).login()))
                    }
                }
                val daemonReply = engine!!.execute(Request("status"))
                val vaultRows = if (fixture) loadRows() else emptyList()
                main.post {
                    // A lock during startup wins. The engine is locked again and the status is not
                    // published.
                    if (epoch != session) { engine?.lockNow(); return@post }
                    state = daemonReply; refreshBiometricState(); rows = accountOrder.sorted(vaultRows)
                    // Only the fixture starts with a valid profile; production
                    // launches still require real authentication.
                    profileValid = fixture
                    if (fixture) touch()
                }
            } catch (_: Exception) {
                // Do not publish an exception class or path. Preserve any
                // local ciphertext for Restart.
                engine?.lockNow()
                main.post { if (epoch == session) message = "Private vault storage is unavailable. Restart the app to retry." }
            }
        }
        // The first automatic sync check runs 60 s after construction.
        main.postDelayed(poll, 60_000L)
    }

    // Keystore availability can change while the app remains alive, so it is
    // re-read rather than cached.
    fun refreshBiometricState() {
        biometricAvailable = biometrics.available
        biometricEnabled = biometrics.configured
    }
    /**
     * The SHA-256 digest is cut to 16 bytes, which gives 32 hex characters. The NUL separator
     * keeps ("ab", "c") and ("a", "bc") apart. The fixture prefix keeps fixture credentials under
     * different keys.
     */
    private fun identity(url: String, user: String) = MessageDigest.getInstance("SHA-256")
        .digest(((if (fixture) root.fileName.toString() else "") + url + "\u0000" + user).toByteArray())
        .take(16).joinToString("") { "%02x".format(it) }

    // Manual ordering is permitted only for the complete vault. Sorting a
    // filtered view would persist an incomplete sequence and changing trash
    // mode would mix paths with incompatible account identities.
    fun beginReordering() { if (state.unlocked && profileValid && !busy && !trash && rows.size >= 2) { query = ""; reordering = true; touch() } }
    fun finishReordering() { reordering = false; touch() }
    fun moveAccount(id: String, offset: Int) {
        if (!reordering || !state.unlocked || !profileValid || busy || trash || query.isNotEmpty()) return
        rows = accountOrder.move(rows, id, offset)
        touch()
    }

    fun dismissImportError() { importError = null }
    fun cancelOtpImport() {
        // A staged export also holds an import challenge in the daemon; cancel
        // it on the worker unless the vault has been locked since.
        val hadDaemonChallenge = importCount > 0
        val session = epoch
        importError = null
        otpImport.clear(); importCount = 0; importExpected = 0; importTokens = emptyList()
        if (hadDaemonChallenge) worker.execute {
            // If a lock happened after this was queued, the daemon call is skipped.
            if (epoch == session) engine?.let {
                it.execute(Request("import_cancel"), it.operationToken())
            }
        }
    }
    fun error(message: String) { this.message = message }
    fun lock() {
        automaticBiometricPending = false
        // Cancel any staged otpauth/QR import before the epoch advances, so a
        // stale import reply cannot overwrite the new status.
        cancelOtpImport()
        // The epoch advances before the engine is locked, so worker tasks queued earlier fail
        // their epoch check.
        epoch++; lockEpoch++; engine?.lockNow(); biometrics.cancel(); biometricBusy = false
        // exists is kept so the UI still offers unlock rather than create.
        state = Reply(exists = state.exists); rows = emptyList(); editor = null; scanned = null
        adding = false; scanner = false; reordering = false; transport = ""; query = ""
        busy = false; profileValid = false; message = "Vault locked"; main.removeCallbacks(timeout)
    }
    /**
     * Locks after 120 s without user activity. Each touch restarts the countdown, and nothing is
     * scheduled while locked.
     */
    fun touch() { main.removeCallbacks(timeout); if (state.unlocked) main.postDelayed(timeout, 120_000L) }

    // The epoch captured before the worker invocation is checked both before
    // running and immediately before publishing, so an action started before a
    // lock never updates the session after it.
    private fun execute(
        action: () -> Reply,
        after: () -> Unit = {},
        refresh: Boolean = true,
        failed: (Reply) -> Unit = {},
    ) {
        // Only one action is in flight at a time. A call made while busy is dropped without a
        // message.
        if (busy || biometricBusy) return
        busy = true; val session = epoch
        worker.execute {
            if (epoch != session) return@execute
            // Records which session this task belongs to, so call() can refuse requests once the
            // epoch moves.
            workerStamp = session
            try {
                val daemonReply = action()
                if (!daemonReply.ok) {
                    main.post {
                        if (epoch == session) {
                            busy = false
                            state = daemonReply
                            // Status/auth failures can arrive as graceful daemon
                            // replies without a thrown exception. Leave their
                            // locked state self-describing and clear live drafts.
                            if (!daemonReply.unlocked) {
                                rows = emptyList(); profileValid = false; cancelOtpImport()
                            }
                            message = daemonReply.message
                            failed(daemonReply)
                        }
                    }
                    return@execute
                }
                // Rows are loaded and verified on the worker before anything is posted. A missing
                // manifest throws and takes the catch path.
                val vaultRows = if (refresh && daemonReply.unlocked) loadRows() else emptyList()
                main.post {
                    if (epoch == session) {
                        busy = false; state = daemonReply; rows = accountOrder.sorted(vaultRows); profileValid = daemonReply.unlocked
                        message = daemonReply.message.ifBlank { "Encrypted on this device" }
                        after()
                    }
                }
            } catch (_: Exception) {
                // A daemon/internal exception can mean the readable vault was
                // not an Authenticator profile or is malformed. Wipe live
                // secrets immediately, but never destroy ciphertext.
                engine?.lockNow()
                // Status is re-read only to learn whether ciphertext still exists. If there is no
                // engine, the current state is reused.
                val reopened = engine?.execute(Request("status")) ?: state
                val exists = reopened.exists
                main.post { if (epoch == session) {
                    // lock() resets state, so exists is written back afterwards.
                    lock(); state = Reply(exists = exists)
                    message = "This is not a supported Authenticator vault, or it could not be read. Existing encrypted files are kept. Restore the correct backup or use a separate authenticator.kdbx URL."
                } }
            }
        }
    }

    // Runs on the worker; refuses requests once a lock has happened since the
    // current action started.
    private fun call(request: Request): Reply = engine?.let {
        // The operation token is read first and passed with the request. A lock after the epoch
        // comparison is still visible to the engine through it.
        val tokenAtStart = it.operationToken()
        // This stops work queued before a lock even when it passed the check at the start of the
        // worker task.
        if (workerStamp != epoch) Reply(ok = false, message = "Action cancelled by a vault lock.")
        else it.execute(request, tokenAtStart)
    } ?: Reply(ok = false, message = "Vault is not ready; retry shortly.")
    private fun checked(request: Request): Reply = call(request).also { if (!it.ok) throw OtpError(it.message) }
    /**
     * One list call plus one get per entry. With n entries, that is n + 1 daemon requests.
     */
    private fun all(trashed: Boolean): List<Login> = checked(Request("list", trash = trashed)).entries.map { checked(Request("get", id = it.id)).entry!! }
    private fun loadRows(): List<TokenRow> {
        // The manifest entry is found by its marker user name. Any vault without it is treated as
        // foreign.
        val summary = checked(Request("list")).entries.firstOrNull { it.username == "__aurora_authenticator_v1__" }
            ?: throw OtpError("Not an Authenticator vault")
        check(OtpToken.isManifest(checked(Request("get", id = summary.id)).entry!!))
        val active = all(false)
        check(active.any { OtpToken.isManifest(it) })
        val live = active.filterNot { OtpToken.isManifest(it) }.map { TokenRow(it, OtpToken.from(it)) }
        val trashed = all(true).filterNot { OtpToken.isManifest(it) }.map { TokenRow(it, OtpToken.from(it)) }
        // Both lists are loaded and checked whatever the trash mode is. Only the selected one is
        // returned.
        return if (trash) trashed else live
    }

    fun unlock(master: String, confirmation: String? = null, remember: Boolean = false, activity: Activity? = null) {
        automaticBiometricPending = false
        // A null confirmation means unlock, and any other value means create. After a create, the
        // manifest is saved so loadRows accepts the new vault.
        execute({ call(Request(if (confirmation == null) "unlock" else "create", password = master, password2 = confirmation ?: "")).let {
            if (it.ok && confirmation != null) checked(Request("save", login = OtpToken.manifest())) else it
        } }, {
            touch()
            if (confirmation != null) {
                // A freshly created vault makes any stored biometric passphrase stale.
                try { biometrics.forget() } catch (_: Exception) {}
                refreshBiometricState()
            }
            if (remember && activity != null && biometricAvailable) enableBiometric(activity, master)
            // Otherwise sync with a remembered server.
            else if (autoSync && endpoint.isNotBlank()) sync(action = "sync", automatic = true)
        })
    }
    private fun enableBiometric(activity: Activity, value: String) {
        val session = epoch; biometricBusy = true
        biometrics.enroll(activity, value.toByteArray()) { failure ->
            if (session == epoch) {
                biometricBusy = false; refreshBiometricState()
                message = failure ?: "Biometric unlock enabled on this device. Keep your vault passphrase safe."
            }
        }
    }
    fun unlockBiometric(activity: Activity) {
        // Disarm the one-shot automatic attempt first.
        automaticBiometricPending = false
        if (busy || biometricBusy || state.unlocked || !state.exists || !biometricEnabled) return
        val session = epoch; biometricBusy = true
        biometrics.unlock(activity) { value, failure ->
            try {
                // Returning inside try still runs finally, so the passphrase bytes are zeroed on
                // every path.
                if (session != epoch) return@unlock
                biometricBusy = false
                refreshBiometricState()
                // A null value with a null failure clears the message.
                if (value == null) message = failure.orEmpty()
                else unlock(value.toString(Charsets.UTF_8))
            } finally { value?.fill(0) }
        }
    }
    fun disableBiometric() {
        if (biometricBusy) return
        try { biometrics.forget(); refreshBiometricState(); message = "Biometric unlock disabled" }
        catch (_: Exception) { message = "Biometric settings could not be removed. Try again." }
    }

    fun refresh() { if (state.unlocked && profileValid) execute({ call(Request("status")) }) }
    fun importUri(value: String) {
        if (!state.unlocked || !profileValid) return
        try {
            scanner = false; touch()
            if (value.startsWith("otpauth-migration:")) {
                otpImport.add(value)
                importError = null
                importCount = otpImport.received
                importExpected = otpImport.expected
                importTokens = otpImport.tokens
                message = if (otpImport.complete) "QR export read. Review the accounts and tap Import accounts to save."
                    else "Scanned $importCount of $importExpected QR codes. Scan the next code from the same export."
            } else {
                // Preserve a staged Google/GPM challenge. A plain otpauth code is
                // thus rejected as a new import instead of replacing it locally.
                requireOtpImportEmpty()
                scanned = OtpToken.parse(value); editor = null; adding = true
            }
        } catch (failure: OtpError) { message = failure.message.orEmpty(); importError = message; scanner = false }
    }
    private fun requireOtpImportEmpty() {
        if (importCount > 0) throw OtpError("Finish or cancel the current Google export first.")
    }

    // A single image is handled like a scanned code; several images are staged
    // together as one export for review.
    fun importImages(values: List<String>) {
        if (!state.unlocked || !profileValid) return
        // A single image goes through importUri, so a plain otpauth code is also accepted this
        // way.
        if (values.size == 1) { importUri(values.single()); return }
        try {
            val pending = OtpImport()
            values.forEach(pending::add)
            importError = null
            // Reassignment is the transaction boundary: any invalid later image
            // leaves the previous challenge in place.
            otpImport = pending
            importCount = pending.received
            importExpected = pending.expected
            importTokens = pending.tokens
            touch()
            message = "Review the scanned export before importing."
        } catch (failure: OtpError) { message = failure.message.orEmpty(); importError = message }
    }

    // Imports only the reviewed accounts that are not already present. The
    // CSV buffer is zeroed once the daemon has been called.
    fun commitOtpImport() {
        if (!state.unlocked || !profileValid || !otpImport.complete || busy || biometricBusy) return
        // Skip secrets already in the vault and collapse duplicates within the export.
        val missing = importTokens.fold(mutableListOf<OtpToken>()) { additions, candidate ->
            if (rows.none { it.token.equivalent(candidate) } && additions.none { it.equivalent(candidate) }) additions += candidate
            additions
        }
        if (missing.isEmpty()) {
            cancelOtpImport()
            message = "All accounts already exist. Nothing was imported."
            return
        }
        touch()
        execute({
            val csv = otpImportCsv(missing)
            try {
                // The CSV bytes travel to the daemon as Base64 text.
                val preview = call(Request("import_preview", importData = Base64.getEncoder().encodeToString(csv)))
                if (!preview.ok) preview
                else preview.importReview?.let { call(Request("import_commit", id = it.token)) }
                    ?: Reply(ok = false, message = "Import review was unavailable. Retry importing the scanned accounts.", exists = true, unlocked = true)
            } finally { csv.fill(0) }
        }, {
            // The import is committed at this point, so clearing the staged export cancels no
            // daemon challenge.
            cancelOtpImport(); query = ""; trash = false
            message = "Imported ${missing.size} accounts and encrypted locally."
            if (autoSync && endpoint.isNotBlank()) sync(action = "sync", automatic = true)
        }, failed = { daemonReply ->
            if (daemonReply.unlocked) {
                importError = daemonReply.message.ifBlank { "Accounts could not be saved. Your existing codes are unchanged; retry importing." }
            } else {
                // Locking discards the staged export, so it has to be scanned again.
                message = "Vault locked before the import finished. Unlock and scan the export again."
            }
        })
    }

    fun save(token: OtpToken, previous: Login?) {
        if (!state.unlocked || !profileValid) return
        touch()
        try {
            token.validate()
            // Account identity is a secret match, not the display label. The
            // previous row's id distinguishes this edit from a duplicate.
            if (rows.any { it.login.id != previous?.id && it.token.equivalent(token) })
                throw OtpError("This authenticator secret is already added. Edit its existing account instead.")
            val login = token.login(previous)
            execute({ call(Request("save", login = login)) }, {
                adding = false; editor = null; scanned = null
                if (autoSync && endpoint.isNotBlank()) sync(action = "sync", automatic = true)
            })
        } catch (failure: OtpError) { message = failure.message.orEmpty() }
    }

    fun remove(row: TokenRow, restore: Boolean = false) {
        if (!profileValid) return
        // Only the trashed flag changes: remove sets it and restore clears it. The revision is
        // passed through unchanged.
        execute({ call(Request("save", login = Login(row.login.id, row.login.title, row.login.username, row.login.password, row.login.url, row.login.notes, !restore, row.login.revision))) }, {
            if (autoSync && endpoint.isNotBlank()) sync(action = "sync", automatic = true)
        })
    }

    fun sync(action: String = "sync", master: String = "", keepBoth: Boolean = false, automatic: Boolean = false) {
        // open_remote is allowed while locked, because it is how a remote vault is first opened.
        // Automatic syncs never interrupt a scan or a staged import.
        if ((action != "open_remote" && (!profileValid || !state.unlocked)) || (automatic && (scanner || importCount > 0 || importError != null))) return
        // A blank server makes a manual sync open settings, while an automatic sync returns
        // silently.
        val url = endpoint.trim(); if (url.isBlank()) { if (!automatic) settings = true; return }
        val user = username
        // Read on the main thread before the hand-off, so later edits to transport do not affect
        // this sync.
        val password = transport
        if (!automatic) touch()
        execute({
            // Starts as an empty array so finally always has a buffer to zero, even if the lookup
            // throws.
            var stored = ByteArray(0)
            try {
                // A newly typed transport password wins over the saved one.
                stored = if (password.isNotEmpty()) password.toByteArray() else credentials.lookup(identity(url, user))
                val reply = call(Request(action, password = master, remote = url, username = user,
                    transportPassword = stored.toString(Charsets.UTF_8), resolution = if (keepBoth) "both" else ""))
                // A reply with unresolved conflicts saves neither the password nor the server
                // settings.
                if (reply.ok && reply.conflicts == 0) {
                    // Remember the transport password and server only after a clean sync.
                    if (password.isNotEmpty()) credentials.store(identity(url, user), stored)
                    prefs.edit().putString("endpoint", url).putString("username", user).putBoolean("auto", autoSync).apply()
                }
                reply
            } catch (_: Exception) {
                // Any exception, including a failed credential lookup, becomes a failed reply that
                // keeps the current exists and unlocked values. This avoids the lock path in
                // execute.
                Reply(ok = false, message = "Enter the WebDAV password in Settings. Saved codes remain available offline.", exists = state.exists, unlocked = state.unlocked)
            } finally { stored.fill(0) }
        }, {
            transport = ""
            // Biometric unlock is reset after opening a remote vault.
            if (action == "open_remote") {
                try { biometrics.forget() } catch (_: Exception) {}
                refreshBiometricState(); touch()
            }
        })
    }

    fun backup(write: (ByteArray) -> Unit) {
        if (!profileValid) return
        val session = epoch
        execute({
            call(Request("backup")).also {
                // Decode on the serial privileged worker so malformed daemon
                // Base64 cannot crash the UI.
                if (it.ok) {
                    val bytes = Base64.getDecoder().decode(it.blob)
                    // The caller's writer runs on the main thread, and only if no lock happened
                    // after the backup was requested.
                    main.post { if (epoch == session) write(bytes) }
                }
            }
        })
    }

    fun restore(bytes: ByteArray, master: String) {
        // Restore is refused while any local vault exists, so it can never overwrite codes.
        if (state.exists) { message = "Restore only into a new empty vault. Existing codes are kept."; return }
        execute({ call(Request("import_vault", password = master, importData = Base64.getEncoder().encodeToString(bytes))) }, {
            // Forget is deliberately after verified import, so a wrong backup
            // password can never strand both the passphrase and biometric key.
            try { biometrics.forget() } catch (_: Exception) {}
            refreshBiometricState(); touch()
        })
    }

    fun setAutomatic(value: Boolean) { autoSync = value; prefs.edit().putBoolean("auto", value).apply() }
    fun forgetTransport() {
        // Keystore access runs on the worker, off the UI thread.
        worker.execute { prefs.getString("endpoint", "").orEmpty().let { u -> credentials.delete(identity(u, prefs.getString("username", "").orEmpty())) } }
        transport = ""; message = "Saved WebDAV password removed"
    }
    fun resetLocal() {
        // Only the local vault files, the remembered server and the biometric
        // record are removed; the remote vault is left untouched. The deletion
        // is queued on the serial worker behind any pending work.
        lock()
        // lock() has already run. If the biometric record cannot be removed, no file is deleted.
        try { biometrics.forget(); refreshBiometricState() } catch (_: Exception) {
            message = "Could not remove biometric access. Retry before resetting the local vault."; return
        }
        busy = true
        worker.execute {
            try {
                // Refuse the whole-directory operation if the selected leaf was
                // swapped to a link before this blocking I/O ran.
                if (Files.isSymbolicLink(root)) throw IllegalStateException("Check failed.")
                val known = setOf("owner.lock", "vault.kdbx", "base.kdbx", "remote.kdbx", "link.json", "previous.kdbx", "previous-2.kdbx", "previous-3.kdbx")
                Files.list(root).use { entries ->
                    // Validate the complete disposable namespace before the
                    // first delete. Any unexpected entry changes no file.
                    val files = entries.iterator().asSequence().toList()
                    // Besides the fixed names, only entries with the ".pending-" prefix may be
                    // deleted.
                    if (files.any { it.fileName.toString() !in known && !it.fileName.toString().startsWith(".pending-") })
                        throw IllegalStateException("Check failed.")
                    // The engine is closed only once the checks passed, so a refused reset leaves it open.
                    engine?.close(); engine = null
                    files.forEach { Files.delete(it) }
                }
                // Reopen an empty vault at the same path.
                engine = VaultEngine(root)
                // Clears the saved server, user name and the "account-order-v1" preference. The
                // auto-sync setting is kept.
                prefs.edit().remove("endpoint").remove("username").remove("account-order-v1").apply()
                main.post {
                    // state becomes a default Reply, so the UI offers to create or restore a
                    // vault.
                    state = Reply(); busy = false; endpoint = ""; username = ""
                    message = "Local vault removed. The WebDAV vault was not deleted."
                }
            } catch (_: Exception) {
                main.post { busy = false; message = "Could not clear the local vault. Encrypted files were kept where possible." }
            }
        }
    }

    override fun onCleared() {
        // lock() runs first so live secrets are wiped before the worker is shut down. Tasks
        // already queued still run after shutdown().
        lock(); main.removeCallbacks(poll)
        // Closing is queued behind any operation already on the worker.
        worker.execute { engine?.close() }
        worker.shutdown()
    }
}
