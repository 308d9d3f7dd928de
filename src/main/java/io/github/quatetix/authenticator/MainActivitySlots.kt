/*
 * Supplies the restore dialog's two button labels and its title as shared composable lambdas; the
 * RowScope ones fit button content, and the title fits a dialog's title slot.
 */
package io.github.quatetix.authenticator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object MainActivitySlots {
    internal val restoreButton: @Composable RowScope.() -> Unit =
        { Text(text = "Restore") }

    internal val cancelButton: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val restoreTitle: @Composable () -> Unit =
        { Text(text = "Restore encrypted backup") }
}
