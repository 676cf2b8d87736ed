/*
 * An empty final class that declares no fields, constructors or methods.
 */
package com.brarovex.brarovex_gold;

public final class EmptyStubB {
}
