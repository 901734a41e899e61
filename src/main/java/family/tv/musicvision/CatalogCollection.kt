/*
 * A named group of video IDs within a catalog.
 */
package family.tv.musicvision

data class CatalogCollection(val name: String, val videoIds: List<String>)
