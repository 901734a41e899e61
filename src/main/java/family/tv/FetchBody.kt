/*
 * Bundles a fetch result's status code, content type and body text as one value.
 */
package family.tv

data class FetchBody(val code: Int, val contentType: String, val text: String)
