/*
 * The object that androidx.core.provider.f_2 holds beside its int when built from one; it carries
 * nothing of its own.
 */
package payload

class Payload
