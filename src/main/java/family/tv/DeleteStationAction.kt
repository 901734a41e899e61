package family.tv

internal class DeleteStationAction(
    private val pendingDelete: String,
    private val station: PersonalStation,
    private val onDelete: (String) -> Unit,
    private val onPendingDelete: (String) -> Unit,
) : () -> Unit {
    /**
     * The first press marks the station for deletion; a second press deletes it.
     */
    public override fun invoke() {
        // pendingDelete is the value from when this action was built, so each new mark needs a
        // fresh action.
        if (pendingDelete == station.id) {
            onDelete(station.id)
            onPendingDelete("")
        } else {
            onPendingDelete(station.id)
        }
    }
}
