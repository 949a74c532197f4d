/*
 * Removes leading and trailing whitespace, including blank lines, from a character sequence.
 */
package io.didomi.sdk.utils

object TextHelper {
    @JvmStatic
    fun noTrailingWhiteLines(text: CharSequence): CharSequence {
        return text.trim()
    }
}
