package io.github.quatetix.authenticator

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.quatetix.authenticator.AppDriver.Companion.PASSPHRASE
import io.github.quatetix.passwords.Request
import io.github.quatetix.passwords.VaultEngine
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The vault's life through MainActivity and AuthModel: create, unlock and lock, removal, backup,
 * restore, removing this device's vault and the fixture vault, and the refusals they rest on. The screen is 780 dp tall, as on Robolectric's default 470 dp the editor's
 * "Save account" lies below the fold; height only, as a width over 320 dp keeps a text field in a
 * dialog from ever idling (robolectric#8460).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h780dp")
class VaultTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val account = "alice@example.org"

    // An activity left open keeps its recomposer registered, and the next test's compose rule can
    // then wait forever for it to idle.
    @After fun close() { runCatching { app.scenario.close() } }

    @Test fun createRefusesAMismatchThenCreatesAnEmptyVault() {
        app.launch()
        app.type("Passphrase", PASSPHRASE); app.type("Confirm passphrase", "another passphrase"); app.click("Create vault")
        assertTrue(app.shows("The passphrases do not match."))
        assertFalse(app.model.state.exists || app.model.state.unlocked)
        app.createVault()
        assertTrue(app.model.state.unlocked && app.model.profileValid && app.model.rows.isEmpty())
        assertTrue(app.shows("Add manually"))
    }

    @Test fun locksByIconOnLeavingAndAfterTwoIdleMinutesAndRefusesAWrongPassphrase() {
        app.launch(); app.createVault()
        app.icon("Lock vault")
        assertTrue(app.shows("Unlock") && !app.model.state.unlocked)
        app.unlock("wrong passphrase")
        assertTrue(app.shows("Wrong passphrase, or the vault file is damaged."))
        assertFalse(app.model.state.unlocked)
        app.unlock()
        assertTrue(app.model.state.unlocked)
        app.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(app.model.state.unlocked)
        app.scenario.moveToState(Lifecycle.State.RESUMED); app.unlock()
        val looper = shadowOf(Looper.getMainLooper())
        // Activity after 90 s restarts the two minutes.
        looper.idleFor(Duration.ofSeconds(90)); app.activity.onUserInteraction()
        looper.idleFor(Duration.ofSeconds(90)); assertTrue(app.model.state.unlocked)
        looper.idleFor(Duration.ofSeconds(30)); assertFalse(app.model.state.unlocked)
    }

    @Test fun removesToRecentlyRemovedAndRestores() {
        app.launch(); app.createVault(); app.addAccount("Example", account)
        app.icon("Account options"); app.click("Remove account"); app.click("Remove")
        assertFalse(app.shows(account))
        app.icon("Recently removed")
        assertTrue(app.shows(account))
        app.icon("Account options"); app.click("Restore account")
        assertFalse(app.shows(account))
        app.icon("Back")
        assertTrue(app.shows(account) && app.model.rows.size == 1)
    }

    @Test fun exportsTheEncryptedVaultToTheChosenFile() {
        app.launch(); app.createVault(); app.addAccount("Example", account)
        val backup = app.export().readBytes()
        assertArrayEquals(byteArrayOf(0x03, 0xD9.toByte(), 0xA2.toByte(), 0x9A.toByte()), backup.copyOf(4))
        assertArrayEquals(File(app.activity.filesDir, "vault/vault.kdbx").readBytes(), backup)
        assertFalse(String(backup, Charsets.ISO_8859_1).contains(account))
    }

    @Test fun restoresABackupOnlyIntoANewEmptyVault() {
        app.launch(); app.createVault(); app.addAccount("Example", account)
        val backup = app.export()
        app.model.resetLocal(); app.settle(); app.scenario.close()
        app.launch()
        app.restore(backup, "wrong passphrase")
        assertTrue(app.shows("This backup does not open with that passphrase."))
        assertFalse(app.model.state.exists)
        app.restore(backup, PASSPHRASE)
        assertTrue(app.model.state.unlocked && app.shows(account))
        app.model.restore(backup.readBytes(), PASSPHRASE); app.settle()
        assertTrue(app.shows("Restore only into a new empty vault. Existing codes are kept."))
        assertEquals(1, app.model.rows.size)
    }

    @Test fun removesThisDevicesVault() {
        app.launch(); app.createVault()
        // A file the vault does not own refuses the reset, and the vault still unlocks.
        val stray = File(app.activity.filesDir, "vault/notes.txt").apply { writeText("mine") }
        app.model.resetLocal(); app.settle()
        assertTrue(app.shows("Could not clear the local vault.") && stray.exists())
        app.unlock()
        assertTrue(app.model.state.unlocked)
        stray.delete()
        app.icon("Settings"); app.press("Remove this device’s vault"); app.click("Remove local vault")
        assertTrue(app.shows("Local vault removed."))
        assertFalse(File(app.activity.filesDir, "vault/vault.kdbx").exists())
        app.icon("Back")
        assertTrue(app.shows("Create vault"))
        app.scenario.close(); app.launch()
        assertTrue(app.shows("Create vault") && !app.model.state.exists)
    }

    @Test fun fixtureOpensTheSeededSampleVault() {
        val model = AuthModel(ApplicationProvider.getApplicationContext<Application>(), true)
        repeat(1000) { if (!model.state.unlocked) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertTrue(model.state.unlocked && model.profileValid)
        assertEquals(listOf("Home cloud", "Aurora", "Work"), model.rows.map { it.token.title })
        // RFC 6238's SHA1 secret at T = 59 s gives 94287082, of which six digits are shown.
        assertEquals("287082", model.rows[0].token.code(59))
        model.rows.forEach { assertTrue(it.token.code(System.currentTimeMillis() / 1000).matches(Regex("\\d{6}"))) }
    }

    @Test fun refusesADuplicateSecretAndAVaultThatIsNotAnAuthenticatorVault() {
        app.launch(); app.createVault(); app.addAccount("Example", account)
        // The same secret, spaced and in lower case, is still the same account.
        app.addAccount("Other", "bob@example.org", "jbsw y3dp ehpk 3pxp")
        assertTrue(app.shows("This authenticator secret is already added. Edit its existing account instead."))
        assertEquals(1, app.model.rows.size)
        // A KDBX vault that opens but lacks the Authenticator manifest: refused, locked, its file kept.
        val other = File(app.activity.cacheDir, "other")
        val foreign = VaultEngine(other.toPath()).run {
            execute(Request("create", password = "other vault", password2 = "other vault")); close()
            File(other, "vault.kdbx").readBytes()
        }
        app.model.resetLocal(); app.settle()
        app.model.restore(foreign, "other vault"); app.settle()
        assertTrue(app.shows("This is not a supported Authenticator vault"))
        assertTrue(app.model.state.exists && !app.model.state.unlocked && app.model.rows.isEmpty())
        assertTrue(File(app.activity.filesDir, "vault/vault.kdbx").exists())
    }
}

private fun AppDriver.shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()



/** Answers the document picker MainActivity started with [action] by [file]. */
private fun AppDriver.answer(action: String, file: File) {
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(action, started.intent.action)
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Settings → "Export encrypted backup" into a new file, once MainActivity has written it. */
private fun AppDriver.export(): File {
    val file = File.createTempFile("backup", ".kdbx", activity.cacheDir).apply { delete() }
    icon("Settings"); press("Export encrypted backup")
    answer(Intent.ACTION_CREATE_DOCUMENT, file)
    val size = File(activity.filesDir, "vault/vault.kdbx").length()
    compose.waitUntil(10_000) { file.length() == size }
    return file
}

/** "Restore encrypted backup" → the chosen [file] → "Backup vault passphrase" → "Restore". */
private fun AppDriver.restore(file: File, passphrase: String) {
    press("Restore encrypted backup")
    answer(Intent.ACTION_OPEN_DOCUMENT, file)
    compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shows("Backup vault passphrase") }
    type("Backup vault passphrase", passphrase); click("Restore")
}
