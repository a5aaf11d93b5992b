package com.elvotra.route220.util

import android.content.Context
import android.util.Base64
import com.elvotra.route220.R
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC with the app's key (R.string.encryption_key, hashed to 256 bits). The IV is random and
 * not sent: callers put a 16-character block in front of the text, and whoever decrypts drops it,
 * since only the first block depends on the IV.
 */
object AESEncryption {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    /**
     * SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the string.
     */
    private fun secretKey(context: Context) = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest(context.getString(R.string.encryption_key).toByteArray()),
        "AES"
    )

    fun encrypt(context: Context, text: String): String {
        // A fresh random IV on each call makes the same text encrypt differently each time.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(context), IvParameterSpec(iv))
        // NO_WRAP keeps the Base64 on one line, with no trailing newline.
        return Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Gives back the text after its first 16 characters. */
    fun decrypt(context: Context, encoded: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(context), IvParameterSpec(ByteArray(16)))
        val plain = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP))
        // This drops 16 bytes, which equals 16 characters only when the prefix is single-byte
        // UTF-8. Plain text shorter than 16 bytes throws.
        return String(plain.copyOfRange(16, plain.size), Charsets.UTF_8)
    }
}
