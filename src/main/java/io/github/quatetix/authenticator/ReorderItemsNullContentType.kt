package io.github.quatetix.authenticator

// Default content type: every row gets a null content type.
object ReorderItemsNullContentType : (TokenRow) -> Any? {
    /**
     * A null type for every row makes all rows share one content type for reuse.
     */
    override fun invoke(row: TokenRow): Any? = null
}
