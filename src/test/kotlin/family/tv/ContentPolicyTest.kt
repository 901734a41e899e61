package family.tv

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ContentPolicyTest {
    @Test
    fun religiousBroadcastersTagsAndProgrammesAreExcluded() {
        assertFalse(ContentPolicy.allowed("  EWTN ", emptyList()))
        assertFalse(ContentPolicy.allowed("Radio", listOf("Pop;Música Cristiana")))
        assertFalse(ContentPolicy.allowed("Radio", listOf("gospel music")))
        assertFalse(ContentPolicy.allowed("Anything", emptyList(), "official-3abn"))
        assertTrue(ContentPolicy.allowed("Radio", listOf("gospels", "hinduism")))
        assertTrue(ContentPolicy.allowed("Radio", emptyList()))
        assertFalse(ContentPolicy.programAllowed("La Santa Misa"))
        assertTrue(ContentPolicy.programAllowed("Holy Mass from Rome"))
    }
}
