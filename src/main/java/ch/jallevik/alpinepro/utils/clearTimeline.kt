/*
 * Deletes every stored SOS event that has an id, one at a time, then calls onCompleted even when
 * no database is available.
 */
package ch.jallevik.alpinepro.utils

fun clearTimeline(onCompleted: () -> Unit) {
    val allEvents = SOSEventsHelper.sosDatabase?.getAll()

    if (allEvents != null) {
        for (event in allEvents) {
            event.id?.let { id -> SOSEventsHelper.sosDatabase?.delete(id) }
        }
    }

    onCompleted.invoke()
}
