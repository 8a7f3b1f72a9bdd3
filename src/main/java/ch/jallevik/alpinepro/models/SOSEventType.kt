/*
 * Maps the integer codes used in data to event kinds.
 */
package ch.jallevik.alpinepro.models

enum class SOSEventType(val value: Int) {
    StartPatrol(1),
    Patrol(2),
    EndPatrol(3),
    StartEmergency(4),
    Emergency(5),
    EndEmergency(6),
    Message(7);

    companion object {
        private val map = values().associateBy(SOSEventType::value)
        /**
         * Returns null for any unlisted code, such as 0 or 8.
         */
        fun fromInt(type: Int) = map[type]
    }
}
