/*
 * Runs the app against a real rclone WebDAV server on loopback, with two models standing for two
 * devices. Device A is an AuthModel over the seeded fixture vault, driven by direct calls; device
 * B is the launched app's model, driven through the screen. dav() must run before either device is
 * given its URL, and stop() clears A and ends the server after each test. await polls a condition
 * while idling the main looper.
 */
package io.github.quatetix.authenticator

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** WebDAV sync against Debian's rclone on a free loopback port. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val temp = TemporaryFolder()
    private val app = AppDriver(compose)
    /**
     * A's own store, so stop() can clear the fixture model.
     */
    private val store = ViewModelStore()
    private var server: Process? = null
    /**
     * Device B: the model behind the launched activity.
     */
    private val b get() = app.model

    /** Starts `rclone serve webdav` on a free port and answers the vault file's URL. */
    private fun dav(): String {
        // Asks the OS for a free port and releases it for rclone to bind.
        val port = ServerSocket(0).use { it.localPort }
        // Serves a fresh empty folder with basic credentials; the log keeps rclone's output for
        // the start-up failure message.
        server = ProcessBuilder("rclone", "serve", "webdav", temp.newFolder().path, "--addr", "127.0.0.1:$port",
            "--user", USER, "--pass", PASS).redirectErrorStream(true).redirectOutput(File(temp.root, "rclone.log")).start()
        val deadline = System.nanoTime() + 20_000_000_000
        // Polls until a TCP connection succeeds, meaning rclone is listening.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            // Fails early, with the log, once rclone has exited or 20 s have passed.
            check(server!!.isAlive && System.nanoTime() < deadline) { "rclone did not start: " + File(temp.root, "rclone.log").readText() }
            Thread.sleep(100)
        }
        // The file does not exist until a remote vault is created.
        return "http://127.0.0.1:$port/authenticator.kdbx"
    }

    /**
     * Clearing the store ends the fixture model; rclone is killed and given up to five seconds to
     * exit.
     */
    @After fun stop() { store.clear(); server?.run { destroy(); waitFor(5, TimeUnit.SECONDS) } }

    /** Vault A: the fixture model, in its own folder, kept in a store that clears it after the test. */
    private fun fixture() = ViewModelProvider(store, object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = AuthModel(ApplicationProvider.getApplicationContext<Application>(), true) as T
    })[AuthModel::class.java].also { await(it) { it.profileValid } }

    private fun await(model: AuthModel, done: () -> Boolean = { !model.busy }) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun says(message: String) = compose.onNodeWithTag("auth-message").assertTextEquals(message)
    private fun AuthModel.titles() = rows.map { it.token.title }.sorted()
    /**
     * Always edits the row titled Work, so both devices change the same entry; passing its login
     * updates it instead of adding one.
     */
    private fun AuthModel.edit(title: String) = rows.first { it.token.title == "Work" }.let {
        save(OtpToken(title, it.token.account, it.token.secret), it.login)
    }

    @Test fun twoDevicesShareOneWebDavVaultAndKeepBothVersionsOfAConflict() {
        val url = dav()
        val a = fixture()
        a.endpoint = url; a.username = USER; a.transport = PASS
        // A uploads the fixture vault as the remote file.
        a.sync(action = "create_remote"); await(a)

        app.launch()
        app.click("Open from WebDAV")
        app.type("HTTPS vault-file URL", url); app.type("Username (email not required)", USER)
        // B opens the remote vault with the same WebDAV credentials and the fixture passphrase.
        app.type("WebDAV password", PASS); app.type("Vault passphrase", FIXTURE)
        app.click("Open from WebDAV"); app.icon("Back")
        assertEquals(listOf("Aurora", "Home cloud", "Work"), b.titles())

        // A null login adds a new account.
        a.save(OtpToken("Added", "sam@example.com", AppDriver.SECRET), null); await(a)
        app.icon("Sync")
        assertEquals(a.titles(), b.titles())

        // Both devices rename Work differently, which B's sync shows as alternatives to review.
        a.edit("Work A"); await(a)
        b.edit("Work B"); app.settle()
        compose.onNodeWithText("Review sync alternatives").assertIsDisplayed()
        app.click("Keep both")
        val both = listOf("Added", "Aurora", "Home cloud", "Work A", "Work B")
        assertEquals(both, b.titles())
        // A takes B's resolution with its automatic sync, 60 s after it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); await(a); app.settle()
        assertEquals(both, a.titles())
    }

    @Test fun wrongPasswordSavedPasswordAcrossALockForgetAndTheAutomaticSyncSwitch() {
        val url = dav()
        app.launch(); app.createVault()
        app.icon("Settings")
        app.type("HTTPS vault-file URL", url); app.type("Username (email not required)", USER)
        app.type("WebDAV password", "not the password"); app.press("Create remote vault")
        says("The WebDAV server refused the user name or password.")
        // A refused upload leaves the local vault unlocked.
        assertTrue(b.state.unlocked)
        app.type("WebDAV password", PASS); app.press("Create remote vault")
        says("Vault uploaded to WebDAV")

        // The unlock syncs by itself, with the password saved before the lock.
        app.icon("Back"); app.icon("Lock vault"); app.unlock()
        says("Synced with WebDAV")
        // With the password forgotten and the switch toggled, the next unlock does not sync and a
        // manual sync asks for the password.
        app.icon("Settings"); app.press("Forget saved WebDAV password"); app.press("Automatic sync"); app.icon("Back")
        app.icon("Lock vault"); app.unlock()
        says("Vault unlocked")
        app.icon("Sync")
        says("Enter the WebDAV password in Settings. Saved codes remain available offline.")
    }

    private companion object {
        const val USER = "sam"
        const val PASS = "dav secret 7"
        const val FIXTURE = "owned authenticator fixture 2026"
    }
}
