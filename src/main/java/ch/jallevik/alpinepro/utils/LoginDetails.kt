/*
 * Holds the stored email, password, tenant and optional account info, read back together.
 */
package ch.jallevik.alpinepro.utils

import ch.jallevik.alpinepro.models.AccountInfo

data class LoginDetails(val email: String,
                        val password: String,
                        val tenant: String,
                        val accountInfo: AccountInfo?)
