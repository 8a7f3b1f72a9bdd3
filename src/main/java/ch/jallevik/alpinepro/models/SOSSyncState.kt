/*
 * Names three sync states, each paired with a fixed Int code from 0 to 2.
 */
package ch.jallevik.alpinepro.models

enum class SOSSyncState(val value: Int) {
    NotSynchronized(0),
    InProgress(1),
    Synchronized(2)
}
