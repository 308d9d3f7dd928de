/*
 * Opens a camera into a TextureView preview plus an ImageReader, samples luma frames at most every
 * 200 ms, and hands the first decoded string to the found callback on the main thread. Once the
 * preview texture is available, a camera is opened, and configure tries candidate stream sizes in
 * order until a capture session starts, reporting failure when none work. Camera callbacks, frame
 * handling and cleanup all run on one background handler thread. The closed, accepted and opening
 * flags let close() race safely with an open that is still pending, and results and failures are
 * dropped if closing has begun.
 */
package io.github.quatetix.authenticator

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import com.google.zxing.PlanarYUVLuminanceSource
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Permission is not checked here; if openCamera throws because it is denied, the catch in
 * onSurfaceTextureAvailable reports the failure.
 */
@SuppressLint("MissingPermission")
class QrCapture(
    context: Context,
    private val preview: TextureView,
    private val found: (String) -> Unit,
    private val failure: (String) -> Unit,
) : TextureView.SurfaceTextureListener {
    private val manager = context.getSystemService(CameraManager::class.java)
    /**
     * Started at construction and quit only by close() or, when an open was pending, by the open
     * callback.
     */
    private val thread = HandlerThread("aurora-local-qr").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Posts found and failure results to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val closed = AtomicBoolean(false)
    /**
     * Flips to true at most once, so found fires at most once per instance, and later frames are
     * skipped.
     */
    private val accepted = AtomicBoolean(false)
    /**
     * True from the openCamera call until its first callback. While it is set, close() leaves the
     * thread running so that callback can still close the device and quit the thread.
     */
    private val opening = AtomicBoolean(false)
    private val decoder = AuthQrDecoder()
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var surface: Surface? = null
    /**
     * Elapsed-realtime timestamp of the last frame sent to decoding; read and written only on the
     * handler thread.
     */
    private var lastDecode = 0L

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, w: Int, h: Int) {
        try {
            // Prefers a back-facing lens, else the first id. With no cameras, first() throws and
            // the catch below reports failure.
            val id = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            } ?: manager.cameraIdList.first()
            val characteristics = manager.getCameraCharacteristics(id)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            val analysis = map.getOutputSizes(ImageFormat.YUV_420_888).map { QrSize(it.width, it.height) }
            val display = map.getOutputSizes(SurfaceTexture::class.java).map { QrSize(it.width, it.height) }
            // Sizes are tried in list order by configure starting at index 0; an empty list makes
            // require throw, which leads to fail().
            val sizes = qrStreamSizes(analysis, display).also { require(it.isNotEmpty()) }
            // Takes the first supported autofocus mode in the order continuous picture, continuous
            // video, auto, else OFF.
            val afMode = listOf(
                CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                CameraCharacteristics.CONTROL_AF_MODE_AUTO,
            ).firstOrNull {
                val available = characteristics.get(
                    CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                ) ?: IntArray(0)
                available.contains(it)
            } ?: CameraCharacteristics.CONTROL_AF_MODE_OFF
            // Set before openCamera so a concurrent close() does not quit the thread before the
            // callback can run.
            opening.set(true)
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    opening.set(false)
                    // close() ran during the open and skipped quitting, so this callback releases
                    // the device and quits the thread.
                    if (closed.get()) {
                        device.close()
                        thread.quitSafely()
                        return
                    }
                    camera = device
                    configure(device, texture, sizes, 0, afMode)
                }

                override fun onDisconnected(device: CameraDevice) {
                    opening.set(false)
                    device.close()
                    if (closed.get()) thread.quitSafely() else fail()
                }

                override fun onError(device: CameraDevice, error: Int) {
                    opening.set(false)
                    device.close()
                    if (closed.get()) thread.quitSafely() else fail()
                }
            }, handler)
        } catch (e: Exception) {
            opening.set(false)
            if (closed.get()) thread.quitSafely() else fail()
        }
    }

    private fun configure(
        device: CameraDevice,
        texture: SurfaceTexture,
        sizes: List<QrSize>,
        index: Int,
        afMode: Int,
    ) {
        if (closed.get()) return
        val configured = try {
            // On a retry with the next size, this releases the reader and surface from the
            // previous attempt.
            reader?.close()
            surface?.release()
            val target = sizes[index]
            // The preview buffer matches the reader size so both session outputs use the same
            // target.
            texture.setDefaultBufferSize(target.width, target.height)
            val preview = Surface(texture)
            surface = preview
            // Holds two images; acquireLatestImage discards older ones so decoding sees the newest
            // frame.
            val imageReader = ImageReader.newInstance(
                target.width,
                target.height,
                ImageFormat.YUV_420_888,
                2,
            )
            imageReader.setOnImageAvailableListener({ available ->
                val image = try {
                    // Any failure to acquire, or no image ready, simply drops this callback.
                    available.acquireLatestImage()
                } catch (e: Exception) {
                    null
                } ?: return@setOnImageAvailableListener
                try {
                    if (closed.get() || accepted.get()) return@setOnImageAvailableListener
                    val now = SystemClock.elapsedRealtime()
                    // Throttle: with lastDecode = 1000 a frame at 1150 is skipped and one at 1210
                    // is decoded, so 30 fps input yields about five decodes per second.
                    if (now - lastDecode < 200L) return@setOnImageAvailableListener
                    lastDecode = now
                    // Plane 0 of YUV_420_888 is luma; qrLuma copies the crop window using the row
                    // and pixel strides into a buffer read as crop.width by crop.height.
                    val plane = image.planes[0]
                    val crop = image.cropRect
                    val luma = qrLuma(
                        plane.buffer,
                        plane.rowStride,
                        plane.pixelStride,
                        image.width,
                        image.height,
                        crop.left,
                        crop.top,
                        crop.width(),
                        crop.height(),
                    )
                    try {
                        val result = decoder.decode(
                            PlanarYUVLuminanceSource(
                                luma,
                                crop.width(),
                                crop.height(),
                                0,
                                0,
                                crop.width(),
                                crop.height(),
                                false,
                            ),
                        )
                        if (result != null && accepted.compareAndSet(false, true)) {
                            // closed is checked again on the main thread because close() may run
                            // between posting and delivery.
                            main.post { if (!closed.get()) found(result) }
                        }
                    } finally {
                        // Clear the copied frame data once it has been scanned.
                        luma.fill(0)
                    }
                } catch (e: IllegalArgumentException) {
                    // Skip this frame.
                } catch (e: IllegalStateException) {
                    // Skip this frame.
                } finally {
                    // Every acquired image is closed, otherwise the two reader slots fill and
                    // frames stop arriving.
                    runCatching { image.close() }
                }
            }, handler)
            reader = imageReader
            listOf(preview, imageReader.surface)
        } catch (e: Exception) {
            null
        }
        // A null list means output setup threw, so control goes to the next-size attempt at the
        // end.
        if (configured != null) {
            try {
                @Suppress("DEPRECATION")
                device.createCaptureSession(
                    configured,
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(value: CameraCaptureSession) {
                            // close() may already have run its cleanup before session was
                            // assigned, so this session is closed here.
                            if (closed.get()) {
                                value.close()
                                return
                            }
                            session = value
                            try {
                                val request = device.createCaptureRequest(
                                    CameraDevice.TEMPLATE_PREVIEW,
                                ).apply {
                                    addTarget(surface!!)
                                    addTarget(reader!!.surface)
                                    set(CaptureRequest.CONTROL_AF_MODE, afMode)
                                }.build()
                                value.setRepeatingRequest(request, null, handler)
                                // AUTO focuses only when triggered, so one AF_TRIGGER_START
                                // capture is sent after the repeating request; the continuous
                                // modes need none.
                                if (afMode == CameraCharacteristics.CONTROL_AF_MODE_AUTO) {
                                    val trigger = device.createCaptureRequest(
                                        CameraDevice.TEMPLATE_PREVIEW,
                                    ).apply {
                                        addTarget(surface!!)
                                        addTarget(reader!!.surface)
                                        set(CaptureRequest.CONTROL_AF_MODE, afMode)
                                        set(
                                            CaptureRequest.CONTROL_AF_TRIGGER,
                                            CameraCharacteristics.CONTROL_AF_TRIGGER_START,
                                        )
                                    }.build()
                                    value.capture(trigger, null, handler)
                                }
                            } catch (e: Exception) {
                                fail()
                            }
                        }

                        override fun onConfigureFailed(value: CameraCaptureSession) {
                            value.close()
                            // With three sizes, a failure at index 0 tries 1, then 2, then reports
                            // failure.
                            if (index + 1 < sizes.size) {
                                configure(device, texture, sizes, index + 1, afMode)
                            } else {
                                fail()
                            }
                        }
                    },
                    handler,
                )
                // Returning here means the next-size fallback below runs only when
                // createCaptureSession threw synchronously.
                return
            } catch (e: Exception) {
                // Fall through and try the next stream size.
            }
        }
        if (index + 1 < sizes.size) configure(device, texture, sizes, index + 1, afMode) else fail()
    }

    private fun fail() {
        // Once closing has started, failures are not reported.
        if (closed.get()) return
        main.post {
            if (!closed.get()) {
                failure("Camera is unavailable. Check camera permission or add the key manually.")
            }
        }
    }

    fun close() {
        // compareAndSet makes repeated calls no-ops.
        if (closed.compareAndSet(false, true)) {
            // Cleanup is posted to the handler thread so it is serialized with camera callbacks
            // and frame handling that use the same fields.
            handler.post {
                runCatching { session?.close() }
                runCatching { camera?.close() }
                runCatching { reader?.close() }
                runCatching { surface?.release() }
                if (!opening.get()) {
                    thread.quitSafely()
                }
            }
        }
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture; close() releases the Surface
     * wrapped around it.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        close()
        return true
    }

    /**
     * Size changes are ignored; the stream size is fixed when the session is configured.
     */
    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, w: Int, h: Int) = Unit
    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
