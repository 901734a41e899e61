package family.tv

/** Maps each entry id to whether the launcher reports its provider as installed. */
fun installedStatus(entries: List<TvEntry>, launcher: ProviderLauncher): Map<String, Boolean> =
    entries.associate { it.id to launcher.installed(it) }
