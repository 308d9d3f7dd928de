package io.github.quatetix.authenticator

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, stateless content slots for the authenticator screens. Each val is created once with the
 * object and captures no state, so the same lambda can be passed on every recomposition.
 */
object `ComposableSingletons$AuthUiKt` {
    /**
     * The RowScope receiver limits this to Row-scoped slots such as button content. The plain ()
     * -> Unit entries fit unscoped slots like titles, labels and icons.
     */
    internal val `lambda$828213674`: @Composable RowScope.() -> Unit =
        { Text(text = "Scan again") }

    internal val `lambda$-1095036756`: @Composable RowScope.() -> Unit =
        { Text(text = "Close") }

    internal val `lambda$1339559601`: @Composable () -> Unit =
        { Text(text = "QR could not be imported") }

    /**
     * The several "Cancel", "Open from WebDAV" and "Restore encrypted backup" entries are separate
     * vals. Editing one leaves the others unchanged.
     */
    internal val `lambda$-1344084971`: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    /**
     * The colour is read from MaterialTheme when this composes, so it follows the active theme
     * instead of the slot's default content colour.
     */
    internal val `lambda$-1846622805`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Scan",
                color = MaterialTheme.colorScheme.onSurface,
            )
        }

    /**
     * This is an icon-only control, so contentDescription is the only text accessibility services
     * get. Keep it non-null and specific.
     */
    internal val `lambda$1511388684`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = "Lock vault",
            )
        }

    internal val `lambda$804239427`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Sync",
            )
        }

    internal val `lambda$-1021548295`: @Composable () -> Unit =
        { Text(text = "Search accounts") }

    internal val `lambda$1011278871`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Reorder",
                color = MaterialTheme.colorScheme.onSurface,
            )
        }

    internal val `lambda$171045440`: @Composable RowScope.() -> Unit =
        { Text(text = "Add manually") }

    internal val `lambda$1691869947`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = "Account options",
            )
        }

    internal val `lambda$383571575`: @Composable () -> Unit =
        { Text(text = "Copy to computer") }

    internal val `lambda$-1535976800`: @Composable () -> Unit =
        { Text(text = "Edit account") }

    internal val `lambda$842135771`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Done",
                color = MaterialTheme.colorScheme.onSurface,
            )
        }

    internal val `lambda$2041305058`: @Composable () -> Unit =
        { Text(text = "Reorder accounts") }

    internal val `lambda$-1120334260`: @Composable RowScope.() -> Unit =
        { Text(text = "Choose computer") }

    internal val `lambda$-113264502`: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val `lambda$1500317093`: @Composable () -> Unit =
        { Text(text = "Copy code to computer?") }

    internal val `lambda$-143631676`: @Composable () -> Unit =
        { Text(text = "Choose your paired computer in KDE Connect, then paste there. Only the current code is shared. It may appear in desktop notifications and clipboard history; Aurora cannot clear those. KDE Connect must be installed on both devices.") }

    internal val `lambda$-886114022`: @Composable RowScope.() -> Unit =
        { Text(text = "Remove") }

    internal val `lambda$-1830108840`: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val `lambda$-287949422`: @Composable () -> Unit =
        { Text(text = "It moves to Recently removed and the removal will sync. Keep your service’s recovery codes before removing an authenticator.") }

    internal val `lambda$-1333780550`: @Composable RowScope.() -> Unit =
        { Text(text = "Remove local vault") }

    internal val `lambda$959075004`: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val `lambda$-134611263`: @Composable () -> Unit =
        { Text(text = "Remove this device’s vault?") }

    internal val `lambda$-1135667134`: @Composable () -> Unit =
        { Text(text = "This deletes local codes, encrypted backups and the local sync link. Export a backup first. The server’s vault is not deleted; unsynced local changes cannot be recovered.") }

    internal val `lambda$785270425`: @Composable RowScope.() -> Unit =
        { Text(text = "Keep both") }

    internal val `lambda$-1216841317`: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel and lock") }

    internal val `lambda$1984439712`: @Composable () -> Unit =
        { Text(text = "Review sync alternatives") }

    internal val `lambda$-380707393`: @Composable RowScope.() -> Unit =
        { Text(text = "Unlock with biometrics") }

    internal val `lambda$1601654211`: @Composable RowScope.() -> Unit =
        { Text(text = "Open from WebDAV") }

    internal val `lambda$-2076030450`: @Composable RowScope.() -> Unit =
        { Text(text = "Restore encrypted backup") }

    internal val `lambda$665947360`: @Composable () -> Unit =
        { Text(text = "Issuer / service") }

    internal val `lambda$641568919`: @Composable () -> Unit =
        { Text(text = "Account") }

    /**
     * The 15–120 range is display text only; nothing in this object checks the entered value.
     */
    internal val `lambda$-1729687927`: @Composable () -> Unit =
        { Text(text = "Period in seconds (15–120)") }

    internal val `lambda$-983308650`: @Composable RowScope.() -> Unit =
        { Text(text = "Save account") }

    internal val `lambda$-242584779`: @Composable () -> Unit =
        { Text(text = "HTTPS vault-file URL") }

    internal val `lambda$213629086`: @Composable () -> Unit =
        { Text(text = "Username (email not required)") }

    internal val `lambda$-2130253939`: @Composable RowScope.() -> Unit =
        { Text(text = "Open from WebDAV") }

    internal val `lambda$-895254940`: @Composable RowScope.() -> Unit =
        { Text(text = "Sync now") }

    internal val `lambda$1818670114`: @Composable RowScope.() -> Unit =
        { Text(text = "Create remote vault") }

    internal val `lambda$1450827506`: @Composable RowScope.() -> Unit =
        { Text(text = "Forget saved WebDAV password") }

    internal val `lambda$549567062`: @Composable RowScope.() -> Unit =
        { Text(text = "Export encrypted backup") }

    internal val `lambda$-2083067495`: @Composable RowScope.() -> Unit =
        { Text(text = "Restore encrypted backup") }

    internal val `lambda$-1199411991`: @Composable RowScope.() -> Unit =
        { Text(text = "Remove this device’s vault") }

    internal val `lambda$931557395`: @Composable RowScope.() -> Unit =
        { Text(text = "Enable biometric unlock") }

    /**
     * The 2-minute and 30-second figures are literals, not read from any value, so they will not
     * follow a change in the actual timings. The ColumnScope receiver ties this to a Column slot.
     */
    internal val `lambda$-2014864952`: @Composable ColumnScope.() -> Unit =
        { Text(text = "Locks when you leave the app or after 2 idle minutes. No screenshots, OS backups, telemetry or Google Play Services. Codes use the phone’s clock; enable automatic date and time. Clipboard clearing is best effort after 30 seconds.") }

    /**
     * The version shown is a fixed string and does not follow the build's version.
     */
    internal val `lambda$456915081`: @Composable ColumnScope.() -> Unit =
        { Text(text = "Aurora Authenticator 0.1.11 · Development preview") }
}
