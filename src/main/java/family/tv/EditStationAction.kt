/*
 * Hands the edit callback a copy of the station rebuilt from the draft fields.
 */
package family.tv

internal class EditStationAction(
    private val onEdit: (family.tv.PersonalStation) -> Unit,
    private val draftName: String,
    private val genre: String,
    private val country: String,
    private val stateName: String,
    private val city: String,
    private val language: String,
    private val station: PersonalStation,
) : () -> Unit {
    /**
     * Saves the edited station; blank draft fields keep the station's current values.
     */
    public override fun invoke() {
        // ifBlank counts whitespace as blank, so draftName "  " with genre "Jazz" keeps the old
        // name but sets genre to "Jazz"; unlisted fields such as id carry over.
        onEdit(
            station.copy(
                name = draftName.ifBlank { station.name },
                genre = genre.ifBlank { station.genre },
                country = country.ifBlank { station.country },
                state = stateName.ifBlank { station.state },
                city = city.ifBlank { station.city },
                language = language.ifBlank { station.language },
            )
        )
    }
}
