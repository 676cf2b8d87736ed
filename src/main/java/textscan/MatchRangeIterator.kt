/*
 * Splits input.text into the ranges lying between successive matches from input.nextMatch, like a
 * lazy split. The next range is computed only when hasNext or next needs it, and nextState records
 * whether that computation has been done. Text before the first match and after the last match
 * each yield a range, which can be empty.
 */
package textscan

import sequence.MatchSequence

class MatchRangeIterator(val input: MatchSequence) : Iterator<IntRange> {
    /**
     * calcNext sets it to 0 or 1, and next resets it to -1 after handing out a range.
     */
    var nextState: Int = -1 // -1 for unknown, 0 for done, 1 for continue
    var nextRange: IntRange? = null

    /**
     * Becomes -1 once the final range has been produced, which tells calcNext to report the end.
     */
    var nextSearchIndex: Int = 0.coerceAtMost(input.text.length)

    var searchStart: Int = 0.coerceAtMost(input.text.length)

    /**
     * Example: for "a,b" with a match at (1,1) the first call gives 0..0 and moves searchStart to
     * 2; the next call finds no match and gives 2..2; the call after that ends the iteration.
     */
    fun calcNext() {
        val nextIndex = nextSearchIndex
        if (nextIndex < 0) {
            nextState = 0
            nextRange = null
            return
        }
        // Happens only after an empty match at the very end of the text; the tail is emitted
        // without calling nextMatch again.
        if (nextIndex > input.text.length) {
            nextRange = searchStart..input.text.lastIndex
            nextSearchIndex = -1
        } else {
            val match = input.nextMatch(input.text, nextIndex)

            if (match == null) {
                nextRange = searchStart..input.text.lastIndex
                nextSearchIndex = -1
            } else {
                val foundStart = match.first
                val foundLength = match.second
                nextRange = searchStart until foundStart
                searchStart = foundStart + foundLength
                // An empty match moves the search one character forward; otherwise nextMatch would
                // find the same empty match again forever.
                nextSearchIndex = searchStart + if (foundLength == 0) 1 else 0
            }
        }
        nextState = 1
    }

    override fun hasNext(): Boolean {
        if (nextState == -1)
            calcNext()

        return nextState == 1
    }

    override fun next(): IntRange {
        if (nextState == -1)
            calcNext()
        if (nextState == 0)
            throw NoSuchElementException()

        // The cast is safe here, because when nextState is 1 calcNext has always set nextRange.
        val result = nextRange as IntRange
        nextRange = null
        // Force recalculation on the next call
        nextState = -1

        return result
    }
}
