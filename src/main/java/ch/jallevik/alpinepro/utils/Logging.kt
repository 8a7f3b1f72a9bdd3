/*
 * Exposes a static logEvent call that accepts an event name string.
 */
package ch.jallevik.alpinepro.utils

class Logging {
    companion object{
        fun logEvent(event: String){
        }
    }
}
