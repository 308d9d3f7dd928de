package io.github.quatetix.authenticator

/**
 * Exact RFC 4648 Base32 decoding.
 *
 * A maliciously huge secret is rejected before it is copied or normalized.
 * The decoder never returns a partial secret after invalid padding or
 * a noncanonical zero-bit span.
 */
object Base32 {
    private const val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun canonical(value: String): String {
        // This check runs on the raw input, before filtering or uppercasing copies it.
        requireOtp(value.length <= 1024 && value.all { it.code < 0x80 },
            "Use an ASCII Base32 secret no longer than 1024 characters.")
        val cleaned = value.filterNot { it == ' ' || it == '-' || it == '\n' || it == '\r' || it == '\t' }.uppercase()
        val payload = cleaned.trimEnd('=')
        val partial = payload.length % 8
        // A remainder of 1, 3 or 6 characters cannot end on a byte. Padding is either absent or
        // complete, so 4 payload characters need exactly 4 '=' characters.
        requireOtp(payload.isNotEmpty() && payload.all { it in alphabet } && partial in listOf(0, 2, 4, 5, 7) &&
                (cleaned == payload || cleaned.length % 8 == 0 && cleaned.length - payload.length == (8 - partial) % 8),
            "Enter a valid Base32 secret.")
        return payload
    }

    fun decode(value: String): ByteArray {
        val chars = canonical(value)
        // Leftover bits are dropped: 7 characters are 35 bits, which gives 4 bytes.
        val output = ByteArray(chars.length * 5 / 8); var buffer = 0; var bits = 0; var index = 0
        for (character in chars) {
            buffer = buffer shl 5 or alphabet.indexOf(character); bits += 5
            if (bits >= 8) { bits -= 8; output[index++] = (buffer shr bits).toByte(); buffer = buffer and ((1 shl bits) - 1) }
        }
        // Nonzero leftover bits mean the last character is noncanonical. The bytes are zeroed
        // before the throw.
        if (buffer != 0) { output.fill(0); throw OtpError("Noncanonical Base32 secret.") }
        return output
    }
}
