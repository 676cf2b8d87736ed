/*
 * A sequence of generated elements: the first from b, each later one from c applied to the
 * previous element, until one is null. GeneratorIterator walks it; KdVpnLive's probe reads the
 * lines of /proc/self/maps through it.
 */
package sequence

class SondeRelanceTask(val b: () -> Any?, val c: (Any) -> Any?) : Sequence<Any> {
    override fun iterator(): Iterator<Any> = GeneratorIterator(this)
}
