package io.github.quatetix.authenticator

// Maps a list index to the key of the row at that index.
class ReorderItemsKey(
    private val key: (row: TokenRow) -> Any,
    private val items: List<TokenRow>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, because lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int) = key(items[index])
}
