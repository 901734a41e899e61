/*
 * Declares the contract for library connectors, which expose only a name.
 */
package family.tv

interface FamilyLibraryConnector { val name: String }
