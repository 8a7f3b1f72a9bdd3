/*
 * Exposes the AES256 operations as static methods for Java callers and passes every argument
 * through unchanged.
 */
package unnamed

import kotlin.jvm.JvmStatic

object ChCrypto {
    @JvmStatic
    fun aesEncrypt(v: String, secretKey: String): String { return AES256.encrypt(v, secretKey) }
    @JvmStatic
    fun aesDecrypt(v: String, secretKey: String): String { return AES256.decrypt(v, secretKey) }
}
