package io.github.quatetix.authenticator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Restore-dialog slots. The RowScope entries fill button content; the unscoped one fills the
 * title.
 */
object `ComposableSingletons$MainActivityKt` {
    internal val `lambda$-2055996751`: @Composable RowScope.() -> Unit =
        { Text(text = "Restore") }

    internal val `lambda$-2073284301`: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val `lambda$1266468344`: @Composable () -> Unit =
        { Text(text = "Restore encrypted backup") }
}
