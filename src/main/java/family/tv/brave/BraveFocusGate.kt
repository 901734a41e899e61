/*
 * Verdicts of BraveDpad.gate; only SEND lets the center action through.
 */
package family.tv.brave

internal enum class BraveFocusGate { SEND, HOLD, WRONG_NODE, FOCUS_LOST }
