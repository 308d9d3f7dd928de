package io.github.quatetix.authenticator

// Maps a list index to the content type of the row at that index.
class CardItemsContentType(
    private val contentType: (row: TokenRow) -> Any?,
    private val items: List<TokenRow>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, so the list's item count must equal items.size.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
