/*
 * Parses unsigned decimal or radix text into UByte, UShort, UInt and ULong. The narrow types parse
 * as UInt and then range-check, and the throwing variants wrap the nullable ones. The UInt and
 * ULong parsers share one scheme: an optional leading '+', digit validation, and an overflow guard
 * that checks a loose limit first and a radix-exact limit only when needed.
 */
package app.numbers

public fun parseUByte(s: String): UByte = parseUByteOrNull(s) ?: numberFormatError(s)

public fun parseUByteOrNull(s: String): UByte? = parseUByteOrNull(s, 10)

public fun parseUByteOrNull(s: String, radix: Int): UByte? {
    // Any text the UInt parser rejects, or any value above 255, yields null rather than being
    // truncated.
    val value = parseUIntOrNull(s, radix) ?: return null
    if (value > 255u) return null
    return value.toUByte()
}

public fun parseUShort(s: String): UShort = parseUShortOrNull(s) ?: numberFormatError(s)

public fun parseUShortOrNull(s: String): UShort? = parseUShortOrNull(s, 10)

public fun parseUShortOrNull(s: String, radix: Int): UShort? {
    val value = parseUIntOrNull(s, radix) ?: return null
    if (value > 65535u) return null
    return value.toUShort()
}

public fun parseUInt(s: String): UInt = parseUIntOrNull(s) ?: numberFormatError(s)

public fun parseUIntOrNull(s: String): UInt? = parseUIntOrNull(s, 10)

public fun parseULong(s: String): ULong = parseULongOrNull(s) ?: numberFormatError(s)

public fun parseULongOrNull(s: String): ULong? = parseULongOrNull(s, 10)

public fun parseUIntOrNull(s: String, radix: Int): UInt? {
    checkRadix(radix)
    val length = s.length
    if (length == 0) return null


    var result = 0u


    var start: Int

    val first = s[0]
    // Any character sorting below '0' is treated as a sign: only '+' is accepted, and only if at
    // least one digit follows it.
    if (first < '0') {
        if (length == 1 || first != '+') return null
        start = 1


    } else {
        start = 0


    }
    val radixUI = radix.toUInt()

    // UInt.MAX_VALUE / 36, the limit for the largest radix
    var limit = 119304647u

    for (i in start..length - 1) {
        val digit = s[i].digitOf(radix)

        // A negative digit means the character is invalid for this radix, so the whole string is
        // rejected.
        if (digit < 0) return null
        // The starting limit is safe for every radix, so the exact bound is computed only on the
        // first exceed; a second exceed after refinement means overflow.
        if (result > limit) {
            if (limit != 119304647u) {
                return null
            } else {
                // For radix 10 this is 429496729, so result times radix cannot overflow below.
                limit = UInt.MAX_VALUE / radixUI
                if (result > limit) {
                    return null
                }
            }
        }

        result *= radixUI
        val beforeAdding = result
        result += digit.toUInt()
        // Only the addition can wrap: "4294967296" reaches 4294967290, and adding 6 wraps to 0,
        // which is smaller, so null is returned.
        if (result < beforeAdding) {
            return null
        }

    }
    return result
}

public fun parseULongOrNull(s: String, radix: Int): ULong? {
    checkRadix(radix)
    if (s.isEmpty()) return null


    var result = 0uL


    var start: Int

    val first = s[0]
    if (first < '0') {
        start = 1
        if (s.length == 1 || first != '+') return null


    } else {
        start = 0


    }
    val radixUL = radix.toULong()

    // ULong.MAX_VALUE / 36, the limit for the largest radix
    var limit = "512409557603043100".toULong()

    for (i in start..s.length - 1) {
        val digit = s[i].digitOf(radix)

        if (digit < 0) return null
        // Same two-stage limit as the UInt parser, using the ULong bounds.
        if (result > limit) {
            if (limit != "512409557603043100".toULong()) {
                return null
            } else {
                limit = ULong.MAX_VALUE / radixUL
                if (result > limit) {
                    return null
                }
            }
        }

        result *= radixUL
        val beforeAdding = result
        result += digit.toULong()
        if (result < beforeAdding) {
            return null
        }

    }
    return result
}
