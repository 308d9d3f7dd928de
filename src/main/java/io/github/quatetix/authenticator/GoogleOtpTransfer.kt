/*
 * Parses an otpauth-migration export URI into a list of validated OTP tokens plus batch metadata.
 * It checks the URI shape, extracts the single data parameter, Base64-decodes it (standard or
 * URL-safe alphabet), then reads the protobuf payload with Wire and converts each account record.
 * Field lookups go through one, so a repeated field is rejected instead of silently taking one
 * value. Total, index, batch id and a SHA-256 of the decoded bytes are returned so parts of a
 * multi-QR export can be matched. The decoded buffer is zeroed on every exit, success or error.
 */
package io.github.quatetix.authenticator

import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64

object GoogleOtpTransfer {
  fun parse(raw: String): OtpTransfer {
    // Appends "Nothing was imported." to every message passed to requireOtp.
    fun valid(value: Boolean, message: String) = requireOtp(value, "$message Nothing was imported.")

    valid(raw.length <= 16384 && raw.none { it.isISOControl() }, "The export QR is too large or contains invalid characters.")
    val uri = try { URI(raw) } catch (_: Exception) { throw OtpError("Invalid authenticator export QR code. Nothing was imported.") }
    valid(uri.scheme == "otpauth-migration" && uri.rawAuthority == "offline" && (uri.rawPath ?: "") in setOf("", "/") && uri.fragment == null,
      "Invalid Google export address. Scan the Transfer accounts QR.")
    val query = uri.rawQuery.orEmpty()
    valid(query.startsWith("data=") && '&' !in query, "The export must contain one data parameter.")
    val encoded = try {
      // Plus signs are escaped to %2B first so URLDecoder keeps them as Base64 characters instead
      // of spaces; "ab+c%3D" becomes "ab+c=".
      URLDecoder.decode(query.drop(5).replace("+", "%2B"), "UTF-8")
    } catch (_: Exception) {
      throw OtpError("Invalid authenticator export encoding. Nothing was imported.")
    }
    // Any '-' or '_' selects the URL-safe alphabet, after which '+' or '/' fail the character
    // check, so mixed alphabets are rejected.
    val urlSafe = encoded.any { it == '-' || it == '_' }
    val extra = if (urlSafe) "-_=" else "+/="
    valid(encoded.length <= 16384 && encoded.all { (it.isLetterOrDigit() && it.code < 128) || it in extra }, "Invalid authenticator export encoding.")
    val data = try {
      (if (urlSafe) Base64.getUrlDecoder() else Base64.getDecoder()).decode(encoded)
    } catch (_: Exception) {
      throw OtpError("Invalid authenticator export encoding. Nothing was imported.")
    }
    try {
      valid(data.size in 1..12288, "The decoded export is empty or too large.")
      val payload = Wire(data).fields()
      val version = parseNumber(payload, 2)
      valid(version in 0L..Int.MAX_VALUE.toLong(), "Invalid Google export version metadata.")
      val totalRaw = parseNumber(payload, 3)
      val indexRaw = parseNumber(payload, 4)
      // Protobuf omits zero values, so an absent batch size means a single QR and an absent index
      // means part 0.
      val total = if (totalRaw == 0L) 1 else totalRaw.toInt()
      val index = indexRaw.toInt()
      // The raw comparisons catch values altered by toInt; totalRaw 4294967297 truncates to total
      // 1 but fails totalRaw != total.
      valid(total in 1..20 && index in 0 until total && !(totalRaw != 0L && totalRaw != total.toLong()) && indexRaw == index.toLong(),
        "Invalid export batch metadata. Export at most 200 accounts across 20 QR codes and scan every part.")
      val accountFields = payload.filter { it.id == 1 }
      valid(accountFields.size in 1..200, "The QR must contain 1 to 200 accounts.")
      // Only OtpError is rewrapped, with a 1-based position: a failure in the third record reads
      // "Account 3 in this QR: ...".
      val accounts = accountFields.mapIndexed { accountIndex, field ->
        try {
          valid(field.bytes != null, "Invalid export account record.")
          val fields = Wire(field.bytes!!).fields()
          val type = numberOrZero(fields, 6)
          val counter = numberOrZero(fields, 7)
          // Accepts type 2, or type 0 only when the counter (field 7) is also 0.
          requireOtp(type == 2L || (type == 0L && counter == 0L),
            "This export contains HOTP or an unsupported account type. Export time-based (TOTP) accounts separately; nothing was imported.")
          // Code 0 (unset) and 1 both mean SHA1; for digits 0 or 1 mean 6 and 2 means 8.
          val algorithm = when (numberOrZero(fields, 4)) { 0L, 1L -> "SHA1"; 2L -> "SHA256"; 3L -> "SHA512"; else -> throw OtpError("Unsupported export algorithm. Nothing was imported.") }
          val digits = when (numberOrZero(fields, 5)) { 0L, 1L -> 6; 2L -> 8; else -> throw OtpError("Unsupported export digit count. Nothing was imported.") }
          val secret = one(fields, 1)?.bytes ?: throw OtpError("Missing authenticator secret.")
          requireOtp(secret.size in 10..128, "The account secret must contain 10 to 128 bytes. Export supported TOTP accounts separately; nothing was imported.")
          val issuer = text(fields, 3).trim()
          // An "issuer:" prefix is stripped from the account name, so issuer "Example" with name
          // "Example:user" gives "user".
          val account = text(fields, 2).trim().let { if (issuer.isNotEmpty() && it.startsWith("$issuer:")) it.drop(issuer.length + 1).trim() else it }
          OtpToken(issuer, account, encode32(secret), algorithm, digits).validate()
        } catch (error: OtpError) {
          throw OtpError("Account ${accountIndex + 1} in this QR: ${error.message}")
        }
      }
      val batchId = parseNumber(payload, 5)
      // Hashed before the finally clause zeroes data; the result is 64 lowercase hex characters.
      val hash = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
      return OtpTransfer(accounts, total, index, batchId, hash)
    } finally {
      data.fill(0)
    }
  }

