/*
 * Gives the three event types the numbers 1, 2 and 3.
 */
package ch.jallevik.alpinepro.models

enum class FleetLightEventType(val value: Int) {
    Start(1),
    Ongoing(2),
    Stop(3);
    companion object {
        private val map = FleetLightEventType.values().associateBy(FleetLightEventType::value)
        /**
         * Looks the number up in the map built once from all values, so any number other than 1, 2
         * or 3 returns null.
         */
        fun fromInt(type: Int) = map[type]
    }
}
