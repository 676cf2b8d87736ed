/*
 * Produces elements lazily: the first from generator.getInitialValue, each later one from
 * generator.getNextValue applied to the previous element, stopping at the first null.
 */
package sequence

/*
 * Iterator over generated elements: the first comes from the initial function,
 * each next one from the previous one, until null is produced.
 */
class GeneratorIterator<T : Any>(val generator: GeneratorSequence) : Iterator<T> {

    var nextValue: Any? = null

    var state = -2 // -2 for initial unknown, -1 for next unknown, 0 for done, 1 for continue

    fun computeNext() {
        val nextItem = if (state == -2)
            generator.getInitialValue()
        else
            generator.getNextValue(nextValue!!)
        nextValue = nextItem
        // A null result ends iteration for good, since state 0 is never recomputed.
        state = if (nextItem == null) 0 else 1
    }

    override operator fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override operator fun next(): T {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        val result = nextValue
        // Marks the next element as unknown, so it is computed only on the following hasNext or
        // next call.
        state = -1
        return result as T
    }
}
