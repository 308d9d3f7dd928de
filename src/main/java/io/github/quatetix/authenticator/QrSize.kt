/*
 * Stream dimensions; area is a Long so large products cannot overflow Int.
 */
package io.github.quatetix.authenticator

/** Camera output dimensions. */
internal data class QrSize(val width: Int, val height: Int) {
    val area: Long get() = width.toLong() * height
}
