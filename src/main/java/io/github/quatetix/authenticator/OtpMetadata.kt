/*
 * Serializable per-token settings: only issuer is required, and the rest default to six-digit,
 * 30-second SHA1 TOTP.
 */
package io.github.quatetix.authenticator

import kotlinx.serialization.Serializable

@Serializable class OtpMetadata(
    val auroraAuthenticator: Int = 1,
    val kind: String = "totp",
    val issuer: String,
    val algorithm: String = "SHA1",
    val digits: Int = 6,
    val period: Int = 30,
)