  /**
   * number is set only for varint fields and bytes only for length-delimited ones; fixed-width
   * fields carry neither, so number and text lookups reject them as present but wrong-typed.
   */
  private class Field(val id: Int, val number: Long? = null, val bytes: ByteArray? = null)

  // Minimal protobuf wire-format reader.
  private class Wire(private val data: ByteArray) {
    /**
     * offset persists between calls and fields() consumes to the end, so each instance is read
     * once.
     */
    private var offset = 0

    private fun error(): Nothing = throw OtpError("Malformed authenticator export. Nothing was imported.")

    /**
     * Varint decoding, 7 bits per byte, low group first, high bit meaning more follow; bytes 0x96
     * 0x01 give 22 + (1 shl 7) = 150. The tenth byte may only be 0 or 1 since just one of 64 bits
     * remains.
     */
    private fun number(): Long {
      var result = 0L
      repeat(10) { index ->
        if (offset >= data.size) error()
        val byte = data[offset++].toInt() and 0xff
        if (index == 9 && byte > 1) error()
        result = result or ((byte and 0x7f).toLong() shl (index * 7))
        if (byte < 0x80) return result
      }
      error()
    }

    fun fields(): List<Field> {
      val result = mutableListOf<Field>()
      while (offset < data.size) {
        // Caps the list at 1600 fields per message.
        if (result.size >= 200 * 8) error()
        val tag = number()
        val field = (tag ushr 3).toInt()
        // The tag must be positive and its field number in 1..0x1fffffff.
        if (tag <= 0 || field == 0 || (tag ushr 3) > 0x1fffffff) error()
        // Low three tag bits: 0 varint, 2 length-delimited, 1 and 5 fixed 64/32-bit skipped
        // keeping only the id; group and unknown types are rejected.
        when ((tag and 7L).toInt()) {
          0 -> result += Field(field, number = number())
          2 -> {
            val length = number()
            // Negative catches varints above Long.MAX_VALUE; the bound keeps the length within the
            // remaining bytes so toInt cannot truncate.
            if (length < 0 || length > data.size - offset) error()
            result += Field(field, bytes = data.copyOfRange(offset, offset + length.toInt()))
            offset += length.toInt()
          }
          1 -> { if (8 > data.size - offset) error(); offset += 8; result += Field(field) }
          5 -> { if (4 > data.size - offset) error(); offset += 4; result += Field(field) }
          else -> error()
        }
      }
      return result
    }
  }

  private fun one(fields: List<Field>, id: Int): Field? {
    val matches = fields.filter { it.id == id }
    requireOtp(matches.size <= 1, "Repeated export field. Nothing was imported.")
    return matches.firstOrNull()
  }

  /**
   * Absent yields the default (or 0 below); present but not a varint raises an error.
   */
  private fun parseNumber(fields: List<Field>, id: Int, default: Long = 0L) = one(fields, id)?.number ?: if (one(fields, id) == null) default else throw OtpError("Invalid export number.")
  private fun numberOrZero(fields: List<Field>, id: Int) = one(fields, id)?.number ?: if (one(fields, id) == null) 0L else throw OtpError("Invalid export number.")
  private fun text(fields: List<Field>, id: Int): String {
    // Absent yields an empty string; the decoder reports malformed UTF-8 instead of substituting
    // characters, so bad bytes throw.
    val bytes = one(fields, id)?.bytes ?: if (one(fields, id) == null) return "" else throw OtpError("Invalid export account name.")
    return try {
      Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: Exception) {
      throw OtpError("Invalid authenticator account name.")
    }
  }

  // Unpadded Base32 encoding of the raw secret.
  private fun encode32(bytes: ByteArray): String {
    // Each byte is shifted into value and 5-bit groups are emitted from the top; masking keeps
    // only leftover bits, so value stays under 13 bits. One byte 0xFF gives index 31 ('7'), then 3
    // leftover bits padded to 11100 = 28 ('4'): "74".
    var value = 0
    var bits = 0
    val output = StringBuilder()
    for (byte in bytes) {
      value = (value shl 8) or (byte.toInt() and 0xff)
      bits += 8
      while (bits >= 5) {
        bits -= 5
        output.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[(value shr bits) and 31])
      }
      value = value and ((1 shl bits) - 1)
    }
    if (bits > 0) output.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[(value shl (5 - bits)) and 31])
    return output.toString()
  }
}
