package io.github.quatetix.authenticator

// Default content type: every row gets a null content type.
object ListItemsNullContentType : (TokenRow) -> Any? {
    /**
     * Every row gets a null content type, so all rows share one reuse pool.
     */
    override fun invoke(row: TokenRow): Any? = null
}
