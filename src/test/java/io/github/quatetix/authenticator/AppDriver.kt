package io.github.quatetix.authenticator

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import io.github.quatetix.shared.security.AndroidKeyStoreProvider
import org.robolectric.Shadows.shadowOf

/**
 * Launches MainActivity under Robolectric, as the app starts, and drives its screen. The
 * AndroidKeyStore stand-in is installed first, as a device has that provider.
 */
class AppDriver(val compose: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity
    val model get() = activity.model

    fun launch() = apply {
        AndroidKeyStoreProvider.install()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        settle()
    }

    /** Waits until the model's worker has answered and the screen has caught up. */
    fun settle() {
        compose.waitForIdle()
        // The worker answers through the main looper, which Robolectric runs only when asked.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !model.busy && !model.biometricBusy }
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    }

    fun click(text: String) { compose.onNodeWithText(text).performClick(); settle() }

    /** Clicks a button of a scrolled column (settings, editor, locked screen), scrolled into view. */
    fun press(text: String) { compose.onNodeWithText(text).performScrollTo().performClick(); settle() }

    fun icon(description: String) { compose.onNodeWithContentDescription(description).performClick(); settle() }

    fun createVault(passphrase: String = PASSPHRASE) {
        type("Passphrase", passphrase); type("Confirm passphrase", passphrase); click("Create vault")
    }

    fun unlock(passphrase: String = PASSPHRASE) { type("Passphrase", passphrase); click("Unlock") }

    fun addAccount(issuer: String, account: String, secret: String = SECRET) {
        click("Add manually")
        type("Issuer / service", issuer); type("Account", account); type("Secret key", secret)
        press("Save account")
    }

    companion object {
        const val PASSPHRASE = "correct horse battery"
        const val SECRET = "JBSWY3DPEHPK3PXP"
    }
}
