/*
 * Decodes a QR code from luminance data, trying a hybrid binarizer first and a global-histogram
 * binarizer second, both through one reused reader configured once with hints.
 */
package io.github.quatetix.authenticator

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer

/**
 * Bounded ZXing QR decoding, including inverted contrast, with a globally-binarized retry
 * after the hybrid binarizer fails.
 */
class AuthQrDecoder {
    private val reader: MultiFormatReader = MultiFormatReader().apply {
        setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.ALSO_INVERTED to true,
        ))
    }

    fun decode(source: LuminanceSource): String? {
        for (globalHistogram in listOf(false, true)) {
            try {
                val bitmap = BinaryBitmap(if (globalHistogram) GlobalHistogramBinarizer(source) else HybridBinarizer(source))
                // Text longer than 16384 characters yields null without trying the second
                // binarizer.
                return reader.decodeWithState(bitmap).text.takeIf { it.length <= 16384 }
            } catch (_: ReaderException) {
                continue
            } finally {
                // Runs after both success and failure, clearing the state decodeWithState keeps
                // between calls on this shared reader.
                reader.reset()
            }
        }
        return null
    }
}
