/*
 * Launches a fresh install, prints every text of the unmerged semantics tree and saves a PNG of
 * the window, then checks the create screen. It then creates a vault, closes the activity and
 * relaunches it, expecting Unlock with no passphrase confirmation.
 */
package io.github.quatetix.authenticator

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity's first screen, written to target/start.png, its texts printed. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)

    @Test fun newInstallOffersCreateAndAnExistingVaultOffersUnlock() {
        app.launch()
        // Depth-first: a node's own texts come before its children's.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println("Start screen texts: " + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()))
        app.scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Drawing the view into a bitmap relies on the class's native graphics mode; the path
            // is relative to the working directory.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onNodeWithText("Confirm passphrase").assertIsDisplayed()
        compose.onNodeWithText("Create vault").assertIsDisplayed()

        app.createVault()
        assertEquals(true, app.model.state.unlocked)
        // Closing and launching again shows the start screen for an existing vault.
        app.scenario.close()

        app.launch()
        compose.onNodeWithText("Unlock").assertIsDisplayed()
        assertEquals(0, compose.onAllNodesWithTextCount("Confirm passphrase"))
    }

    /**
     * Zero, not an error, when no node matches.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
