// Stand-in for the vault engine (outside code that can't be had); it does the real work.
package io.github.quatetix.passwords

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.linguafranca.pwdb.SerializableDatabase
import org.linguafranca.pwdb.kdbx.KdbxCreds
import org.linguafranca.pwdb.kdbx.KdbxHeader
import org.linguafranca.pwdb.kdbx.KdbxStreamFormat
import org.linguafranca.pwdb.security.StreamEncryptor
import org.w3c.dom.Element

/**
 * KDBX 4 through KeePassJava2's KDBX layer (header, KDF, cipher, HMAC blocks, inner stream); the
 * XML is handled here in one pass, as its DOM wrapper runs an XPath query per field (quadratic).
 * id is the entry UUID, revision a custom string field, trashed entries are in the recycle bin.
 */
internal object Kdbx {
    private const val REVISION = "AuthenticatorRevision"
    // Argon2d, 16 MiB, 2 passes: about 50 ms per key derivation here.
    private const val MEMORY = 16L shl 20
    private val ROOT = UUID.fromString("6a1d3c52-0b8e-4a51-9b0e-3f4c2a7d9e10")
    private val BIN = UUID.fromString("6a1d3c52-0b8e-4a51-9b0e-3f4c2a7d9e11")

    fun creds(passphrase: String) = KdbxCreds(passphrase.toByteArray())

    fun encode(logins: List<Login>, creds: KdbxCreds): ByteArray =
        ByteArrayOutputStream().also { KdbxStreamFormat(Header(true)).save(Xml(logins), creds, it) }.toByteArray()

    // Throws on a wrong passphrase or a damaged file.
    fun decode(bytes: ByteArray, creds: KdbxCreds): List<Login> =
        Xml(emptyList()).also { KdbxStreamFormat(Header(false)).load(it, creds, bytes.inputStream()) }.logins

    fun newId() = UUID.randomUUID().toString()

    // A fresh header per file that derives the key once, where the library asks three times.
    private class Header(save: Boolean) : KdbxHeader(if (save) 4 else 3) {
        private var derived: Pair<ByteArray, ByteArray>? = null

        init { if (save) { kdfParameters.putULong("M", MEMORY); kdfParameters.putULong("I", 2) } }

        override fun getTransformedKeyDigest(digest: ByteArray): ByteArray =
            derived?.takeIf { it.first.contentEquals(digest) }?.second
                ?: super.getTransformedKeyDigest(digest).also { derived = digest.copyOf() to it }
    }

    // Protected values pass through the inner stream cipher in document order, both ways.
    private class Xml(var logins: List<Login>) : SerializableDatabase {
        private var cipher: StreamEncryptor? = null
        private var hash: ByteArray? = null

        override fun getEncryption() = cipher
        override fun setEncryption(encryption: StreamEncryptor?) { cipher = encryption }
        override fun getHeaderHash() = hash
        override fun setHeaderHash(hash: ByteArray?) { this.hash = hash }
        // Attachments are not kept.
        override fun addBinary(index: Int, payload: ByteArray?) {}
        override fun getBinary(index: Int) = ByteArray(0)
        override fun getBinaryCount() = 0

        override fun save(out: OutputStream) {
            val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><KeePassFile><Meta>")
                .append("<Generator>Authenticator</Generator><DatabaseName>Authenticator</DatabaseName>")
                .append("<RecycleBinEnabled>True</RecycleBinEnabled><RecycleBinUUID>${b64(BIN)}</RecycleBinUUID></Meta>")
                .append("<Root><Group><UUID>${b64(ROOT)}</UUID><Name>Authenticator</Name>")
            logins.filterNot { it.trashed }.forEach { xml.entry(it) }
            xml.append("<Group><UUID>${b64(BIN)}</UUID><Name>Recycle Bin</Name>")
            logins.filter { it.trashed }.forEach { xml.entry(it) }
            out.write(xml.append("</Group></Group></Root></KeePassFile>").toString().toByteArray())
        }

        private fun StringBuilder.entry(login: Login) {
            append("<Entry><UUID>${b64(UUID.fromString(login.id))}</UUID>")
            for ((key, value) in listOf("Title" to login.title, "UserName" to login.username, "Password" to login.password,
                    "URL" to login.url, "Notes" to login.notes, REVISION to login.revision)) append("<String><Key>$key</Key>").append(
                if (key != "Password") "<Value>${escape(value)}"
                else "<Value Protected=\"True\">" + Base64.getEncoder().encodeToString(cipher!!.encrypt(value.toByteArray()))
            ).append("</Value></String>")
            append("</Entry>")
        }

        override fun load(input: InputStream): SerializableDatabase {
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
            // Collected first: editing the tree would restart the live node list at every step.
            val all = doc.getElementsByTagName("*")
            (0 until all.length).map { all.item(it) as Element }.filter { it.getAttribute("Protected").equals("True", true) }.forEach {
                it.textContent = String(cipher!!.decrypt(Base64.getDecoder().decode(it.textContent.trim())), Charsets.UTF_8)
            }
            val meta = doc.documentElement.child("Meta")
            hash = meta?.child("HeaderHash")?.textContent?.trim()?.let { Base64.getDecoder().decode(it) }
            // KeePass writes RecycleBinUUID; KeePassJava2's DOM writer adds RecycleBinUuid.
            val bin = listOf("RecycleBinUUID", "RecycleBinUuid").mapNotNull { meta?.child(it)?.textContent?.trim() }
            logins = doc.documentElement.child("Root")?.child("Group")?.let { walk(it, false, bin) }.orEmpty()
            return this
        }

        // Entries of this group and its subgroups; History entries are not walked.
        private fun walk(group: Element, trashed: Boolean, bin: List<String>): List<Login> = group.children("Entry").map { e ->
            val fields = e.children("String").associate { it.child("Key")?.textContent.orEmpty() to it.child("Value")?.textContent.orEmpty() }
            val id = ByteBuffer.wrap(Base64.getDecoder().decode(e.child("UUID")!!.textContent.trim())).let { UUID(it.long, it.long) }
            Login(id.toString(), fields["Title"].orEmpty(), fields["UserName"].orEmpty(), fields["Password"].orEmpty(),
                fields["URL"].orEmpty(), fields["Notes"].orEmpty(), trashed, fields[REVISION].orEmpty())
        } + group.children("Group").flatMap { walk(it, trashed || it.child("UUID")?.textContent?.trim() in bin, bin) }
    }

    private fun Element.children(name: String) =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }

    private fun Element.child(name: String) = children(name).firstOrNull()

    private fun b64(uuid: UUID): String = Base64.getEncoder().encodeToString(
        ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array())

    // \r is kept as a reference (parsers fold CRLF); other controls XML 1.0 cannot hold are dropped.
    private fun escape(value: String) = buildString {
        for (c in value) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '\r' -> append("&#13;")
            else -> if (c in ' '..'\uFFFD' || c == '\t' || c == '\n') append(c)
        }
    }
}
