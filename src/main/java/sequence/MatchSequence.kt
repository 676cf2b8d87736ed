/*
 * The ranges of text between successive matches that nextMatch finds (its start and length from
 * a given index, or null when there is none); MatchRangeIterator walks it.
 */
package sequence

import textscan.MatchRangeIterator

class MatchSequence(
    val text: CharSequence,
    val nextMatch: (CharSequence, Int) -> Pair<Int, Int>?,
) : Sequence<IntRange> {
    override fun iterator(): Iterator<IntRange> = MatchRangeIterator(this)
}
