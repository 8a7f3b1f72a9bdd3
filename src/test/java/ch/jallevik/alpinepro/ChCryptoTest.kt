/*
 * Checks that ChCrypto's AES encryption turns a non-ASCII text into something else and decrypts it
 * back with the same 32-character key. It also checks that a shorter key is refused with a
 * RuntimeException carrying a fixed message.
 */
package ch.jallevik.alpinepro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import unnamed.ChCrypto

/** The AES helper, called as a library. */
@RunWith(RobolectricTestRunner::class)
class ChCryptoTest {

    @Test
    fun aTextEncryptsAndDecryptsBackWithA32CharacterKeyOnly() {
        val key = "0123456789abcdef0123456789ABCDEF"
        val encrypted = ChCrypto.aesEncrypt("Patrol Säntis 2502 m", key)

        assertNotEquals("Patrol Säntis 2502 m", encrypted)
        assertEquals("Patrol Säntis 2502 m", ChCrypto.aesDecrypt(encrypted, key))
        // A 16-character key is refused before anything is encrypted, and the test compares the
        // exact message text.
        val error = assertThrows(RuntimeException::class.java) { ChCrypto.aesEncrypt("Patrol", "0123456789abcdef") }
        assertEquals("SecretKey length is not 32 chars", error.message)
    }
}
