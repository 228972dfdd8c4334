/*
 * Finds a substring inside a CharSequence. indexOf3 hands a case-sensitive search on a String to
 * the platform indexOf, and sends every other search to indexOfRange. indexOfRange tries each
 * candidate start and tests it with a region match. contains only checks that the index is not
 * negative, and a miss is -1.
 */
package c.g

import kotlin.text.regionMatches as stringRegionMatches

public fun CharSequence.indexOf3(string: String, startIndex: Int = 0, ignoreCase: Boolean = false): Int =
        if (!ignoreCase && this is String)
            (this as java.lang.String).indexOf(string, startIndex)
        else
            indexOfRange(string, startIndex, length, ignoreCase)


public val CharSequence.indices: IntRange
        get() = 0..length - 1

public val CharSequence.lastIndex: Int
        get() = length - 1

// Scans the clamped range forwards, or backwards when [last] is set.
private fun CharSequence.indexOfRange(other: CharSequence, startIndex: Int, endIndex: Int, ignoreCase: Boolean, last: Boolean = false): Int {
    val indices = if (!last)
        // The forward end is clamped to length itself, so the position just past the last
        // character is also tried. The region match turns down any start where the needle no
        // longer fits: a needle of length 2 in "abc" fails at 2 and 3.
        startIndex.coerceAtLeast(0)..endIndex.coerceAtMost(length)
    else
        startIndex.coerceAtMost(lastIndex) downTo endIndex.coerceAtLeast(0)
    if (this is String && other is String) {
        for (index in indices)
            if (other.stringRegionMatches(0, this, index, other.length, ignoreCase))
                return index
    } else {
        for (index in indices)
            if (other.regionMatches(0, this, index, other.length, ignoreCase))
                return index
    }

    return -1
}

fun CharSequence.regionMatches(thisOffset: Int, other: CharSequence, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean {
    if (otherOffset < 0 || thisOffset < 0 || thisOffset > this.length - length || otherOffset > other.length - length)
        return false

    // A zero length leaves this loop empty, so an empty needle matches at the first position
    // tried.
    for (index in 0..length - 1) {
        if (!this[thisOffset + index].equals(other[otherOffset + index], ignoreCase))
            return false
    }

    return true
}

public fun CharSequence.contains(other: CharSequence, ignoreCase: Boolean = false): Boolean =
        if (other is String)
            indexOf3(other, ignoreCase = ignoreCase) >= 0
        else
            indexOfRange(other, 0, length, ignoreCase) >= 0
