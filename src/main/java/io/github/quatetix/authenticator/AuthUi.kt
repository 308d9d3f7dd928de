/*
 * Builds the whole Compose interface of the authenticator. The model's flags pick one screen
 * (locked, settings, scanner, editor, staged import, reorder or code list), which sits below a
 * shared top bar and under a shared set of dialogs. Most state lives in AuthModel and is read or
 * written directly. AuthApp itself owns only a per-second clock and three holders that name which
 * row or action a confirmation dialog is about. Cards and settings set those holders, and
 * AuthDialogs shows and clears them. Actions call model methods or the callback parameters passed
 * into AuthApp.
 */
package io.github.quatetix.authenticator

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// The fixed labels and icons of this file live in AuthUiSlots.

/** Which part of the screen is shown; derived from the model on every composition. */
private enum class AuthScreen { Locked, Settings, Scanner, Editor, Import, Reorder, Codes }

/**
 * The order of the branches sets precedence, and the first match wins. Settings is checked before
 * the lock, so settings are reachable while locked, which is how the locked screen's WebDAV button
 * works. For example, settings=true with the vault locked gives Settings, while adding=true with
 * the vault locked gives Locked.
 */
private fun AuthModel.screen(): AuthScreen = when {
    settings -> AuthScreen.Settings
    !state.unlocked -> AuthScreen.Locked
    scanner -> AuthScreen.Scanner
    // Any one of the three editor flags is enough, so closing the editor has to clear all of them.
    adding || editor != null || scanned != null -> AuthScreen.Editor
    // Staging is shown only once at least one part has been counted. With importCount 0 the list
    // screen appears even if other import fields are set.
    importCount > 0 -> AuthScreen.Import
    reordering -> AuthScreen.Reorder
    else -> AuthScreen.Codes
}

/**
 * Clears every flag that routes to the editor, so screen() falls through to the next matching
 * screen.
 */
private fun AuthModel.closeEditor() {
    adding = false; editor = null; scanned = null
}

/**
 * Clears the flag and then calls refresh(), the reverse of the pairing the top bar uses to enter
 * the recently-removed view.
 */
private fun AuthModel.leaveTrash() {
    trash = false; refresh()
}

/**
 * Walks the ContextWrapper chain until it reaches an Activity. It returns null if the chain ends
 * first. tailrec turns the recursion into a loop. Callers disable the biometric actions when the
 * result is null.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** The code of [row] at [seconds], or null when it cannot be computed. */
private fun codeOrNull(row: TokenRow, seconds: Long): String? =
    runCatching { row.token.code(seconds) }.getOrNull()

/**
 * The root composable. It derives the screen, keeps the clock and the dialog holders, routes Back,
 * and places the chosen screen below an optional message line. AuthDialogs is composed after the
 * Scaffold so its dialogs can appear over any screen.
 */
