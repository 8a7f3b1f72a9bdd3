/*
 * Enumerates error kinds: empty input fields, host and HTTP failures, lost connection and disabled
 * mobile access.
 */
package ch.jallevik.alpinepro.utils

enum class ErrorCodes {
    DEFAULT,
    EMAIL_EMPTY,
    PASSWORD_EMPTY,
    TENANT_EMPTY,
    UNKNOWN_HOST,
    HTTP_UNAUTHORIZED,
    HTTP_NOT_FOUND,
    HTTP_UNKNOWN,
    NO_CONNECTION,
    DESCRIPTION_EMPTY,
    MOBILE_ACCESS_DISABLED
}
