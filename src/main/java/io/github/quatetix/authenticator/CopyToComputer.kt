package io.github.quatetix.authenticator

import android.content.ActivityNotFoundException
import android.content.Intent

/** Builds a plain-text share of a 6- or 8-digit code addressed to KDE Connect. */
fun computerCodeIntent(code: String): Intent {
    // Anything other than exactly 6 or 8 digits throws IllegalArgumentException. sendComputerCode
    // turns that into the "unavailable" message.
    require(Regex("(?:[0-9]{6}|[0-9]{8})").matches(code))
    return Intent(Intent.ACTION_SEND).apply {
        // The package pins the share to KDE Connect, so no chooser offers other apps.
        type = "text/plain"; setPackage("org.kde.kdeconnect_tp"); putExtra(Intent.EXTRA_TEXT, code)
    }
}

/** Returns null once the code was handed over, otherwise a message for the user. */
fun sendComputerCode(code: String, launch: (Intent) -> Unit): String? = try {
    launch(computerCodeIntent(code)); null
} catch (e: ActivityNotFoundException) {
    "Install KDE Connect on this phone, pair your Fedora computer and enable sharing. Then try Copy to computer again."
} catch (e: SecurityException) {
    "KDE Connect could not accept this code. Check its permissions or update KDE Connect, then try again."
} catch (e: IllegalArgumentException) {
    "This code is unavailable. Wait for a valid code and try again."
}
