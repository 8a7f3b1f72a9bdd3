/*
 * Maps integer codes to message field kinds, falling back to None for codes past the last entry.
 */
package ch.jallevik.alpinepro.models

enum class SOSMessageFormatType(val value: Int) {
    None(0),
    Text(1),
    DropDownSelection(2),
    DateTime(3),
    Date(4),
    AutoDateTime(5),
    MultiSelection(6);

    companion object {
        private val map = values().associateBy(SOSMessageFormatType::value);
        /**
         * Relies on codes running 0 to 6 without gaps: fromInt(3) gives DateTime, fromInt(9) gives
         * None, and a negative code matches no key, so the result is null.
         */
        fun fromInt(type: Int) = if (type < map.size) map[type] else map[0];
    }
}
