/*
 * Fixed colours for a dark and a light palette, which AuroraTheme maps onto Material 3 schemes.
 * Each palette has background, surface, elevated, accent, text, secondary text and border tones.
 */
package io.github.quatetix.authenticator.ui

import androidx.compose.ui.graphics.Color

/**
 * Aurora colour tokens (light/dark).
 */
object AuroraTokens {
    // Dark.
    val darkBackground = Color(0xFF0B1424)
    val darkSurface = Color(0xFF111E32)
    val darkElevated = Color(0xFF18263B)
    val darkAccent = Color(0xFF3488F6)
    val darkText = Color(0xFFF2F6FC)
    val darkSecondary = Color(0xFF9CAEC5)
    val darkBorder = Color(0xFF30435E)
    /**
     * Text on the accent reuses the background colour instead of a separate value.
     */
    val darkOnAccent = darkBackground

    // Light.
    val lightBackground = Color(0xFFF2F6FC)
    val lightSurface = Color(0xFFFFFFFF)
    val lightElevated = Color(0xFFE5ECF6)
    val lightAccent = Color(0xFF155CB3)
    val lightText = Color(0xFF152238)
    val lightSecondary = Color(0xFF495D77)
    val lightBorder = Color(0xFFBDCADD)
    val lightOnAccent = lightSurface
}
