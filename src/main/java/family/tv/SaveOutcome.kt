/*
 * Bundles a save result: the directory, optional station, and duplicate and saved flags.
 */
package family.tv

data class SaveOutcome(val directory: PersonalDirectory, val station: PersonalStation?, val duplicate: Boolean, val saved: Boolean)
