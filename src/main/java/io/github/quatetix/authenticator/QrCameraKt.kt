package io.github.quatetix.authenticator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row-scoped label, so it fits only a Row slot such as button content.
 */
object `ComposableSingletons$QrCameraKt` {
    internal val `lambda$1201095513`: @Composable RowScope.() -> Unit =
        { Text(text = "Import QR images") }
}
