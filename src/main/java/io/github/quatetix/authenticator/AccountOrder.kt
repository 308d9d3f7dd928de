/*
 * Persists a user-chosen order of token rows as a JSON list of login ids. sorted ranks rows by
 * that list; move shifts one row a single step and saves the new order.
 */
package io.github.quatetix.authenticator

import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class AccountOrder(private val prefs: SharedPreferences) {
    private val key = "account-order-v1"
    private fun saved(): List<String> = try {
        Json.decodeFromString(ListSerializer(String.serializer()), prefs.getString(key, "[]") ?: "[]").distinct()
    } catch (e: Exception) {
        emptyList()
    }

    fun sorted(rows: List<TokenRow>): List<TokenRow> {
        val ranks = saved().withIndex().associate { it.value to it.index }
        // Stable sort: unsaved ids share Int.MAX_VALUE and keep their incoming order at the end.
        return rows.sortedBy { ranks[it.login.id] ?: Int.MAX_VALUE }
    }
    fun move(rows: List<TokenRow>, id: String, offset: Int): List<TokenRow> {
        val from = rows.indexOfFirst { it.login.id == id }
        val to = from + offset
        if (offset !in listOf(-1, 1) || from < 0 || to !in rows.indices) return rows
        val items = rows.toMutableList().also { it.add(to, it.removeAt(from)) }
        val ids = items.map { it.login.id }
        // Saved ids not among the current rows stay appended after them.
        prefs.edit().putString(key, Json.encodeToString(ListSerializer(String.serializer()), ids + saved().filterNot(ids::contains))).apply()
        return items
    }
}
