/*
 * Encrypts each password with its own AES-256-GCM key held in the Android Keystore and saves it as
 * a small JSON record (version, IV, ciphertext, all text) in one file per identity under the
 * directory. store creates the key on first use, lookup needs both the key and the file, and
 * delete removes both. The identity is fed in as associated data, so a record only decrypts under
 * the identity it was written for. The three public methods are synchronized on the instance, so a
 * store, lookup and delete never interleave.
 */
package io.github.quatetix.authenticator

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class Credentials(private val directory: File) {
  @Synchronized
  fun store(identity: String, password: ByteArray) {
    // Passwords must be 1 to 65536 bytes; this check runs before any key or file is touched.
    require(password.isNotEmpty() && password.size <= 65536) { "Enter a password" }
    // Resolved outside the try, so a malformed identity surfaces as IllegalArgumentException
    // rather than the generic storage error.
    val file = file(identity)
    try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // No IV is supplied because the key requires randomized encryption, so the provider picks a
      // fresh one and cipher.iv reads it back below.
      cipher.init(Cipher.ENCRYPT_MODE, key(identity, true))
      // The same identity bytes must be given to lookup or the GCM tag check fails.
      cipher.updateAAD(identity.toByteArray(Charsets.UTF_8))
      val ciphertext = cipher.doFinal(password)
      val record = JSONObject()
        .put("version", 1)
        .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
        .put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        .toString().toByteArray(Charsets.UTF_8)
      // AtomicFile keeps the previous record readable until finishWrite commits, and failWrite
      // rolls back, so a crash mid-write leaves the old password intact.
      val output = file.startWrite()
      try {
        output.write(record)
        file.finishWrite(output)
      } catch (error: Exception) {
        file.failWrite(output)
        throw error
      }
    } catch (_: Exception) {
      // Any failure, including keystore and write errors, ends here as one message without the
      // original cause.
      throw IllegalStateException("Cannot save the password securely. Check the device's secure storage and try again.")
    }
  }

  @Synchronized
  fun lookup(identity: String): ByteArray {
    val file = file(identity)
    return try {
      // Reads at most 131073 bytes, one more than the limit, so an oversized file is caught
      // without reading it fully.
      val record = file.openRead().use { input ->
        // Read one byte past the limit so oversized records can be rejected.
        val limit = 131072 + 1
        val value = ByteArray(limit)
        var length = 0
        while (length < limit) {
          val read = input.read(value, length, limit - length)
          if (read < 0) break
          length += read
        }
        value.copyOf(length)
      }
      if (record.size > 131072) error("Check failed.")
      val json = JSONObject(String(record, Charsets.UTF_8))
      // Only version 1 records are accepted; any other ends in the generic error below.
      require(json.getInt("version") == 1)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // createIfMissing is false so a missing keystore entry fails rather than generating a new
      // key that could never decrypt the old record.
      cipher.init(Cipher.DECRYPT_MODE, key(identity, false),
        GCMParameterSpec(128, Base64.decode(json.getString("iv"), Base64.NO_WRAP)))
      cipher.updateAAD(identity.toByteArray(Charsets.UTF_8))
      cipher.doFinal(Base64.decode(json.getString("ciphertext"), Base64.NO_WRAP))
    } catch (_: Exception) {
      throw IllegalStateException("Saved password is unavailable. Reconnect the account.")
    }
  }

  @Synchronized
  fun delete(identity: String) {
    // The file is deleted first, then the key; this method has no catch, so keystore errors reach
    // the caller unchanged.
    file(identity).delete()
    val keystore = KeyStore.getInstance("AndroidKeyStore")
    keystore.load(null)
    keystore.deleteEntry(alias(identity))
  }

  private fun file(identity: String): AtomicFile {
    // Exactly 32 lowercase hex characters, which also keeps the file name free of path separators.
    require(identity.matches(Regex("[0-9a-f]{32}"))) { "Invalid credential identity" }
    directory.mkdirs()
    return AtomicFile(File(directory, "$identity.enc"))
  }

  private fun alias(identity: String) = "aurora.authenticator.webdav.$identity"

  /**
   * Returns the existing key for the alias, or when allowed generates a 256-bit AES key restricted
   * to GCM with no padding.
   */
  private fun key(identity: String, createIfMissing: Boolean): SecretKey {
    val keystore = KeyStore.getInstance("AndroidKeyStore")
    keystore.load(null)
    (keystore.getKey(alias(identity), null) as? SecretKey)?.let { return it }
    check(createIfMissing) { "Saved password is unavailable. Reconnect the account." }
    val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    key.init(KeyGenParameterSpec.Builder(alias(identity), KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
      .setKeySize(256)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)
      .build())
    return key.generateKey()
  }
}
