/*
 * Picks camera stream sizes, copies a crop of a luma plane into packed bytes, and decodes QR text
 * from a luminance source or an encoded image file. decodeQrImage turns the file's pixels into an
 * RGBLuminanceSource and passes it to decodeSingleQrImage. The size and luma functions stand
 * alone, and nothing is kept between calls.
 */
package io.github.quatetix.authenticator

import android.graphics.BitmapFactory
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.nio.ByteBuffer

/**
 * QR helpers independent of the camera. An image holding more than one different QR code is
 * refused.
 */

internal fun qrStreamSizes(
    yuv: List<QrSize>,
    preview: List<QrSize>,
): List<QrSize> {
    val common = yuv.intersect(preview.toSet())
    val usable = common.filter { it.width > 0 && it.height > 0 && it.area <= 2764800L }
    // For each cap on the longer side, the largest-area size that fits wins. For example, usable
    // sizes 1920x1080 and 1280x720 give [1920x1080, 1280x720], since nothing fits 640. distinct
    // drops a size that wins more than one cap.
    val targets = listOf(1920, 1280, 640).mapNotNull { maximum ->
        usable.filter { it.width.coerceAtLeast(it.height) <= maximum }.maxByOrNull { it.area }
    }.distinct()
    if (targets.isNotEmpty()) return targets
    // When nothing fits even the 1920 cap, this falls back to the smallest usable size, or to an
    // empty list if there is none.
    return usable.minByOrNull { it.area }?.let { listOf(it) } ?: emptyList()
}

internal fun qrLuma(
    buffer: ByteBuffer,
    rowStride: Int,
    pixelStride: Int,
    imageWidth: Int,
    imageHeight: Int,
    left: Int,
    top: Int,
    width: Int,
    height: Int,
): ByteArray {
    // The crop must be non-empty, lie inside the image and stay under the same pixel cap as the
    // stream sizes.
    require(rowStride > 0 && pixelStride > 0 && width > 0 && height > 0 && left >= 0 && top >= 0)
    require(left.toLong() + width <= imageWidth && top.toLong() + height <= imageHeight)
    require(height.toLong() * width <= 2_764_800L)
    val base = buffer.position().toLong()
    val firstOffset = base + top.toLong() * rowStride + left.toLong() * pixelStride
    require(firstOffset >= buffer.position())
    // Offsets only rise with row and column, so bounding the last byte read bounds every read and
    // makes the later toInt calls safe.
    val lastOffset = firstOffset + (height - 1L) * rowStride + (width - 1L) * pixelStride
    require(lastOffset < buffer.limit())
    val out = ByteArray(width * height)
    // A duplicate has its own position, so the caller's buffer position stays unchanged.
    val reader = buffer.duplicate()
    for (row in 0 until height) {
        val rowStart = (firstOffset + row * rowStride.toLong()).toInt()
        if (pixelStride == 1) {
            reader.position(rowStart)
            reader.get(out, row * width, width)
        } else {
            for (column in 0 until width) {
                out[row * width + column] = reader.get(rowStart + column * pixelStride)
            }
        }
    }
    return out
}

internal fun decodeSingleQrImage(source: LuminanceSource): String {
    // The inverted variant lets light-on-dark codes decode.
    for (candidate in listOf(source, source.invert())) {
        try {
            val bitmap = BinaryBitmap(HybridBinarizer(candidate))
            val results = QRCodeMultiReader().decodeMultiple(
                bitmap,
                mapOf(DecodeHintType.TRY_HARDER to true),
            )
            val payloads = results.map { it.text }.distinct()
            if (payloads.isNotEmpty()) {
                // Several different codes, or text over 16384 chars, throw here. The exception is
                // not caught, so the inverted variant is not tried.
                require(payloads.size == 1 && payloads[0].length <= 16 * 1024)
                return payloads[0]
            }
        } catch (_: NotFoundException) {
            // No QR code in this variant; try the next one.
        }
    }
    throw IllegalArgumentException("No readable QR code")
}

/**
 * Decodes one chosen image file. An unreadable image or one without a single clear code throws;
 * the pixel copy is wiped afterwards.
 */
internal fun decodeQrImage(bytes: ByteArray): String {
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalArgumentException("Unreadable image")
    val pixels = IntArray(bitmap.width * bitmap.height)
    try {
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return decodeSingleQrImage(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
    } finally {
        // The pixels are wiped even when decoding throws.
        pixels.fill(0)
        bitmap.recycle()
    }
}
