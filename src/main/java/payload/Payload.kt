/*
 * The object that androidx.core.provider.ObjectPool holds beside its int when built from one; it carries
 * nothing of its own.
 */
package payload

class Payload
