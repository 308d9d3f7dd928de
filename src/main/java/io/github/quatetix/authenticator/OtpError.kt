/*
 * Plain exception whose message describes why an export was rejected.
 */
package io.github.quatetix.authenticator

class OtpError(message: String) : Exception(message)
