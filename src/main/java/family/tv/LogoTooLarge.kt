/*
 * Exception with no message, cause or fields of its own.
 */
package family.tv

class LogoTooLarge : Exception()
