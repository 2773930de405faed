package app.numbers

/**
 * Throws the NumberFormatException that the parse functions give for text they can't read.
 */
internal fun numberFormatError(input: String): Nothing = throw NumberFormatException("Invalid number format: '$input'")

/**
 * Returns [radix] when it lies in 2..36, else throws IllegalArgumentException.
 */
internal fun checkRadix(radix: Int): Int {
    if (radix !in Character.MIN_RADIX..Character.MAX_RADIX) {
        throw IllegalArgumentException("radix $radix was not in valid range ${Character.MIN_RADIX..Character.MAX_RADIX}")
    }
    return radix
}

/**
 * The value of this char as a digit in [radix], or -1 when it is not one.
 */
internal fun Char.digitOf(radix: Int): Int = Character.digit(this.code, radix)
