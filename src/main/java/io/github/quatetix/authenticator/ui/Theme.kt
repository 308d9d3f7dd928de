/*
 * Wraps content in MaterialTheme with a colour scheme built from AuroraTokens, using the dark or
 * light palette to match the system setting. Both branches fill the same scheme slots in the same
 * pattern, so a new slot or token use must be added to both. Slots left unset keep the Material 3
 * defaults.
 */
package io.github.quatetix.authenticator.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Aurora theme: maps the tokens onto the Material 3 colour scheme. */
@Composable
fun AuroraTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a system theme switch recomposes with the
    // other scheme.
    val scheme = if (isSystemInDarkTheme()) {
        // Secondary shares the accent colour. The elevated tone fills surfaceVariant,
        // secondaryContainer and the higher containers, and the background fills the dim and
        // lowest levels. The error colour is a literal, not a token.
        darkColorScheme(
            primary = AuroraTokens.darkAccent,
            onPrimary = AuroraTokens.darkOnAccent,
            secondary = AuroraTokens.darkAccent,
            onSecondary = AuroraTokens.darkOnAccent,
            secondaryContainer = AuroraTokens.darkElevated,
            onSecondaryContainer = AuroraTokens.darkText,
            background = AuroraTokens.darkBackground,
            onBackground = AuroraTokens.darkText,
            surface = AuroraTokens.darkSurface,
            onSurface = AuroraTokens.darkText,
            surfaceVariant = AuroraTokens.darkElevated,
            onSurfaceVariant = AuroraTokens.darkSecondary,
            error = Color(0xFFF07178),
            outline = AuroraTokens.darkBorder,
            surfaceBright = AuroraTokens.darkElevated,
            surfaceDim = AuroraTokens.darkBackground,
            surfaceContainer = AuroraTokens.darkSurface,
            surfaceContainerHigh = AuroraTokens.darkElevated,
            surfaceContainerHighest = AuroraTokens.darkElevated,
            surfaceContainerLow = AuroraTokens.darkSurface,
            surfaceContainerLowest = AuroraTokens.darkBackground,
        )
    } else {
        // Mirrors the dark mapping, except that surfaceBright takes the surface token rather than
        // the elevated one.
        lightColorScheme(
            primary = AuroraTokens.lightAccent,
            onPrimary = AuroraTokens.lightOnAccent,
            secondary = AuroraTokens.lightAccent,
            onSecondary = AuroraTokens.lightOnAccent,
            secondaryContainer = AuroraTokens.lightElevated,
            onSecondaryContainer = AuroraTokens.lightText,
            background = AuroraTokens.lightBackground,
            onBackground = AuroraTokens.lightText,
            surface = AuroraTokens.lightSurface,
            onSurface = AuroraTokens.lightText,
            surfaceVariant = AuroraTokens.lightElevated,
            onSurfaceVariant = AuroraTokens.lightSecondary,
            error = Color(0xFFB13242),
            outline = AuroraTokens.lightBorder,
            surfaceBright = AuroraTokens.lightSurface,
            surfaceDim = AuroraTokens.lightBackground,
            surfaceContainer = AuroraTokens.lightSurface,
            surfaceContainerHigh = AuroraTokens.lightElevated,
            surfaceContainerHighest = AuroraTokens.lightElevated,
            surfaceContainerLow = AuroraTokens.lightSurface,
            surfaceContainerLowest = AuroraTokens.lightBackground,
        )
    }

    // Only colours are overridden; typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(colorScheme = scheme, content = content)
}
