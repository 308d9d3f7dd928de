/*
 * Drives the authenticator's main list through AppDriver on a phone-sized Robolectric screen and
 * reads results back from Compose semantics, the clipboard, started intents and the model's rows.
 * Each screen test builds its own vault with vault(), which launches the app, creates a vault and
 * adds accounts under the account name "me". Time-sensitive checks accept OtpToken.code for every
 * second a step may have spanned, and timers are run by idling the main looper. The last three
 * tests call OtpToken, the computer-share functions and AccountOrder directly, without the screen.
 */
package io.github.quatetix.authenticator

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.quatetix.passwords.Login
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main list: live codes, search, copy, editor, reorder and copy to computer. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's height: the editor's "Save account" is below Robolectric's default 470dp
class ScreenTest {
    /**
     * An empty rule, as AppDriver starts the activity rather than the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    /**
     * Same issuer, account and secret as the first account vault() adds, so its code() gives what
     * the screen should show.
     */
    private val token = OtpToken("Example", "me", AppDriver.SECRET)
    /**
     * A second secret, distinct from AppDriver.SECRET, so the second account is not refused as a
     * duplicate.
     */
    private val other = "GEZDGNBVGY3TQOJQ".repeat(2)

    private fun now() = System.currentTimeMillis() / 1000
    /**
     * Moves the main looper's clock forward so delayed tasks such as the clipboard timers run,
     * then lets Compose settle.
     */
    private fun idle(seconds: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); app.settle() }
    /**
     * Joins the tagged node's Text semantics; fails unless exactly one node has the tag.
     */
    private fun shown(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
    private fun cards() = compose.onAllNodesWithTag("token-card").fetchSemanticsNodes().size
    /**
     * Top edge in root coordinates: a smaller value is higher on the list.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun options(item: String) { app.icon("Account options"); app.click(item) }
    private fun vault(vararg accounts: Pair<String, String>) {
        app.launch(); app.createVault(); accounts.forEach { (issuer, secret) -> app.addAccount(issuer, "me", secret) }
    }

    @Test fun liveCodeSecondsLeftAndSearch() {
        vault("Example" to AppDriver.SECRET)
        var start: Long; var code: String; var left: String
        // The ticker's delay runs on the test clock: one second of it lets the screen catch up with
        // the wall clock. Read again if a period boundary fell in between.
        do { start = now(); compose.mainClock.advanceTimeBy(1000); code = shown("token-code"); left = shown("token-seconds") } while (now() / 30 != start / 30)
        assertEquals(token.code(start), code)
        // Each second the read may have spanned gives a countdown, e.g. t = 61 gives 61 % 30 = 1
        // and "29s".
        assertTrue(left, left in (start..now()).map { "${30 - it % 30}s" })

        app.addAccount("Other", "you", other)
        app.type("Search accounts", "OTH")
        assertEquals(1, cards()); compose.onNodeWithText("Other").assertIsDisplayed()
        // Example's account is "me" and Other's is "you", so the search also matches accounts.
        app.type("Search accounts", "me")
        assertEquals(1, cards()); compose.onNodeWithText("Example").assertIsDisplayed()
    }

    @Test fun copyIsClearedAfter30SecondsButNotByAnOlderCopysTimer() {
        vault("Example" to AppDriver.SECRET)
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)
        val code = shown("token-code")
        compose.onNodeWithTag("token-code").performClick(); app.settle()
        // The code may have turned over between reading it and the tap.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text in setOf(code, shown("token-code")))
        compose.onNodeWithText("Code copied · clears in 30 seconds").assertIsDisplayed()
        idle(30)
        assertNull(clipboard.primaryClip)

        // Copies at 0 s and 10 s: at 30 s the older timer fires but must leave the newer copy,
        // which clears only at 40 s.
        compose.onNodeWithTag("token-code").performClick(); idle(10)
        compose.onNodeWithTag("token-code").performClick(); idle(20)
        assertNotNull(clipboard.primaryClip)
        idle(10)
        assertNull(clipboard.primaryClip)
    }

    @Test fun invalidSecretSavesNothingValidSavesAndEditKeepsTheAccount() {
        vault()
        app.addAccount("Example", "me", "abc!")
        // The expected error comes from OtpToken.validate itself, so the test follows its wording.
        compose.onNodeWithText(runCatching { OtpToken("Example", "me", "abc!").validate() }.exceptionOrNull()!!.message!!).assertIsDisplayed()
        assertEquals(0, app.model.rows.size)
        // The editor keeps its fields after the refusal, so only the secret is retyped.
        app.type("Secret key", AppDriver.SECRET); app.click("Save account")
        compose.onNodeWithText("Example").assertIsDisplayed()

        options("Edit account")
        compose.onNode(hasSetTextAction() and hasText("Example")).assertIsDisplayed()
        app.type("Issuer / service", "Changed"); app.click("Save account")
        compose.onNodeWithText("Changed").assertIsDisplayed()
        // The edit replaced the one account instead of adding a second.
        assertEquals(1, cards())
    }

    @Test fun reorderedAccountsStayInOrderAfterLockAndUnlock() {
        vault("Alpha" to AppDriver.SECRET, "Beta" to other)
        assertTrue(top("Alpha") < top("Beta"))
        app.click("Reorder")
        compose.onNodeWithText("Reorder accounts").assertIsDisplayed()
        app.icon("Move Alpha down")
        app.click("Done")
        app.icon("Lock vault")
        app.unlock()
        assertTrue(top("Beta") < top("Alpha"))
    }

    @Test fun copyToComputerSharesTheCodeWithKdeConnectOrAsksToInstallIt() {
        vault("Example" to AppDriver.SECRET)
        options("Copy to computer")
        compose.onNodeWithText("Copy code to computer?").assertIsDisplayed()
        // start is read before the tap, so every second up to the check is accepted.
        val start = now(); app.click("Choose computer")
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("org.kde.kdeconnect_tp", intent.`package`)
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT) in (start..now()).map(token::code))

        // From here Robolectric refuses to start an activity no installed app resolves, so the
        // same tap meets a missing KDE Connect.
        shadowOf(app.activity.application).checkActivities(true)
        options("Copy to computer"); app.click("Choose computer")
        compose.onNodeWithText("Install KDE Connect on this phone", substring = true).assertIsDisplayed()
    }

    @Test fun codesFollowRfc6238ForEachAlgorithmLengthAndPeriod() {
        val seed = "GEZDGNBVGY3TQOJQ"
        val keys = mapOf("SHA1" to seed.repeat(2), "SHA256" to seed.repeat(3) + "GEZA====", "SHA512" to seed.repeat(6) + "GEZDGNA=")
        // For each time, the eight-digit codes in SHA1, SHA256, SHA512 order, the order keys.map
        // yields from the insertion-ordered map.
        mapOf(59L to "94287082 46119246 90693936", 1111111109L to "07081804 68084774 25091201", 20000000000L to "65353130 77737706 47863826")
            .forEach { (time, codes) -> assertEquals(codes, keys.map { (algorithm, key) -> OtpToken("", "me", key, algorithm, 8).code(time) }.joinToString(" ")) }
        // Six digits by default: the last six of the SHA1 code 94287082.
        assertEquals("287082", OtpToken("", "me", keys["SHA1"]!!).code(59))
        // A 60-second period at t = 59 is step 0, the same step a 30-second period gives at t =
        // 29.
        assertEquals(OtpToken("", "me", keys["SHA1"]!!).code(29), OtpToken("", "me", keys["SHA1"]!!, period = 60).code(59))
    }

    @Test fun editorRefusesTheSameSecretWrittenDifferentlyAndAnOutOfRangePeriod() {
        vault("Example" to AppDriver.SECRET)
        // Written with spaces, a hyphen and lower case, it is still refused as already added.
        app.addAccount("Again", "me", "jbsw y3dp-ehpk 3pxp")
        compose.onNodeWithText("This authenticator secret is already added", substring = true).assertIsDisplayed()
        app.type("Secret key", other); app.type("Period in seconds (15–120)", "10"); app.click("Save account")
        compose.onNodeWithText("period from 15 to 120 seconds", substring = true).assertIsDisplayed()
        assertEquals(1, app.model.rows.size)
    }

    @Test fun computerShareRefusesAMissingCodeAndReportsAKdeConnectRefusal() {
        assertEquals("12345678", computerCodeIntent("12345678").getStringExtra(Intent.EXTRA_TEXT))
        var sent = false
        // An empty code returns a message without calling the sender.
        assertTrue(sendComputerCode("") { sent = true }!!.startsWith("This code is unavailable"))
        assertFalse(sent)
        assertTrue(sendComputerCode("123456") { throw SecurityException() }!!.startsWith("KDE Connect could not accept"))
    }

    @Test fun accountOrderIgnoresMovesOffTheListKeepsHiddenIdsAndPutsNewOnesLast() {
        val order = AccountOrder(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("order", 0))
        val (a, b, c) = listOf("a", "b", "c").map { TokenRow(Login(it), token) }
        val d = TokenRow(Login("d"), token)
        // Moving the last row down would leave the list, so nothing changes.
        assertEquals(listOf(a, b), order.move(listOf(a, b), "b", 1))
        assertEquals(listOf(a, b), order.move(listOf(a, b), "x", -1))
        assertEquals(listOf(a, c, b), order.move(listOf(a, b, c), "c", -1))
        // a, out of the list (removed) while b moves, keeps its place after them.
        assertEquals(listOf(b, c), order.move(listOf(c, b), "b", -1))
        // The stored order b, c, a ranks the known ids; d, never stored, goes last.
        assertEquals(listOf(b, c, a, d), order.sorted(listOf(d, a, b, c)))
    }
}
