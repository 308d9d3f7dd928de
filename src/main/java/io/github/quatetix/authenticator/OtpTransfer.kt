/*
 * Holds a token list with size, index, batch and fingerprint values, redacted in toString.
 */
package io.github.quatetix.authenticator

class OtpTransfer(val tokens: List<OtpToken>, val size: Int, val index: Int,
    val batch: Long, val fingerprint: String) {
    override fun toString() = "OtpTransfer(redacted)"
}
