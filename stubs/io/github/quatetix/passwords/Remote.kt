// Stand-in for the vault engine (outside code that can't be had); it does the real work.
package io.github.quatetix.passwords

import java.io.IOException
import java.net.HttpRetryException
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64

// A refusal with a readable message; the engine turns it into ok = false.
internal class Refusal(message: String) : Exception(message)

internal fun refuse(message: String): Nothing = throw Refusal(message)

/**
 * One KDBX file on a WebDAV (or plain HTTP) server: GET and PUT with Basic auth.
 */
internal class Remote(val url: String, user: String, password: String) {
    private val auth = if (user.isEmpty() && password.isEmpty()) null
        else "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
    private val address = try { URI(url.trim()).toURL() } catch (_: Exception) { null }
        ?.takeIf { it.protocol in setOf("http", "https") && it.host.isNotEmpty() }
        ?: refuse("Enter an http:// or https:// WebDAV address.")

    // The file and its ETag, or null when nothing is there.
    fun get(): Pair<ByteArray, String?>? = call("GET") {
        when (responseCode) {
            200 -> inputStream.use { it.readBytes() } to getHeaderField("ETag")
            404 -> null
            else -> status(responseCode)
        }
    }

    // If-Match / If-None-Match guard the write on servers that honour them.
    fun put(bytes: ByteArray, etag: String?, create: Boolean) = call("PUT") {
        doOutput = true
        setFixedLengthStreamingMode(bytes.size)
        setRequestProperty("Content-Type", "application/octet-stream")
        if (etag != null) setRequestProperty("If-Match", etag)
        if (create) setRequestProperty("If-None-Match", "*")
        outputStream.use { it.write(bytes) }
        if (responseCode == 412) refuse(if (create) "A vault already exists at that WebDAV address." else CHANGED)
        if (responseCode !in 200..299) status(responseCode)
    }

    private fun <T> call(method: String, block: HttpURLConnection.() -> T): T {
        val connection = address.openConnection() as HttpURLConnection
        return try {
            connection.run {
                requestMethod = method; connectTimeout = 5_000; readTimeout = 10_000; useCaches = false
                instanceFollowRedirects = false
                auth?.let { setRequestProperty("Authorization", it) }
                block()
            }
        } catch (failure: HttpRetryException) { status(failure.responseCode())
        } catch (_: IOException) { refuse("The WebDAV server could not be reached. Saved codes remain available offline.")
        } finally { connection.disconnect() }
    }

    companion object { const val CHANGED = "The WebDAV vault changed during the sync. Sync again." }

    private fun status(code: Int): Nothing = refuse(when (code) {
        401, 403 -> "The WebDAV server refused the user name or password."
        else -> "The WebDAV server answered HTTP $code."
    })
}
