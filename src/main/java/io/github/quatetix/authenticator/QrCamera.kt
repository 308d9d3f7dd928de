package io.github.quatetix.authenticator

import android.view.TextureView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.atomic.AtomicReference

// Its one fixed label lives in QrCameraSlots; the cancel label is shared with the main screen.

/**
 * Live camera preview that reads one authenticator QR code. A decoded text goes to
 * [AuthModel.importUri]; a camera failure closes the scanner and shows its message. The capture
 * is closed when this leaves the composition.
 */
@Composable
fun QrCamera(model: AuthModel, onImages: () -> Unit) {
    // Not snapshot state: the capture is created by the view factory and only needed to close it.
    val capture = remember { AtomicReference<QrCapture?>(null) }
    DisposableEffect(capture) {
        onDispose { capture.getAndSet(null)?.close() }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AndroidView(
            factory = { context ->
                TextureView(context).also { view ->
                    val qr = QrCapture(
                        context,
                        view,
                        found = { text -> model.importUri(text) },
                        failure = { message -> model.scanner = false; model.error(message) },
                    )
                    view.surfaceTextureListener = qr
                    capture.getAndSet(qr)?.close()
                }
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("qr-camera"),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(
                onClick = onImages,
                content = QrCameraSlots.importImagesButton,
            )
            TextButton(
                onClick = { model.scanner = false },
                content = AuthUiSlots.cancelButton,
            )
        }
    }
}
