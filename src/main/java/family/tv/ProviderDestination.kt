package family.tv

/** Package candidates for one catalog item, per device type. */
data class ProviderDestination(val phone: List<String>, val tv: List<String> = phone) {
    /**
     * The tv list defaults to the phone list, so one list serves both.
     */
    fun packages(television: Boolean) = if (television) tv else phone
}
