/*
 * Builds a CSV byte array of logins from tokens, with the header
 * Title,URL,Username,Password,Notes, CRLF row breaks and every field quoted; it also holds a
 * shared JSON format and a check that throws OtpError.
 */
package io.github.quatetix.authenticator

import kotlinx.serialization.json.Json

internal val format = Json { encodeDefaults = true; ignoreUnknownKeys = false }

internal fun requireOtp(condition: Boolean, message: String) {
    if (!condition) throw OtpError(message)
}

// Doubles embedded quotes and wraps the field in quotes.
private fun quoteCsvField(value: String): String {
    val escaped = value.replace("\"", "\"\"")
    return "\"$escaped\""
}

fun otpImportCsv(tokens: List<OtpToken>): ByteArray {
    val records = tokens.map { token ->
        val login = token.login()
        // The URL column stays empty in every row.
        listOf(login.title, "", login.username, login.password, login.notes)
    }
    val content = "Title,URL,Username,Password,Notes\r\n" + records.joinToString("\r\n") { row -> row.joinToString(",", transform = ::quoteCsvField) }
    return content.encodeToByteArray()
}
