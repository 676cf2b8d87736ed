/*
 * A sequence of generated elements: the first from getInitialValue, each later one from
 * getNextValue applied to the previous element, until one is null. GeneratorIterator walks it;
 * KdVpnLive's probe reads the lines of /proc/self/maps through it.
 */
package sequence

class GeneratorSequence(val getInitialValue: () -> Any?, val getNextValue: (Any) -> Any?) : Sequence<Any> {
    override fun iterator(): Iterator<Any> = GeneratorIterator(this)
}
