/*
 * Declares one contract: turn command text into a String reply, or null.
 */
package family.tv

interface HappyAdapter {
    fun command(text: String): String?
}
