/*
 * Gathers the parts of one multi-QR export by part index and releases their tokens only once all
 * parts are in; clear resets it for another export.
 */
package io.github.quatetix.authenticator

class OtpImport {
    private val parts = mutableMapOf<Int, OtpTransfer>()
    val received get() = parts.size
    val expected get() = parts.values.firstOrNull()?.size ?: 0
    val complete get() = expected > 0 && received == expected
    /**
     * Tokens come out in part-index order; an incomplete import yields an empty list.
     */
    val tokens: List<OtpToken> get() = if (complete) parts.toSortedMap().values.flatMap { it.tokens } else emptyList()

    @Throws(OtpError::class)
    fun add(raw: String) {
        val transfer = GoogleOtpTransfer.parse(raw)
        val stored = parts.values.firstOrNull()
        requireOtp(
            stored == null || (stored.batch == transfer.batch && stored.size == transfer.size),
            "This QR belongs to another export. Cancel the current import before starting another.",
        )
        parts[transfer.index]?.let {
            requireOtp(it.fingerprint == transfer.fingerprint, "This QR conflicts with a scanned export part. Cancel and export the accounts again.")
        }
        // Counts tokens without the part at this index, so rescanning a part is not counted twice.
        requireOtp(parts.values.filterNot { it.index == transfer.index }.sumOf { it.tokens.size } + transfer.tokens.size <= 200, "Import at most 200 accounts at a time.")
        parts[transfer.index] = transfer
    }
    fun clear() = parts.clear()
    override fun toString() = "OtpImport(redacted)"
}
