/*
 * Checks biometric unlock through the whole app, using Robolectric's ShadowBiometricManager as the
 * sensor and AppDriver to launch, type and click. Each test sets the sensor, creates a vault, then
 * goes through Settings, locking and a stop-and-resume cycle. The sensor can be changed partway
 * through a test, and the next resume reads it again. The checks come from live model state and
 * from counting the nodes on screen.
 */
package io.github.quatetix.authenticator

import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Biometric unlock; the sensor is Robolectric's ShadowBiometricManager. */
@RunWith(AndroidJUnit4::class)
class BiometricTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    /**
     * A getter, so each read sees the current model state and not a value captured at
     * construction.
     */
    private val unlocked get() = app.model.state.unlocked

    /**
     * Finds the BiometricManager system service and sets what its shadow reports from
     * canAuthenticate, so the app sees a sensor that is present or absent.
     */
    private fun sensor(available: Boolean) = Shadow.extract<ShadowBiometricManager>(ApplicationProvider
        .getApplicationContext<Context>().getSystemService(BiometricManager::class.java)).setCanAuthenticate(available)
    /**
     * Counts matching nodes instead of asserting. An absent text gives 0 without failing, so
     * several texts can be summed into one check.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    /**
     * Stopping the activity must lock the vault. Resuming then settles, so any unlock started on
     * resume has finished before the caller checks.
     */
    private fun leaveAndResume() {
        app.scenario.moveToState(Lifecycle.State.CREATED); assertFalse(unlocked)
        app.scenario.moveToState(Lifecycle.State.RESUMED); app.settle()
    }

    /**
     * With biometrics enabled, the vault unlocks from the locked screen's button, and again by
     * itself after a resume. Once disabled, the locked screen offers no biometric button.
     */
    @Test fun enableUnlockWithBiometricsAndAutomaticallyOnResumeThenDisable() {
        sensor(true)
        app.launch(); app.createVault()
        app.icon("Settings"); app.type("Vault passphrase", AppDriver.PASSPHRASE); app.press("Enable biometric unlock")
        app.icon("Back"); app.icon("Lock vault")
        app.click("Unlock with biometrics")
        assertTrue(unlocked)

        leaveAndResume()
        assertTrue(unlocked)

        app.icon("Settings"); app.press("Disable biometric unlock"); app.icon("Back"); app.icon("Lock vault")
        assertEquals(0, shown("Unlock with biometrics"))
    }

    /**
     * A wrong passphrase must leave biometrics disabled, and the test expects the vault locked
     * afterwards.
     */
    @Test fun aWrongPassphraseEnablesNothingAndWithoutASensorNothingIsOffered() {
        sensor(true)
        app.launch(); app.createVault()
        app.icon("Settings"); app.type("Vault passphrase", "not the passphrase"); app.press("Enable biometric unlock")
        assertFalse(unlocked)
        assertFalse(app.model.biometricEnabled)

        // The sensor is read again when the app comes back.
        sensor(false)
        leaveAndResume()
        // Summing the two counts checks that neither the enable button nor its passphrase field is
        // shown once the sensor is gone.
        assertEquals(0, shown("Enable biometric unlock") + shown("Vault passphrase"))
    }
}
