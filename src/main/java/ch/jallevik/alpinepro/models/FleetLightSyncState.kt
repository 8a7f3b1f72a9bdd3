/*
 * Three synchronization states, each with an integer code of 0, 1 or 2.
 */
package ch.jallevik.alpinepro.models

enum class FleetLightSyncState(val value: Int)  {
    NotSynchronized(0),
    InProgress(1),
    Synchronized(2)
}
