/*
 * Maps any argument to null, so no item gets a key.
 */
package family.tv.jellyfin

private object DefaultItemKey : (Any?) -> Nothing? by { null }
