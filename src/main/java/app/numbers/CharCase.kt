/*
 * Title-cases one character; when uppercasing expands it to several characters, keeps the first
 * uppercase and lowercases the rest.
 */
package app.numbers

import java.util.Locale

internal fun Char.titlecaseChar(): String {


    val uppercased = this.toString().uppercase(Locale.ROOT)
    return if (uppercased.length > 1) {
        if (this == '\u0149') {
            uppercased
        } else {
            uppercased[0] + uppercased.substring(1).lowercase(Locale.ROOT)
        }
    } else {
        Character.toTitleCase(this).toString()
    }
}
