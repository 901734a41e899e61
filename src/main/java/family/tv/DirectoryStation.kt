/*
 * Holds one directory station's id, name, country, stream URL, icon and homepage.
 */
package family.tv

data class DirectoryStation(val id: String, val name: String, val country: String, val streamUrl: String, val favicon: String, val homepage: String)
