package io.github.quatetix.authenticator

import io.github.quatetix.passwords.Login

import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

class OtpToken(
    val issuer: String,
    val account: String,
    val secret: String,
    val algorithm: String = "SHA1",
    val digits: Int = 6,
    val period: Int = 30,
) {
    /**
     * A blank issuer falls back to the account name, which validate requires to be non-blank.
     */
    val title get() = issuer.ifBlank { account }

    fun validate() = apply {
        requireOtp(
            account.isNotBlank() && account.length <= 256 && issuer.length <= 128 && (account + issuer).none(Char::isISOControl),
            "Enter an account and keep the issuer/account names within their limits.",
        )
        requireOtp(
            algorithm in listOf("SHA1", "SHA256", "SHA512") && digits in listOf(6, 8) && period in 15..120,
            "Use SHA1/SHA256/SHA512, 6 or 8 digits and a period from 15 to 120 seconds.",
        )
        // The decoded array is zero-filled in finally, so it is cleared whether or not the size
        // check passes.
        val bytes = Base32.decode(secret)
        try {
            requireOtp(bytes.size in 10..128, "The secret must decode to between 10 and 128 bytes.")
        } finally {
            bytes.fill(0)
        }
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun code(seconds: Long): String {
        requireOtp(seconds >= 0, "Check the device date and time.")
        val key = Base32.decode(secret)
        try {
            val mac = Mac.getInstance("Hmac$algorithm")
            mac.init(SecretKeySpec(key, "Hmac$algorithm"))
            // The counter is whole periods since the epoch as a big-endian 8-byte value; at 59
            // seconds with a 30-second period it is 1.
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(seconds / period).array())
            try {
                // Dynamic truncation: the low nibble of the last byte selects a 4-byte window.
                val offset = hash.last().toInt() and 0x0f
                // Masking the sign bit keeps a non-negative 31-bit value. SHA1 gives 20 bytes, so
                // offset 15 still reads bytes 15 to 18 inside the hash.
                val value =
                    ByteBuffer.wrap(hash, offset, 4).int and Int.MAX_VALUE
                val modulus = if (digits == 8) 100_000_000L else 1_000_000L
                // With six digits the value is taken mod 1,000,000 and left-padded with zeros, so
                // 1234 becomes 001234.
                return (value % modulus).toString().padStart(digits, '0')
            } finally {
                hash.fill(0)
            }
        } finally {
            key.fill(0)
        }
    }

    fun login(previous: Login? = null): Login {
        validate()
        // Keeps the previous entry's id and revision when one is given, and stores the canonical
        // secret with the settings as JSON notes.
        return Login(previous?.id.orEmpty(),
            title, account, Base32.canonical(secret), "",
            format.encodeToString(OtpMetadata(issuer = issuer, algorithm = algorithm, digits = digits, period = period)),
            revision = previous?.revision.orEmpty())
    }

    /**
     * Issuer and account are ignored; tokens match when their canonical secrets and HMAC settings
     * agree.
     */
    fun equivalent(other: OtpToken) = Base32.canonical(secret) == Base32.canonical(other.secret) &&
        algorithm == other.algorithm && digits == other.digits && period == other.period
    override fun toString() = "OtpToken(redacted)"

    companion object {
        const val MANIFEST_NOTES =
            "{\"auroraAuthenticator\":1,\"kind\":\"manifest\"}"

        fun manifest() = Login(
            title = "Aurora Authenticator",
            username = "__aurora_authenticator_v1__",
            notes = MANIFEST_NOTES,
        )

        /**
         * Matches only the exact marker username and notes together with an empty password.
         */
        fun isManifest(login: Login) = login.username == "__aurora_authenticator_v1__" &&
            login.notes == MANIFEST_NOTES && login.password.isEmpty()

        fun from(login: Login): OtpToken {
            val metadata = try {
                // The metadata keys must be exactly this set, so a missing or extra key is refused
                // before decoding.
                val fields = format.parseToJsonElement(login.notes).jsonObject.keys
                requireOtp(
                    fields == setOf("auroraAuthenticator", "kind", "issuer", "algorithm", "digits", "period"),
                    "Unsupported account metadata.",
                )
                format.decodeFromString<OtpMetadata>(login.notes)
            } catch (_: Exception) {
                throw OtpError("This vault contains an unsupported entry. Use a separate Authenticator vault.")
            }
            requireOtp(
                metadata.auroraAuthenticator == 1 && metadata.kind == "totp" &&
                    login.url.isEmpty(),
                "Unsupported authenticator entry; original kept.",
            )
            return OtpToken(metadata.issuer, login.username, login.password,
                metadata.algorithm, metadata.digits, metadata.period).validate()
        }

        fun parse(raw: String): OtpToken {
            requireOtp(raw.length <= 4096 && raw.none(Char::isISOControl),
                "Invalid or oversized authenticator QR code.")
            val uri = try { URI(raw.trim()) } catch (_: Exception) {
                throw OtpError("Choose a valid otpauth://totp QR code.")
            }
            val path = uri.rawPath
            requireOtp(uri.scheme == "otpauth" && uri.rawAuthority == "totp" && uri.fragment == null &&
                path != null && path.startsWith('/'),
                "Use a valid time-based otpauth://totp setup code. HOTP setup codes are not supported.")
            val query = mutableMapOf<String, String>()
            // A URI with no query yields one empty part, which has no '=' and fails the pair
            // check.
            uri.rawQuery.orEmpty().split('&').forEach { part ->
                val pair = part.split('=', limit = 2)
                requireOtp(pair.size == 2, "Invalid QR parameters.")
                val key = pair[0].decode()
                requireOtp(key in setOf("secret", "issuer", "algorithm", "digits", "period") && key !in query,
                    "Unsupported or repeated QR parameters.")
                query[key] = pair[1].decode()
            }
            // The path '/Example:alice' gives issuer 'Example' and account 'alice'; without a
            // colon the whole label is the account.
            val label = uri.rawPath.drop(1).decode()
            val parts = label.split(':', limit = 2)
            val labelIssuer = if (parts.size == 2) parts[0].trim() else ""
            val issuer = query["issuer"]?.trim() ?: labelIssuer
            requireOtp(labelIssuer.isEmpty() || issuer == labelIssuer,
                "QR issuer and account label disagree.")
            return OtpToken(
                issuer,
                (if (parts.size == 2) parts[1] else label).trim(),
                Base32.canonical(query["secret"].orEmpty()),
                query["algorithm"]?.uppercase() ?: "SHA1",
                query.int("digits", 6),
                query.int("period", 30),
            ).validate()
        }

        private fun String.decode() = try {
            // URLDecoder turns '+' into a space; rewriting it as %2B keeps a literal plus.
            URLDecoder.decode(replace("+", "%2B"), Charsets.UTF_8.name())
        } catch (_: Exception) {
            throw OtpError("Invalid QR encoding.")
        }

        private fun Map<String, String>.int(key: String, fallback: Int) =
            get(key)?.toIntOrNull() ?: if (get(key) == null) fallback else throw OtpError("Invalid $key.")
    }
}
