/*
 * Keeps reusable objects in a fixed-size array held in value, with count counting the filled slots
 * from index 0; the other constructors reuse both fields as a plain value-and-int holder. acquire()
 * pops the top slot and release() pushes onto it, so the last object released is the first one
 * handed out. Only the type-4 constructor creates the array that these two methods need.
 */
package androidx.core.provider

import com.google.android.gms.common.internal.Preconditions
import payload.Payload

/**
 * Array-backed pool of reusable objects. Also serves as a plain holder of a
 * value ([value]) and an int ([count]).
 */
class ObjectPool {
    @JvmField
    var value: Any? = null

    @JvmField
    var count = 0

    constructor() {}

    constructor(value: Any?) {
        this.value = value
        count = 0
    }

    /**
     * With pool type 4, creates an empty pool holding at most [maxPoolSize]
     * objects; otherwise only keeps [maxPoolSize] as the int value.
     */
    constructor(maxPoolSize: Int, poolType: Int) {
        when (poolType) {
            4 -> {
                // Zero or negative sizes are rejected, because an empty array could never hold a
                // released object.
                require(!(maxPoolSize <= 0)) { "The max pool size must be > 0" }
                value = arrayOfNulls<Any>(maxPoolSize)
            }
            else -> {
                value = null
                count = maxPoolSize
            }
        }
    }

    constructor(pool: Payload?, poolSize: Int) {
        Preconditions.checkNotNull(pool)
        value = pool
        count = poolSize
    }

    /** Takes the last pooled object out of the pool, or returns null if it is empty. */
    fun acquire(): Any? {
        val pool = this.value as Array<Any?>?
        var size = count
        if (size > 0) {
            val lastPooledIndex = --size
            val instance = pool!![lastPooledIndex] as Any
            // Clearing the slot removes the pool's reference to the object now handed out.
            pool[lastPooledIndex] = null
            count--
            return instance
        }
        return null
    }

    /** Puts [instance] back into the pool; it is dropped when the pool is full. */
    fun release(instance: Any) {
        val pool = this.value as Array<Any?>
        val size = this.count
        var i = 0
        // Identity scan over the filled slots only; releasing the same object twice throws.
        while (i < size) {
            if (pool[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
            i++
        }
        val poolSize = count
        // With capacity 2 and two objects already held, a third release is dropped and count stays
        // at 2.
        if (poolSize < pool.size) {
            pool[poolSize] = instance
            count = poolSize + 1
        }
    }
}
