package ch.jallevik.alpinepro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import unnamed.ChCrypto

@RunWith(RobolectricTestRunner::class)
class ChCryptoTest {

    private val key = "0123456789abcdef0123456789ABCDEF"

    @Test
    fun encryptedTextDecryptsToTheOriginal() {
        val encrypted = ChCrypto.aesEncrypt("Patrol Säntis 2502 m", key)

        assertNotEquals("Patrol Säntis 2502 m", encrypted)
        assertEquals("Patrol Säntis 2502 m", ChCrypto.aesDecrypt(encrypted, key))
    }

    @Test
    fun aKeyOfAnotherLengthIsRefused() {
        val error = assertThrows(RuntimeException::class.java) {
            ChCrypto.aesEncrypt("Patrol", "0123456789abcdef")
        }

        assertEquals("SecretKey length is not 32 chars", error.message)
    }
}
