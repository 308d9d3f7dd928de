/*
 * Holds the camera screen's import button label as a RowScope composable slot for button content.
 */
package io.github.quatetix.authenticator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object QrCameraSlots {
    internal val importImagesButton: @Composable RowScope.() -> Unit =
        { Text(text = "Import QR images") }
}
