package io.github.quatetix.authenticator

import io.github.quatetix.passwords.Login

/**
 * Row of the token list; toString keeps the login and token out of logs.
 */
class TokenRow(val login: Login, val token: OtpToken) {
    /**
     * Fixed text, so string templates and logging never expose login or token.
     */
    override fun toString(): String = "TokenRow(redacted)"
}
