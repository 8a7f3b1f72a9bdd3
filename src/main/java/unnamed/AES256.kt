/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding and carries the ciphertext
 * as Base64 text; both directions build their cipher through one helper from the same 32-character
 * key.
 */
package unnamed

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AES256 {
    private fun cipher(opmode: Int, secretKey: String): Cipher {
        // A wrong length throws before any cipher is created.
        if (secretKey.length != 32) throw RuntimeException("SecretKey length is not 32 chars")
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val k = SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "AES")
        // The IV is the first 16 characters of the key
        c.init(opmode, k, IvParameterSpec(secretKey.substring(0, 16).toByteArray(Charsets.UTF_8)))
        return c
    }

    fun encrypt(str: String, secretKey: String): String {
        val c = cipher(Cipher.ENCRYPT_MODE, secretKey)
        // Base64.DEFAULT adds line breaks to long output, and decrypt decodes with the same flag.
        return String(Base64.encode(c.doFinal(str.toByteArray(Charsets.UTF_8)), Base64.DEFAULT), Charsets.UTF_8)
    }

    fun decrypt(str: String, secretKey: String): String {
        // Invalid Base64 throws here, before the cipher is built.
        val byteStr = Base64.decode(str.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        return String(cipher(Cipher.DECRYPT_MODE, secretKey).doFinal(byteStr), Charsets.UTF_8)
    }
}