@Composable
fun AuthApp(
    model: AuthModel,
    onCopy: (String) -> Unit,
    onComputer: (String) -> Unit,
    onScan: () -> Unit,
    onExport: () -> Unit,
    onRestore: () -> Unit,
    onImages: () -> Unit,
) {
    // This may be null when the composition is not hosted by an Activity. Biometric unlock needs a
    // real Activity.
    val activity = LocalContext.current.findActivity()
    val state = model.state
    // Recomputed on every recomposition, so any model flag change that screen() reads switches the
    // screen.
    val screen = model.screen()
    // Dialog targets shared by every card: only one row at a time can be asked about.
    val computerRow = remember { mutableStateOf<TokenRow?>(null) }
    // Non-null only while the remove confirmation is open for that row.
    val removeRow = remember { mutableStateOf<TokenRow?>(null) }
    // SettingsScreen sets this and AuthDialogs shows the reset confirmation while it is true.
    val confirmReset = remember { mutableStateOf(false) }
    // Epoch seconds, updated on each second boundary.
    val seconds = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // The key is the remembered holder object, which never changes. The loop therefore starts once
    // and runs until AuthApp leaves the composition.
    LaunchedEffect(seconds) {
        while (true) {
            // Integer division truncates milliseconds to whole epoch seconds. Every card reads
            // this value.
            seconds.longValue = System.currentTimeMillis() / 1000
            // Sleeps until the next whole second rather than a flat 1000 ms. At 12,345,678 ms the
            // remainder is 678, so it waits 322 ms and wakes at 12,346,000, keeping the countdown
            // aligned with real second edges.
            delay(1000L - System.currentTimeMillis() % 1000L)
        }
    }
    // One automatic biometric prompt per foreground session (the model keeps it one-shot); the
    // other keys retry once the vault status or biometric settings have loaded.
    LaunchedEffect(model.foregroundSession, state.exists, model.biometricEnabled) {
        // Without an Activity no automatic prompt is attempted. The model decides whether one is
        // still due.
        if (activity != null) model.unlockAutomaticallyIfNeeded(activity)
    }
    // Back is intercepted only on these screens and in the recently-removed list. Locked, Import
    // and the normal code list leave Back to the system.
    BackHandler(enabled = screen in setOf(AuthScreen.Settings, AuthScreen.Editor, AuthScreen.Scanner, AuthScreen.Reorder) ||
            (screen == AuthScreen.Codes && model.trash)) {
        when (screen) {
            AuthScreen.Settings -> { model.settings = false }
            AuthScreen.Editor -> { model.closeEditor() }
            AuthScreen.Scanner -> { model.scanner = false }
            AuthScreen.Reorder -> { model.finishReordering() }
            // While busy, Back is still consumed in the recently-removed list but does nothing, so
            // leaving waits for the work to finish.
            AuthScreen.Codes -> { if (!model.busy) model.leaveTrash() }
            else -> {}
        }
    }

    // The top bar gets the same derived screen, so the title and actions always match the body.
    Scaffold(topBar = { AuthTopBar(model, screen) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The import-error dialog shows its own copy of that message.
            if (model.message.isNotBlank() && model.message != model.importError) {
                // A polite live region makes accessibility services announce new messages without
                // interrupting.
                Text(
                    model.message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("auth-message")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Weight 1f gives the screen all the height left below the optional message line.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // The when is exhaustive over AuthScreen, so adding a screen forces a branch here.
                when (screen) {
                    AuthScreen.Locked -> LockedScreen(model, activity, onRestore)
                    AuthScreen.Settings -> SettingsScreen(model, activity, onExport, onRestore, confirmReset)
                    AuthScreen.Scanner -> QrCamera(model, onImages)
                    AuthScreen.Editor -> EditorScreen(model)
                    AuthScreen.Import -> ImportScreen(model, onScan)
                    AuthScreen.Reorder -> ReorderScreen(model)
                    // Only the code list receives the dialog holders and the clock, because its
                    // cards are the ones that open the copy and remove dialogs.
                    AuthScreen.Codes -> CodesScreen(model, onCopy, onScan, computerRow, removeRow, seconds)
                }
            }
        }
    }

    // Composed whatever the screen, so the import-error and conflict dialogs appear wherever their
    // model state becomes set.
    AuthDialogs(model, onComputer, onScan, computerRow, removeRow, confirmReset)
}

/** A masked single-line passphrase field. */
@Composable
fun SecretField(label: String, value: String, onValueChange: (String) -> Unit) {
    // Masks the typed text and asks for a password keyboard. The value is fully controlled by the
    // caller, so clearing the caller's state empties the field.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

/** The inside of one token card: title, account, current code, seconds left and the options menu. */
@Composable
fun AuthCardContent(
    model: AuthModel,
    row: TokenRow,
    onCopy: (String) -> Unit,
    menuState: MutableState<Boolean>,
    computerRowState: MutableState<TokenRow?>,
    removeState: MutableState<TokenRow?>,
    secondsState: MutableLongState,
) {
    // Reading longValue here subscribes each card to the clock, so every card recomposes once a
    // second.
    val seconds = secondsState.longValue
    // Raising the period to at least 1 keeps floorDiv and floorMod from dividing by zero. A stored
    // period of 0 or below counts as 1 second here.
    val period = row.token.period.toLong().coerceAtLeast(1L)
    // The code only changes with the time step, so it is computed once per step.
    val code = remember(row, Math.floorDiv(seconds, period)) { codeOrNull(row, seconds) }
    // Seconds left in the current step, always from 1 to period. For period 30 and 1,000,000,007
    // seconds, floorMod gives 17, so 13s is shown. On an exact boundary the remainder is 0 and 30s
    // is shown, never 0s.
    val remaining = period - Math.floorMod(seconds, period)
    val trash = model.trash
    // The whole row copies the code. It is disabled when the code cannot be computed, so a failing
    // token copies nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = code != null, onClickLabel = "Copy code") { if (code != null) onCopy(code) }
            .padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the leftover width, so the countdown and menu button keep their
        // size and long titles are ellipsised.
        Column(Modifier.weight(1f)) {
            Text(
                row.token.title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The account line is skipped when it would repeat the title.
            if (row.token.account != row.token.title) {
                Text(
                    row.token.account,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // When code generation throws, the card shows only title and account, but still shows
            // the countdown.
            if (code != null) {
                Text(
                    code,
                    // Its own semantics node, so the tag survives the clickable row's merging.
                    modifier = Modifier
                        .testTag("token-code")
                        .semantics(mergeDescendants = true) {},
                    style = MaterialTheme.typography.headlineMedium,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Text(
            "${remaining}s",
            modifier = Modifier
                .testTag("token-seconds")
                .semantics(mergeDescendants = true) {},
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The Box anchors the dropdown to the options button.
        Box {
            IconButton(
                onClick = { menuState.value = true },
                content = AuthUiSlots.accountOptionsIcon,
            )
            // Open state lives in the caller's menuState, so each card needs its own holder.
            DropdownMenu(expanded = menuState.value, onDismissRequest = { menuState.value = false }) {
                // Removed cards offer only Restore. Copy, edit and remove apply to live accounts.
                if (trash) {
                    MenuAction("Restore account", enabled = !model.busy) {
                        // Closes the menu first, then asks the model to remove with restore=true,
                        // which is the same call the remove dialog makes without the flag.
                        menuState.value = false; model.remove(row, restore = true)
                    }
                } else {
                    // Doesn't send anything itself. It names the row in the shared holder, and
                    // AuthDialogs opens the copy-to-computer dialog for it.
                    DropdownMenuItem(
                        text = AuthUiSlots.copyToComputerItem,
                        onClick = { menuState.value = false; computerRowState.value = row },
                        enabled = code != null,
                    )
                    // Setting model.editor makes screen() return Editor, and the editor seeds its
                    // fields from this row.
                    DropdownMenuItem(
                        text = AuthUiSlots.editAccountText,
                        onClick = { menuState.value = false; model.editor = row },
                        enabled = !model.busy,
                    )
                    // Removal goes through a confirmation. This only records the row, and the
                    // dialog's confirm performs the removal.
                    MenuAction("Remove account", enabled = !model.busy) {
                        menuState.value = false; removeState.value = row
                    }
                }
            }
        }
    }
}

// ---- Top bar ------------------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuthTopBar(model: AuthModel, screen: AuthScreen) {
    // The Reorder title and, when editing, the Editor title are overridden below by slot content.
    // These strings apply only where titleContent falls through to plainTitle.
    val title = when (screen) {
        AuthScreen.Locked -> "Authenticator"
        AuthScreen.Settings -> "Settings"
        AuthScreen.Scanner -> "Scan QR code"
        AuthScreen.Editor -> "Add account"
        AuthScreen.Import -> "Review export"
        AuthScreen.Reorder -> ""
        AuthScreen.Codes -> if (model.trash) "Recently removed" else "Authenticator"
    }
    val plainTitle: @Composable () -> Unit = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    // Editor shows the edit title only when an existing row is being edited. Manual add and
    // scanned tokens (editor null) keep "Add account".
    val titleContent = when {
        screen == AuthScreen.Reorder -> AuthUiSlots.reorderTitle
        screen == AuthScreen.Editor && model.editor != null -> AuthUiSlots.editAccountText
        else -> plainTitle
    }
    TopAppBar(
        title = titleContent,
        navigationIcon = {
            when {
                // A back arrow appears only in Settings and the recently-removed list. Other
                // screens rely on BackHandler or their own Done/Cancel buttons.
                screen == AuthScreen.Settings ->
                    IconAction(Icons.AutoMirrored.Filled.ArrowBack, "Back") { model.settings = false }
                screen == AuthScreen.Codes && model.trash ->
                    IconAction(Icons.AutoMirrored.Filled.ArrowBack, "Back", enabled = !model.busy) { model.leaveTrash() }
            }
        },
        actions = {
            if (model.state.unlocked) {
                // Lock is offered on every unlocked screen, including the editor and staging, and
                // it is never gated on busy.
                IconButton(
                    onClick = { model.lock() },
                    content = AuthUiSlots.lockIcon,
                )
                // Sync, trash and settings appear only on the code list, so they can't be reached
                // from editor, import or reorder.
                if (screen == AuthScreen.Codes) {
                    IconButton(
                        onClick = { model.sync() },
                        enabled = !model.busy,
                        content = AuthUiSlots.syncIcon,
                    )
                    if (!model.trash) {
                        IconAction(Icons.Default.Delete, "Recently removed", enabled = !model.busy) {
                            // Entering the trash view sets the flag and refreshes, mirroring
                            // leaveTrash.
                            model.trash = true; model.refresh()
                        }
                    }
                    // Not gated on busy, unlike the other list actions.
                    IconAction(Icons.Default.Settings, "Settings") { model.settings = true }
                }
            }
        },
    )
}

// ---- Locked -------------------------------------------------------------------------------------

@Composable
private fun LockedScreen(model: AuthModel, activity: Activity?, onRestore: () -> Unit) {
    // Both the create and unlock branches below are chosen by state.exists.
    val state = model.state
    // Keyed on the lock counter, so typed passphrases are dropped on every lock.
    var passphrase by remember(model.lockEpoch) { mutableStateOf("") }
    // Keyed like the passphrase, so a half-typed confirmation is also dropped on lock.
    var confirmation by remember(model.lockEpoch) { mutableStateOf("") }
    // Both the passphrase operation and a biometric prompt must be idle before any button here is
    // enabled.
    val idle = !model.busy && !model.biometricBusy
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With no vault, the screen offers creation (passphrase typed twice), opening a remote
        // vault, or restoring a backup.
        if (!state.exists) {
            SecretField("Passphrase", passphrase) { passphrase = it }
            SecretField("Confirm passphrase", confirmation) { confirmation = it }
            ActionButton("Create vault", Modifier.fillMaxWidth(), enabled = idle) {
                // Copies both values, then blanks the fields before calling unlock, so the typed
                // text leaves the UI state whatever unlock returns.
                val master = passphrase; val repeated = confirmation
                passphrase = ""; confirmation = ""
                model.unlock(master, repeated)
            }
            // Opens Settings while locked. screen() checks settings before the lock, and Settings
            // shows the passphrase and open button because no vault exists.
            OutlinedButton(
                onClick = { model.settings = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = idle,
                content = AuthUiSlots.lockedOpenFromWebDavButton,
            )
            OutlinedButton(
                onClick = onRestore,
                modifier = Modifier.fillMaxWidth(),
                enabled = idle,
                content = AuthUiSlots.lockedRestoreBackupButton,
            )
        } else {
            SecretField("Passphrase", passphrase) { passphrase = it }
            // Same copy-then-clear order as creation, with a single passphrase.
            ActionButton("Unlock", Modifier.fillMaxWidth(), enabled = idle) {
                val master = passphrase
                passphrase = ""
                model.unlock(master)
            }
            // The biometric button appears only once biometric unlock is enabled. It stays
            // disabled without an Activity.
            if (model.biometricEnabled) {
                OutlinedButton(
                    onClick = { if (activity != null) model.unlockBiometric(activity) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = idle && activity != null,
                    content = AuthUiSlots.unlockBiometricButton,
                )
            }
        }
    }
}

// ---- Token list ---------------------------------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CodesScreen(
    model: AuthModel,
    onCopy: (String) -> Unit,
    onScan: () -> Unit,
    computerRow: MutableState<TokenRow?>,
    removeRow: MutableState<TokenRow?>,
    seconds: MutableLongState,
) {
    // Trimmed for matching only. A blank or all-space query shows every row. For example, " git "
    // matches the title "GitHub" or an account containing "Git", case-insensitively.
    val query = model.query.trim()
    val rows = if (query.isEmpty()) model.rows else model.rows.filter {
        it.token.title.contains(query, ignoreCase = true) || it.token.account.contains(query, ignoreCase = true)
    }
    val trash = model.trash
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Bound to the raw model.query, so spaces typed by the user stay in the field.
        OutlinedTextField(
            value = model.query,
            onValueChange = { model.query = it },
            modifier = Modifier.fillMaxWidth(),
            label = AuthUiSlots.searchLabel,
            singleLine = true,
        )
        // Scan, add and reorder are hidden in the recently-removed view.
        if (!trash) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = onScan,
                    enabled = !model.busy,
                    content = AuthUiSlots.scanButton,
                )
                Button(
                    onClick = { model.adding = true },
                    enabled = !model.busy,
                    content = AuthUiSlots.addManuallyButton,
                )
                // Counts all rows, not the filtered ones, so reordering is offered even when a
                // search shows one result.
                OutlinedButton(
                    onClick = { model.beginReordering() },
                    enabled = !model.busy && model.rows.size >= 2,
                    content = AuthUiSlots.reorderButton,
                )
            }
        }
        // The list takes the remaining height and scrolls on its own. The bottom padding keeps the
        // last card clear of the edge.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are built from the filtered rows, so indices refer to that list. The keys come
            // from each row's login.id, which lets Compose keep card state with its account while
            // the list changes.
            items(
                count = rows.size,
                key = ListItemsKey({ it.login.id }, rows),
                // Both mappers give every row the null type; recently removed cards get their own.
                contentType = if (trash) ListItemsContentType(ListItemsNullContentType, rows) else CardItemsContentType(ListItemsNullContentType, rows),
            ) { index ->
                CardItemContent(rows, model, onCopy, computerRow, removeRow, seconds).invoke(this, index)
            }
        }
    }
}

// ---- Reorder ------------------------------------------------------------------------------------

@Composable
private fun ReorderScreen(model: AuthModel) {
    // Uses the unfiltered rows, ignoring the search query.
    val rows = model.rows
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // Keyed by login.id like the code list, so moved items keep their identity.
            items(
                count = rows.size,
                key = ReorderItemsKey({ it.login.id }, rows),
                contentType = ReorderItemsContentType(ReorderItemsNullContentType, rows),
            ) { index ->
                ReorderItemContent(rows, model).invoke(this, index)
            }
        }
        // Same call as Back on this screen.
        OutlinedButton(
            onClick = { model.finishReordering() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            content = AuthUiSlots.doneButton,
        )
    }
}

// ---- Editor -------------------------------------------------------------------------------------

@Composable
private fun EditorScreen(model: AuthModel) {
    // source prefers the edited row's token over a scanned one. With neither, the fields start
    // blank or at defaults.
    val editing = model.editor
    val scanned = model.scanned
    val source = editing?.token ?: scanned
    // Keyed on both targets, so switching to another row or a new scan reseeds every field, while
    // typing survives recompositions.
    var issuer by remember(editing, scanned) { mutableStateOf(source?.issuer.orEmpty()) }
    var account by remember(editing, scanned) { mutableStateOf(source?.account.orEmpty()) }
    var secret by remember(editing, scanned) { mutableStateOf(source?.secret.orEmpty()) }
    // Defaults for a blank form: SHA1, 6 digits, 30-second period.
    var algorithm by remember(editing, scanned) { mutableStateOf(source?.algorithm ?: "SHA1") }
    var digits by remember(editing, scanned) { mutableIntStateOf(source?.digits ?: 6) }
    // Kept as text so partial or empty input can be typed. It is parsed only on save.
    var period by remember(editing, scanned) { mutableStateOf((source?.period ?: 30).toString()) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = issuer,
            onValueChange = { issuer = it },
            modifier = Modifier.fillMaxWidth(),
            label = AuthUiSlots.issuerLabel,
            singleLine = true,
        )
        OutlinedTextField(
            value = account,
            onValueChange = { account = it },
            modifier = Modifier.fillMaxWidth(),
            label = AuthUiSlots.accountLabel,
            singleLine = true,
        )
        SecretField("Secret key", secret) { secret = it }
        Text("Algorithm", style = MaterialTheme.typography.labelLarge)
        Row {
            // Only these three can be picked. A source algorithm outside them stays in state with
            // no button selected and is saved unchanged unless the user picks one.
            listOf("SHA1", "SHA256", "SHA512").forEach { choice ->
                Choice(choice, algorithm == choice) { algorithm = choice }
            }
        }
        Text("Digits", style = MaterialTheme.typography.labelLarge)
        Row {
            // Same rule for digits: a source value other than 6 or 8 is kept until a choice is
            // made.
            listOf(6, 8).forEach { choice ->
                Choice("$choice digits", digits == choice) { digits = choice }
            }
        }
        OutlinedTextField(
            value = period,
            onValueChange = { period = it },
            modifier = Modifier.fillMaxWidth(),
            label = AuthUiSlots.periodLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Issuer, account and period are trimmed, but the secret is passed as typed. The login
            // of the edited row is passed, and null for a manual or scanned add.
            Button(
                onClick = {
                    // An unreadable period becomes 0, so OtpToken's own range message is shown.
                    model.save(
                        OtpToken(issuer.trim(), account.trim(), secret, algorithm, digits, period.trim().toIntOrNull() ?: 0),
                        editing?.login,
                    )
                },
                enabled = !model.busy,
                content = AuthUiSlots.saveAccountButton,
            )
            // Cancel discards the form by clearing every editor flag. Nothing reaches the model.
            TextButton(
                onClick = { model.closeEditor() },
                content = AuthUiSlots.cancelButton,
            )
        }
    }
}

