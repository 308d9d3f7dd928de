/*
 * Hosts the Compose authenticator screen and connects it to Android services: document pickers for
 * backup export and import, a multi-image picker for QR imports, the camera permission and the
 * clipboard. Picker results are parked in fields or Compose state and handed to AuthModel later.
 * QR images picked while the vault is locked wait in pendingQrImage until it unlocks, and expire
 * after two minutes. Backup bytes go from model.backup into pendingBackup and then to the chosen
 * document, while imported bytes land in restoreBytes, which opens a passphrase dialog that calls
 * model.restore.
 */
package io.github.quatetix.authenticator

import android.Manifest
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.github.quatetix.authenticator.ui.AuroraTheme
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    internal lateinit var model: AuthModel
    /**
     * Holds bytes from model.backup until the save picker returns; every result clears it, so a
     * cancelled export drops the bytes.
     */
    private var pendingBackup: ByteArray? = null
    /**
     * Time of the last image pick on the elapsedRealtime clock, used by the effect below to
     * discard selections older than 120 000 ms.
     */
    private var qrChosenAt = 0L
    private var pendingQrImage by mutableStateOf<List<Uri>>(emptyList())
    private var restorePass by mutableStateOf("")
    private var restoreBytes by mutableStateOf<ByteArray?>(null)

    private val qrImage = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        pendingQrImage = uris
        qrChosenAt = SystemClock.elapsedRealtime()
        // The prompt is shown whenever images were picked; if the vault is already unlocked, the
        // LaunchedEffect below imports them at once.
        if (uris.isNotEmpty()) model.error("Unlock your vault to review the selected QR images.")
    }
    private val camera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && model.state.unlocked && model.profileValid) model.scanner = true else model.error("Camera permission denied. Add an account manually instead.")
    }
    private val export = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val data = pendingBackup
        pendingBackup = null
        // The write runs on a plain background thread so file I/O stays off the main thread; a
        // null stream counts as failure, and success shows nothing.
        if (uri != null && data != null) Thread {
            val ok = runCatching { contentResolver.openOutputStream(uri, "w")?.use { it.write(data) } ?: throw IllegalStateException("No output") }.isSuccess
            if (!ok) runOnUiThread { model.error("Backup could not be written. Your vault is unchanged.") }
        }.start()
    }
    private val importBackup = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        Thread {
            val data = runCatching {
                contentResolver.openInputStream(uri)?.use { stream ->
                    // Reads at most one byte past the 8 MiB limit so oversized files can be rejected.
                    val output = java.io.ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    // 8_388_609 is 8 MiB plus one: an exactly 8 MiB file stops at end of stream
                    // with 8_388_608 bytes, while a larger one stops at 8_388_609 and fails the
                    // size check below.
                    while (output.size() < 8_388_609) {
                        val count = stream.read(buffer, 0, minOf(buffer.size, 8_388_609 - output.size()))
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
            }.getOrNull()
            // Accepts 128 to 8_388_608 bytes; a read failure gives null and gets the same error as
            // a file outside that range.
            if (data != null && data.size in 128..8_388_608) runOnUiThread { restoreBytes = data }
            else runOnUiThread { model.error("Choose an encrypted Authenticator backup no larger than 8 MiB.") }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Blocks screenshots and hides the window content in the recents view.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The custom factory passes the application and false into AuthModel; ViewModelProvider
        // returns the same instance after configuration changes.
        model = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthModel(application, false) as T
        })[AuthModel::class.java]
        enableEdgeToEdge()
        setContent {
            AuroraTheme {
                // The camera callback records activity with touch before asking for permission,
                // and the QR callback turns the scanner off before opening the picker.
                AuthApp(model, ::copyCode, ::copyToComputer, { model.touch(); camera.launch(Manifest.permission.CAMERA) }, { model.backup { bytes -> pendingBackup = bytes; export.launch("Aurora Authenticator.kdbx") } }, { importBackup.launch(arrayOf("*/*")) }, { model.scanner = false; qrImage.launch("image/*") })
                // Keyed on unlock state and the selection, so images picked while locked are
                // processed as soon as the vault unlocks.
                LaunchedEffect(model.state.unlocked, pendingQrImage) {
                    val uris = pendingQrImage
                    if (uris.isNotEmpty() && model.state.unlocked && model.profileValid) {
                        if (SystemClock.elapsedRealtime() - qrChosenAt > 120_000) { pendingQrImage = emptyList(); model.error("Select the QR image again; the import expired."); return@LaunchedEffect }
                        val content = withContext(Dispatchers.IO) {
                            runCatching {
                                // More than 20 images fails here, so content becomes null and the
                                // generic error is shown.
                                require(uris.size <= 20)
                                uris.map { uri ->
                                    contentResolver.openInputStream(uri)?.use { stream ->
                                        val output = java.io.ByteArrayOutputStream()
                                        val buffer = ByteArray(8192)
                                        while (output.size() < 8_388_609) {
                                            val count = stream.read(buffer, 0, minOf(buffer.size, 8_388_609 - output.size()))
                                            if (count < 0) break
                                            output.write(buffer, 0, count)
                                        }
                                        val bytes = output.toByteArray()
                                        // Image bytes are wiped once decoded.
                                        buffer.fill(0)
                                        // The finally block wipes the copied bytes whether
                                        // decoding succeeds or throws.
                                        try { require(bytes.size <= 8_388_608); decodeQrImage(bytes) } finally { bytes.fill(0) }
                                    } ?: throw IllegalStateException("Image unavailable")
                                }
                            }
                        }.getOrNull()
                        // Clearing the selection re-triggers the effect, which then finds an empty
                        // list and does nothing.
                        pendingQrImage = emptyList()
                        // Checked again because the vault may have locked while the images were
                        // read.
                        if (model.state.unlocked && model.profileValid) {
                            if (content != null) model.importImages(content) else model.error("Choose an image no larger than 8 MiB with one clear authenticator QR code.")
                        }
                    }
                }
                // Confirm copies the passphrase and clears both fields before restoring, so the
                // dialog closes and the typed text is gone.
                restoreBytes?.let { bytes ->
                    AlertDialog(onDismissRequest = { restoreBytes = null; restorePass = "" }, confirmButton = { TextButton(onClick = { val pass = restorePass; restorePass = ""; restoreBytes = null; model.restore(bytes, pass) }, content = MainActivitySlots.restoreButton) }, dismissButton = { TextButton(onClick = { restoreBytes = null; restorePass = "" }, content = MainActivitySlots.cancelButton) }, title = MainActivitySlots.restoreTitle, text = { SecretField("Backup vault passphrase", restorePass, { restorePass = it }) })
                }
            }
        }
    }

    override fun onResume() { super.onResume(); if (::model.isInitialized) model.enterForeground() }
    override fun onUserInteraction() { super.onUserInteraction(); if (::model.isInitialized) model.touch() }
    /**
     * Drops any passphrase typed into the restore dialog when the app leaves view.
     */
    override fun onStop() { restorePass = ""; if (::model.isInitialized) model.leaveForeground(); super.onStop() }

    private fun copyToComputer(code: String) {
        if (!model.state.unlocked || !model.profileValid) return
        // A non-null result from sendComputerCode is an error message and is shown through the
        // model.
        sendComputerCode(code, ::startActivity)?.let(model::error)
    }

    private fun copyCode(code: String) {
        val clipboard = getSystemService(ClipboardManager::class.java)
        // The random label marks this copy so the delayed check below leaves a newer clip
        // untouched.
        val label = "Aurora Authenticator ${UUID.randomUUID()}"
        clipboard.setPrimaryClip(ClipData.newPlainText(label, code).apply {
            // EXTRA_IS_SENSITIVE asks the system to hide the code in clipboard previews.
            description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        })
        // Clears the clipboard only if it still holds this copy.
        Handler(Looper.getMainLooper()).postDelayed( { if (clipboard.primaryClipDescription?.label?.toString() == label) clipboard.clearPrimaryClip() }, 30_000)
        model.error("Code copied · clears in 30 seconds")
    }
}
