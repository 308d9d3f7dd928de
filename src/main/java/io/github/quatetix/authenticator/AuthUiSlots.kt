/*
 * Holds the fixed English labels, titles, body texts and icons for the authenticator's screens as
 * composable lambdas, so callers pass a slot instead of building the Text or Icon inline. Each
 * value is an object-level val, created once when AuthUiSlots is first accessed and then shared by
 * every call site. The receiver type decides where a slot fits: RowScope ones match the content
 * parameter of Material 3 buttons, plain ones match title, text, label or icon parameters, and the
 * two ColumnScope ones only run inside column content. No slot holds state, so call order does not
 * matter.
 */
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

object AuthUiSlots {
    /**
     * The RowScope receiver lets this be passed straight as a Material 3 button's content; calling
     * it anywhere else needs a RowScope in hand.
     */
    internal val scanAgainButton: @Composable RowScope.() -> Unit =
        { Text(text = "Scan again") }

    internal val importFailedCloseButton: @Composable RowScope.() -> Unit =
        { Text(text = "Close") }

    /**
     * Takes no receiver, which matches the title and text slots of a Material 3 AlertDialog.
     */
    internal val importFailedTitle: @Composable () -> Unit =
        { Text(text = "QR could not be imported") }

    /**
     * cancelButton, copyToComputerCancelButton, removeAccountCancelButton and
     * removeLocalVaultCancelButton render the same text but are separate values, so rewording one
     * dialog's button leaves the others unchanged.
     */
    internal val cancelButton: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    /**
     * The colour is read from MaterialTheme when the lambda runs, not when the val is created, so
     * it follows whatever theme wraps the call site; scanButton, reorderButton and doneButton set
     * onSurface, while the other button slots keep the colour the button supplies.
     */
    internal val scanButton: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Scan",
                color = MaterialTheme.colorScheme.onSurface,
            )
        }

    /**
     * contentDescription is the label accessibility services announce for this icon; with null the
     * icon would have no spoken name.
     */
    internal val lockIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = "Lock vault",
            )
        }

    internal val syncIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Sync",
            )
        }

    internal val searchLabel: @Composable () -> Unit =
        { Text(text = "Search accounts") }

    internal val reorderButton: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Reorder",
                color = MaterialTheme.colorScheme.onSurface,
            )
        }

    internal val addManuallyButton: @Composable RowScope.() -> Unit =
        { Text(text = "Add manually") }

    internal val accountOptionsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = "Account options",
            )
        }

    internal val copyToComputerItem: @Composable () -> Unit =
        { Text(text = "Copy to computer") }

    internal val editAccountText: @Composable () -> Unit =
        { Text(text = "Edit account") }

    internal val doneButton: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Done",
                color = MaterialTheme.colorScheme.onSurface,
            )
        }

    internal val reorderTitle: @Composable () -> Unit =
        { Text(text = "Reorder accounts") }

    internal val chooseComputerButton: @Composable RowScope.() -> Unit =
        { Text(text = "Choose computer") }

    internal val copyToComputerCancelButton: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val copyToComputerTitle: @Composable () -> Unit =
        { Text(text = "Copy code to computer?") }

    /**
     * The body is one literal; the warnings in it are shown to the user and are not checks this
     * object performs.
     */
    internal val copyToComputerText: @Composable () -> Unit =
        { Text(text = "Choose your paired computer in KDE Connect, then paste there. Only the current code is shared. It may appear in desktop notifications and clipboard history; Aurora cannot clear those. KDE Connect must be installed on both devices.") }

    internal val removeAccountButton: @Composable RowScope.() -> Unit =
        { Text(text = "Remove") }

    internal val removeAccountCancelButton: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val removeAccountText: @Composable () -> Unit =
        { Text(text = "It moves to Recently removed and the removal will sync. Keep your service’s recovery codes before removing an authenticator.") }

    internal val removeLocalVaultButton: @Composable RowScope.() -> Unit =
        { Text(text = "Remove local vault") }

    internal val removeLocalVaultCancelButton: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val removeLocalVaultTitle: @Composable () -> Unit =
        { Text(text = "Remove this device’s vault?") }

    internal val removeLocalVaultText: @Composable () -> Unit =
        { Text(text = "This deletes local codes, encrypted backups and the local sync link. Export a backup first. The server’s vault is not deleted; unsynced local changes cannot be recovered.") }

    internal val keepBothButton: @Composable RowScope.() -> Unit =
        { Text(text = "Keep both") }

    internal val cancelAndLockButton: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel and lock") }

    internal val syncConflictTitle: @Composable () -> Unit =
        { Text(text = "Review sync alternatives") }

    internal val unlockBiometricButton: @Composable RowScope.() -> Unit =
        { Text(text = "Unlock with biometrics") }

    /**
     * The same wording also exists as settingsOpenFromWebDavButton, and lockedRestoreBackupButton
     * matches settingsRestoreBackupButton; the locked and settings variants are separate values,
     * so one can be reworded without touching the other.
     */
    internal val lockedOpenFromWebDavButton: @Composable RowScope.() -> Unit =
        { Text(text = "Open from WebDAV") }

    internal val lockedRestoreBackupButton: @Composable RowScope.() -> Unit =
        { Text(text = "Restore encrypted backup") }

    internal val issuerLabel: @Composable () -> Unit =
        { Text(text = "Issuer / service") }

    internal val accountLabel: @Composable () -> Unit =
        { Text(text = "Account") }

    /**
     * The 15–120 range exists only in this label text; nothing here validates the entered period.
     */
    internal val periodLabel: @Composable () -> Unit =
        { Text(text = "Period in seconds (15–120)") }

    internal val saveAccountButton: @Composable RowScope.() -> Unit =
        { Text(text = "Save account") }

    internal val urlLabel: @Composable () -> Unit =
        { Text(text = "HTTPS vault-file URL") }

    internal val usernameLabel: @Composable () -> Unit =
        { Text(text = "Username (email not required)") }

    internal val settingsOpenFromWebDavButton: @Composable RowScope.() -> Unit =
        { Text(text = "Open from WebDAV") }

    internal val syncNowButton: @Composable RowScope.() -> Unit =
        { Text(text = "Sync now") }

    internal val createRemoteVaultButton: @Composable RowScope.() -> Unit =
        { Text(text = "Create remote vault") }

    internal val forgetPasswordButton: @Composable RowScope.() -> Unit =
        { Text(text = "Forget saved WebDAV password") }

    internal val exportBackupButton: @Composable RowScope.() -> Unit =
        { Text(text = "Export encrypted backup") }

    internal val settingsRestoreBackupButton: @Composable RowScope.() -> Unit =
        { Text(text = "Restore encrypted backup") }

    internal val removeDeviceVaultButton: @Composable RowScope.() -> Unit =
        { Text(text = "Remove this device’s vault") }

    internal val enableBiometricButton: @Composable RowScope.() -> Unit =
        { Text(text = "Enable biometric unlock") }

    /**
     * The ColumnScope receiver ties this slot to column content. The 2-minute and 30-second
     * figures are fixed in the text and are not read from any setting.
     */
    internal val securityNote: @Composable ColumnScope.() -> Unit =
        { Text(text = "Locks when you leave the app or after 2 idle minutes. No screenshots, OS backups, telemetry or Google Play Services. Codes use the phone’s clock; enable automatic date and time. Clipboard clearing is best effort after 30 seconds.") }

    /**
     * The app name and version are a literal, so the displayed version changes only when this
     * string is edited.
     */
    internal val versionNote: @Composable ColumnScope.() -> Unit =
        { Text(text = "Aurora Authenticator 0.1.11 · Development preview") }
}
