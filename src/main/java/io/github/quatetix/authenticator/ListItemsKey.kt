package io.github.quatetix.authenticator

// Maps a list index to the key of the row at that index.
class ListItemsKey(
    private val key: (row: TokenRow) -> Any,
    private val items: List<TokenRow>,
) : (Int) -> Any {
    /**
     * Each key must be unique across items, or the lazy list throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
