// Stand-in for the vault engine (outside code that can't be had); it does the real work.
package io.github.quatetix.passwords

/**
 * One vault entry. A blank id saves as a new entry; revision changes on every save.
 */
data class Login(
    val id: String = "",
    val title: String = "",
    val username: String = "",
    val password: String = "",
    val url: String = "",
    val notes: String = "",
    val trashed: Boolean = false,
    val revision: String = "",
) {
    // Keeps the secret and notes out of logs.
    override fun toString() = "Login(id=$id)"

    // Same contents, whatever the revision.
    internal fun sameAs(other: Login) = copy(revision = "") == other.copy(revision = "")
}

/**
 * One engine call. Only action is required; each action reads the fields it needs.
 */
data class Request(
    val action: String,
    val password: String = "",
    val password2: String = "",
    val login: Login? = null,
    val trash: Boolean = false,
    val id: String = "",
    val importData: String = "",
    val remote: String = "",
    val username: String = "",
    val transportPassword: String = "",
    val resolution: String = "",
) {
    // Keeps passphrases and import data out of logs.
    override fun toString() = "Request($action)"
}

/**
 * A staged CSV import; import_commit takes its token as the request id.
 */
class ImportReview(val token: String)

/**
 * Every reply carries the vault's true exists/unlocked state. Reply() means no vault, locked.
 */
data class Reply(
    val ok: Boolean = true,
    val message: String = "",
    val exists: Boolean = false,
    val unlocked: Boolean = false,
    val conflicts: Int = 0,
    val entries: List<Login> = emptyList(),
    val entry: Login? = null,
    val blob: String = "",
    val importReview: ImportReview? = null,
)
