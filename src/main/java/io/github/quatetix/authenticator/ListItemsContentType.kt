package io.github.quatetix.authenticator

// Maps a list index to the content type of the row at that index.
class ListItemsContentType(
    private val contentType: (row: TokenRow) -> Any?,
    private val items: List<TokenRow>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
