/*
 * Declares one contract: report a given Channel's eligibility as a String.
 */
package family.tv

interface FamilyRecorder {
    fun eligibility(channel: Channel): String
}
