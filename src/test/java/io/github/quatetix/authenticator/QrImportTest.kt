/*
 * Tests QR import from start to end under Robolectric: a picked gallery PNG, a staged Google
 * Authenticator migration export, refused images, and the camera path from permission to decoded
 * frame. Helpers build the inputs in the test itself. These are PNG files of QR codes written with
 * ZXing, protobuf-encoded migration payloads, a padded Y plane and a camera stream map. choose()
 * drives the picker and waits until the model reports an outcome, and the assertions then read the
 * screen and the model's rows.
 */
package io.github.quatetix.authenticator

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.*
import android.net.Uri
import android.os.HandlerThread
import android.os.Looper
import android.view.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.util.Base64
import kotlin.random.Random
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics

/** QR import: camera scan, gallery images, Google Authenticator exports. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp") // a phone; "Save account" is below Robolectric's 470dp default
class QrImportTest {
    // Effects queue on the test thread, as on a device's main one; the default unconfined dispatcher
    // resumes MainActivity's image import on the IO thread, racing the main thread.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Holds the PNG files written by png(). JUnit deletes the folder after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = AppDriver(compose)

    /**
     * With away set, the picker result arrives while the app is stopped and locked. The prefilled
     * editor must appear only after the unlock.
     */
    @Test fun galleryImageOpensThePrefilledEditorAfterUnlock() {
        start()
        choose(png(OTP), away = true)
        saveExample()
    }

    @Test fun googleExportIsStagedImportedCancelledOrRefused() {
        start()
        app.addAccount("Old", "old")
        // Part 1 repeats the vault's secret under another name; it is skipped.
        choose(png(export(7, 0, 2, otp(bytes("secret-one"), "Acme:ann", "Acme"), otp(HELLO, "dup", "Dup"))),
            png(export(7, 1, 2, otp(bytes("secret-two"), "bob", "Beta"))))
        // Both parts of batch 7 were read, so the whole batch is staged before anything is saved.
        shows("Scanned 2 of 2")
        app.click("Import accounts")
        shows("Imported 2 accounts and encrypted locally.")
        // "dup" is absent because its secret matched the existing account, so 1 old row plus 2 new
        // rows gives three.
        assertEquals(setOf("Old" to "old", "Acme" to "ann", "Beta" to "bob"), rows().toSet())

        // Only part 0 of a 2-part batch is given, so the import stays partial and Cancel returns
        // to the account list.
        choose(png(export(8, 0, 2, otp(bytes("secret-3rd"), "cat", "Cody"))))
        shows("Scanned 1 of 2")
        app.click("Cancel")
        shows("Add manually")

        // Type 1 marks the account as HOTP, which the import refuses.
        choose(png(export(9, 0, 1, otp(bytes("secret-3rd"), "cat", "Cody", type = 1))))
        shows("QR could not be imported")
        shows("Account 1 in this QR", substring = true) // the HOTP rule's message
        app.click("Scan again")
        compose.onNodeWithTag("qr-camera").assertIsDisplayed()
        // A plain otpauth URI for HOTP is refused too, not only the migration form.
        choose(png("otpauth://hotp/Cody:cat?secret=${AppDriver.SECRET}&counter=1"))
        shows("QR could not be imported")
        app.click("Close")
        compose.onNodeWithText("QR could not be imported").assertDoesNotExist()
        // Still three rows, so the cancelled and refused imports added nothing.
        assertEquals(3, rows().size)
    }

    /**
     * A blank image and an image with two different codes must both give the failure message, with
     * nothing staged.
     */
    @Test fun imageWithNoOrTwoDifferentQrCodesIsRefused() {
        start()
        for (image in listOf(png(), png(OTP, "otpauth://totp/Other:you?secret=GEZDGNBVGY3TQOJQ&issuer=Other"))) {
            choose(image)
            shows(FAILED)
            assertEquals(null, app.model.scanned)
        }
    }

    @Test fun cameraScanAsksPermissionOpensTheCameraAndAFrameFillsTheEditor() {
        app.launch(); app.createVault()
        app.click("Scan")
        // Robolectric only records the permission request, so the denial is delivered by hand with
        // the recorded request code.
        val asked = shadowOf(app.activity).lastRequestedPermission
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        app.settle()
        shows("Camera permission denied. Add an account manually instead.")

        // After the grant, a back camera with autofocus and 640x480 outputs is registered, so the
        // capture has a device to open.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val cameras = shadowOf(app.activity.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_AUTO))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams())
        } })
        app.click("Scan")
        compose.onNodeWithTag("qr-camera").assertIsDisplayed()
        // Robolectric makes no TextureView surface: its listener (QrCapture) is told as the view would.
        preview(app.activity.window.decorView)!!.surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(false), 640, 480)
        idleCamera(); app.settle()
        // The scanner stays open once the surface is available and the camera thread has run.
        assertTrue(app.model.scanner)
        // A disconnect reaches QrCapture's failure callback, which closes the scanner and shows
        // the camera message.
        cameras.triggerDisconnect(); idleCamera(); app.settle()
        shows("Camera is unavailable. Check camera permission or add the key manually.")

        val uri = OTP.replace(":me?", ":me+cam@example.org?") // a '+' in the label is kept
        // Pixel strides 1 and 2 cover a packed plane and an interleaved one. Both must decode to
        // the same text.
        val texts = (1..2).map { frame(uri, pixelStride = it) }
        assertEquals(listOf(uri, uri), texts)
        // Passes the decoded text to the model as the capture's found callback would.
        app.model.importUri(texts[0]!!); app.settle()
        saveExample("me+cam@example.org")
    }

    /**
     * Granting the camera permission lets "Scan" open the scanner without asking first.
     */
    private fun start() {
        app.launch(); app.createVault()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Scanner, "Import QR images", the picker answers [images]; [away]: the picker stops (locks) the app. */
    private fun choose(vararg images: Uri, away: Boolean = false) {
        // Skips "Scan" when the scanner is already open, for example after "Scan again".
        if (!app.model.scanner) app.click("Scan")
        app.click("Import QR images")
        // Robolectric records the picker launch without running it, and its intent is reused to
        // send back the result.
        val picker = shadowOf(app.activity).nextStartedActivityForResult.intent
        if (away) app.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, Intent().apply {
            // One image is returned as the intent's data. Several go in ClipData, with the first
            // as the raw URI and the rest added as items.
            if (images.size == 1) data = images[0]
            else clipData = ClipData.newRawUri(null, images[0]).apply { images.drop(1).forEach { addItem(ClipData.Item(it)) } }
        })
        if (away) {
            app.scenario.moveToState(Lifecycle.State.RESUMED); app.settle()
            shows("Unlock your vault to review the selected QR images.")
            app.unlock()
        }
        val m = app.model
        // Runs the main looper until any outcome appears: a staged scan, imported accounts, an
        // import error or the failure message.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            m.scanned != null || m.importCount > 0 || m.importError != null || m.message == FAILED
        }
        app.settle()
    }

    /**
     * Checks that the scanned URI filled the editor's issuer and account fields, then that saving
     * gives exactly one row.
     */
    private fun saveExample(account: String = "me") {
        compose.onNode(hasSetTextAction() and hasText("Issuer / service")).assert(hasText("Example"))
        compose.onNode(hasSetTextAction() and hasText("Account")).assert(hasText(account))
        app.click("Save account")
        shows("Example")
        assertEquals(listOf("Example" to account), rows())
    }

    private fun shows(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).assertIsDisplayed()

    /**
     * Issuer and account pairs in the model's row order.
     */
    private fun rows() = app.model.rows.map { it.token.issuer to it.token.account }

    /** A PNG holding [texts] as QR codes side by side (none: a blank image). */
    private fun png(vararg texts: String): Uri {
        // Each code gets a 400-pixel square side by side, so two texts give an 800x400 image. With
        // no texts the image stays one blank square.
        val side = 400; val width = side * maxOf(1, texts.size)
        val pixels = IntArray(width * side) { Color.WHITE }
        texts.forEachIndexed { i, text ->
            val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
            // Offset i * side places code i in its own square within each row of width pixels.
            for (y in 0 until side) for (x in 0 until side) if (qr[x, y]) pixels[y * width + i * side + x] = Color.BLACK
        }
        val bitmap = Bitmap.createBitmap(pixels, width, side, Bitmap.Config.ARGB_8888)
        return Uri.fromFile(tmp.newFile().apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } })
    }

    /** A camera Y plane (padded rows, noise outside the crop; dark 16, light 235) read as QrCapture reads it. */
    private fun frame(text: String, pixelStride: Int): String? {
        // Only the 240-pixel crop at (100, 60) holds the code, and it fits inside 360x320 since
        // 100+240 is 340 and 60+240 is 300.
        val (width, height, left, top, side) = listOf(360, 320, 100, 60, 240)
        // Each row has 24 padding bytes, and the last row is unpadded. With pixelStride 1 this
        // gives rowStride 384 and a size of 384*319+360 = 122856.
        val rowStride = width * pixelStride + 24
        val plane = Random(7).nextBytes(rowStride * (height - 1) + width * pixelStride)
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // As a signed byte, 235 is written as 235-256 = -21. Only the first byte of each pixel
        // stride is set, so the other bytes of an interleaved plane keep their noise.
        for (y in 0 until side) for (x in 0 until side) plane[(top + y) * rowStride + (left + x) * pixelStride] = if (qr[x, y]) 16 else -21
        val luma = qrLuma(ByteBuffer.wrap(plane), rowStride, pixelStride, width, height, left, top, side, side)
        // The luma returned for the crop is decoded as a side-by-side source with no further crop.
        return AuthQrDecoder().decode(PlanarYUVLuminanceSource(luma, side, side, 0, 0, side, side, false))
    }

    /** YUV_420_888 and 0x22 (IMPLEMENTATION_DEFINED, SurfaceTexture's) outputs at 640x480. */
    private fun streams(): StreamConfigurationMap {
        // SurfaceTexture needs the 0x22 output and frame analysis needs YUV_420_888. Both are
        // given at 640x480.
        val formats = listOf(ImageFormat.YUV_420_888, 0x22)
        val durations = formats.map { StreamConfigurationDuration(it, 640, 480, 33_333_333L) }.toTypedArray()
        return StreamConfigurationMap(formats.map { StreamConfiguration(it, 640, 480, false) }.toTypedArray(), durations, durations,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, false)
    }

    /** Runs what QrCapture's camera thread has queued. */
    private fun idleCamera() = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>()
        .filter { it.name == "aurora-local-qr" && it.isAlive }.forEach { shadowOf(it.looper).idle() }

    /**
     * Depth-first search for the first TextureView under the window, which is the preview that
     * QrCamera's AndroidView adds.
     */
    private fun preview(view: View): TextureView? = view as? TextureView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { preview(group.getChildAt(it)) } }

    private companion object {
        const val OTP = "otpauth://totp/Example:me?secret=${AppDriver.SECRET}&issuer=Example"
        /**
         * Must equal the app's failure message exactly, because choose() waits on model.message
         * matching it.
         */
        const val FAILED = "Choose an image no larger than 8 MiB with one clear authenticator QR code."
        val HELLO = bytes("Hello!") + byteArrayOf(-34, -83, -66, -17) // SECRET's bytes

        fun bytes(text: String) = text.toByteArray()
        /**
         * Protobuf tag with wire type 0 (varint). The value takes a single byte, so it must be
         * below 128.
         */
        fun pb(id: Int, value: Int) = byteArrayOf((id shl 3).toByte(), value.toByte())
        /**
         * Protobuf tag with wire type 2 (length-delimited). The length takes a single byte, so
         * data must be under 128 bytes.
         */
        fun pb(id: Int, data: ByteArray) = byteArrayOf((id shl 3 or 2).toByte(), data.size.toByte()) + data

        /** OtpParameters: secret, name, issuer, SHA1, six digits, type (2 TOTP, 1 HOTP). */
        fun otp(secret: ByteArray, name: String, issuer: String, type: Int = 2) =
            pb(1, secret) + pb(2, bytes(name)) + pb(3, bytes(issuer)) + pb(4, 1) + pb(5, 1) + pb(6, type)

        /** MigrationPayload: accounts, version 1, batch size, index, id. */
        fun export(batch: Int, index: Int, size: Int, vararg accounts: ByteArray): String {
            // Each account is a repeated field 1, followed by version, batch size, index and batch
            // id. Parts that share an id belong to one batch.
            val payload = accounts.fold(ByteArray(0)) { all, a -> all + pb(1, a) } + pb(2, 1) + pb(3, size) + pb(4, index) + pb(5, batch)
            // The Base64 text is URL-encoded, so its '+', '/' and '=' survive as the query's data
            // value.
            return "otpauth-migration://offline?data=" + URLEncoder.encode(Base64.getEncoder().encodeToString(payload), "UTF-8")
        }
    }
}