// ---- Staged export ------------------------------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ImportScreen(model: AuthModel, onScan: () -> Unit) {
    // The staged tokens are listed as parsed, before anything is saved.
    val tokens = model.importTokens
    // Complete only when a positive total is known and reached. For example, 2 of 3 is incomplete,
    // 3 of 3 is complete, and an expected count of 0 never is.
    val complete = model.importExpected > 0 && model.importCount >= model.importExpected
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Scanned ${model.importCount} of ${model.importExpected}",
            style = MaterialTheme.typography.titleMedium,
        )
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // No keys are given, so items are tracked by position.
            items(count = tokens.size) { index ->
                val token = tokens[index]
                Column(Modifier.fillMaxWidth()) {
                    Text(token.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (token.account != token.title) {
                        Text(
                            token.account,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        FlowRow(
            modifier = Modifier.padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Import stays disabled until every part is scanned and no operation or biometric
            // prompt is running.
            ActionButton("Import accounts", enabled = complete && !model.busy && !model.biometricBusy) {
                model.commitOtpImport()
            }
            // Offered only while parts are missing. filled=false draws it outlined.
            if (!complete) ActionButton("Scan next part", enabled = !model.busy, filled = false, onClick = onScan)
            // Cancel is never gated, so staging can always be abandoned.
            TextButton(
                onClick = { model.cancelOtpImport() },
                content = AuthUiSlots.cancelButton,
            )
        }
    }
}

// ---- Settings -----------------------------------------------------------------------------------

@Composable
private fun SettingsScreen(
    model: AuthModel,
    activity: Activity?,
    onExport: () -> Unit,
    onRestore: () -> Unit,
    confirmReset: MutableState<Boolean>,
) {
    val state = model.state
    // Operations that touch the vault or prompt for biometrics need both flags clear.
    val idle = !model.busy && !model.biometricBusy
    // The vault passphrase for "Open from WebDAV" and "Enable biometric unlock"; dropped on lock.
    var vaultPassphrase by remember(model.lockEpoch) { mutableStateOf("") }
    // Offered only for an existing vault on a device with biometrics that hasn't enabled it yet.
    val offerBiometric = state.exists && model.biometricAvailable && !model.biometricEnabled
    val wide = Modifier.fillMaxWidth()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each keystroke writes straight to the model. The connection fields have no local copy to
        // commit.
        OutlinedTextField(
            value = model.endpoint,
            onValueChange = { model.endpoint = it },
            modifier = wide,
            label = AuthUiSlots.urlLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        OutlinedTextField(
            value = model.username,
            onValueChange = { model.username = it },
            modifier = wide,
            label = AuthUiSlots.usernameLabel,
            singleLine = true,
        )
        // The WebDAV password is held in model.transport while typed.
        SecretField("WebDAV password", model.transport) { model.transport = it }
        // The whole row is the toggle target with the Switch role. The Switch's own handler is
        // null, so one tap changes the value once through setAutomatic.
        Row(
            modifier = wide.toggleable(value = model.autoSync, role = Role.Switch, onValueChange = { model.setAutomatic(it) }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Automatic sync", Modifier.weight(1f))
            Switch(checked = model.autoSync, onCheckedChange = null)
        }
        // One field serves both uses below: opening a remote vault when none exists, and enabling
        // biometrics for an existing one.
        if (!state.exists || offerBiometric) {
            SecretField("Vault passphrase", vaultPassphrase) { vaultPassphrase = it }
        }
        if (!state.exists) {
            // Copies and clears the passphrase, then syncs with the open_remote action. This is
            // the path the locked screen's WebDAV button leads to.
            Button(
                onClick = {
                    val master = vaultPassphrase
                    vaultPassphrase = ""
                    model.sync(action = "open_remote", master = master)
                },
                modifier = wide,
                enabled = idle,
                content = AuthUiSlots.settingsOpenFromWebDavButton,
            )
        }
        if (offerBiometric) {
            // Enables biometrics by unlocking with remember=true and the Activity. It is disabled
            // when there is no Activity to host the prompt.
            Button(
                onClick = {
                    val master = vaultPassphrase
                    vaultPassphrase = ""
                    model.unlock(master, remember = true, activity = activity)
                },
                modifier = wide,
                enabled = idle && activity != null,
                content = AuthUiSlots.enableBiometricButton,
            )
        }
        if (model.biometricEnabled) {
            // Gated only on biometricBusy, not on busy.
            ActionButton("Disable biometric unlock", wide, enabled = !model.biometricBusy, filled = false) {
                model.disableBiometric()
            }
        }
        // Sync and remote creation need an unlocked vault as well as idle flags.
        OutlinedButton(
            onClick = { model.sync() },
            modifier = wide,
            enabled = idle && state.unlocked,
            content = AuthUiSlots.syncNowButton,
        )
        OutlinedButton(
            onClick = { model.sync(action = "create_remote") },
            modifier = wide,
            enabled = idle && state.unlocked,
            content = AuthUiSlots.createRemoteVaultButton,
        )
        // Never disabled, so the stored password can be dropped in any state.
        OutlinedButton(
            onClick = { model.forgetTransport() },
            modifier = wide,
            content = AuthUiSlots.forgetPasswordButton,
        )
        OutlinedButton(
            onClick = onExport,
            modifier = wide,
            enabled = idle && state.unlocked,
            content = AuthUiSlots.exportBackupButton,
        )
        // Restore works while locked as well. Only export needs the vault unlocked.
        OutlinedButton(
            onClick = onRestore,
            modifier = wide,
            enabled = idle,
            content = AuthUiSlots.settingsRestoreBackupButton,
        )
        // Opens a confirmation rather than resetting. It is enabled only when a local vault
        // exists.
        OutlinedButton(
            onClick = { confirmReset.value = true },
            modifier = wide,
            enabled = idle && state.exists,
            content = AuthUiSlots.removeDeviceVaultButton,
        )
        // Both notes are drawn in the small, muted SmallPrint style.
        SmallPrint(AuthUiSlots.securityNote)
        SmallPrint(AuthUiSlots.versionNote)
    }
}

// ---- Dialogs ------------------------------------------------------------------------------------

@Composable
private fun AuthDialogs(
    model: AuthModel,
    onComputer: (String) -> Unit,
    onScan: () -> Unit,
    computerRow: MutableState<TokenRow?>,
    removeRow: MutableState<TokenRow?>,
    confirmReset: MutableState<Boolean>,
) {
    // Shown whenever the model holds an import error. The message banner hides a message equal to
    // it.
    val importError = model.importError
    if (importError != null) {
        // Scan again dismisses the error before starting the scan, so the dialog is gone when
        // scanning begins.
        AuthDialog(
            onDismiss = { model.dismissImportError() },
            confirm = AuthUiSlots.scanAgainButton,
            onConfirm = { model.dismissImportError(); onScan() },
            cancel = AuthUiSlots.importFailedCloseButton,
            title = AuthUiSlots.importFailedTitle,
            text = { Text(importError) },
        )
    }

    // The holder keeps the row, not a code, so the code is worked out only at confirm time.
    val computerTarget = computerRow.value
    if (computerTarget != null) {
        AuthDialog(
            onDismiss = { computerRow.value = null },
            confirm = AuthUiSlots.chooseComputerButton,
            onConfirm = {
                computerRow.value = null
                // The code current at the tap; an empty one is refused with a message.
                onComputer(codeOrNull(computerTarget, System.currentTimeMillis() / 1000).orEmpty())
            },
            cancel = AuthUiSlots.copyToComputerCancelButton,
            title = AuthUiSlots.copyToComputerTitle,
            text = AuthUiSlots.copyToComputerText,
        )
    }

    val removeTarget = removeRow.value
    if (removeTarget != null) {
        // Confirm clears the holder first, then removes without restore. This is the counterpart
        // of the card menu's Restore.
        AuthDialog(
            onDismiss = { removeRow.value = null },
            confirm = AuthUiSlots.removeAccountButton,
            onConfirm = { removeRow.value = null; model.remove(removeTarget) },
            confirmEnabled = !model.busy,
            cancel = AuthUiSlots.removeAccountCancelButton,
            title = { Text("Remove ${removeTarget.token.title}?") },
            text = AuthUiSlots.removeAccountText,
        )
    }

    // The reset confirmation appears only while the holder set from Settings is true.
    if (confirmReset.value) {
        AuthDialog(
            onDismiss = { confirmReset.value = false },
            confirm = AuthUiSlots.removeLocalVaultButton,
            onConfirm = { confirmReset.value = false; model.resetLocal() },
            confirmEnabled = !model.busy,
            cancel = AuthUiSlots.removeLocalVaultCancelButton,
            title = AuthUiSlots.removeLocalVaultTitle,
            text = AuthUiSlots.removeLocalVaultText,
        )
    }

    // Driven by model state, not a holder, so the dialog stays up until a sync or lock clears the
    // count.
    val conflicts = model.state.conflicts
    if (conflicts > 0) {
        // With dismissal a no-op, only the two buttons close it. Keep both syncs with
        // keepBoth=true, and cancel locks. The wording follows the count: 1 gives "change", 3
        // gives "changes".
        AuthDialog(
            // A choice is required while the conflict is unresolved.
            onDismiss = {},
            confirm = AuthUiSlots.keepBothButton,
            onConfirm = { model.sync(keepBoth = true) },
            confirmEnabled = !model.busy,
            cancel = AuthUiSlots.cancelAndLockButton,
            onCancel = { model.lock() },
            title = AuthUiSlots.syncConflictTitle,
            text = {
                Text(
                    "Sync found $conflicts conflicting " + (if (conflicts == 1) "change" else "changes") +
                        " between this device and the WebDAV vault. Keep both versions, or cancel and lock without syncing.",
                )
            },
        )
    }
}

/** A two-button dialog; cancelling dismisses it unless [onCancel] says otherwise. */
@Composable
private fun AuthDialog(
    onDismiss: () -> Unit,
    confirm: @Composable RowScope.() -> Unit,
    onConfirm: () -> Unit,
    cancel: @Composable RowScope.() -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmEnabled: Boolean = true,
    onCancel: () -> Unit = onDismiss,
) {
    // onCancel defaults to onDismiss, so cancel and outside-tap do the same unless a caller
    // separates them, as the conflict dialog does.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, enabled = confirmEnabled, content = confirm) },
        dismissButton = { TextButton(onClick = onCancel, content = cancel) },
        title = title,
        text = text,
    )
}

// ---- Small building blocks (each composable lambda captures its parameters) ---------------------

@Composable
private fun ActionButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    filled: Boolean = true,
    onClick: () -> Unit,
) {
    // filled picks a filled or outlined button, and both take the same label, modifier and enabled
    // state.
    if (filled) {
        Button(onClick = onClick, modifier = modifier, enabled = enabled) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(label) }
    }
}

/**
 * The description is the icon's content description, which accessibility services read.
 */
@Composable
private fun IconAction(icon: ImageVector, description: String, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled) { Icon(icon, contentDescription = description) }
}

/**
 * A text-only menu item. The callers close their menu inside onClick.
 */
@Composable
private fun MenuAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(label) }, onClick = onClick, enabled = enabled)
}

/**
 * The whole row is the radio target. The RadioButton's null onClick leaves click handling to the
 * row alone.
 */
@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .padding(end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}

@Composable
private fun SmallPrint(content: @Composable ColumnScope.() -> Unit) {
    // Sets a small muted style for every Text inside content, which lays out in a full-width
    // column.
    ProvideTextStyle(MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)) {
        Column(Modifier.fillMaxWidth(), content = content)
    }
}
