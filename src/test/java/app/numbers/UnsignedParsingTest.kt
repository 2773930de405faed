/*
 * Checks the unsigned parsers at their boundaries: largest values, radix 16, a leading plus,
 * overflow by one, empty and signed input, and radix limits.
 */
package app.numbers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class UnsignedParsingTest {
    @Test
    fun parsesUnsignedNumbersAndTitlecases() {
        assertEquals(4294967295u, parseUInt("4294967295"))
        assertEquals(255uL, parseULongOrNull("ff", 16))
        assertEquals(18446744073709551615uL, parseULong("18446744073709551615"))
        assertEquals(7.toUByte(), parseUByte("+7"))
        assertEquals("Ss", 'ß'.titlecaseChar())
    }

    @Test
    fun rejectsWhatIsOutOfRangeOrNotANumber() {
        // One above UInt's maximum of 4294967295 throws, while the OrNull forms return null for
        // the same kinds of input.
        assertThrows(NumberFormatException::class.java) { parseUInt("4294967296") }
        assertThrows(NumberFormatException::class.java) { parseUInt("") }
        assertThrows(NumberFormatException::class.java) { parseUShort("65536") }
        assertNull(parseUIntOrNull("-1"))
        assertNull(parseUIntOrNull("12a"))
        assertNull(parseULongOrNull("18446744073709551616"))
        assertNull(parseUByteOrNull("256"))
        // A radix outside 2..36 is an argument error even in the OrNull forms, which do not turn
        // it into null.
        assertThrows(IllegalArgumentException::class.java) { parseUIntOrNull("1", 37) }
        assertThrows(IllegalArgumentException::class.java) { parseULongOrNull("1", 1) }
    }
}
