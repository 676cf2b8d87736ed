/*
 * Declares an empty final class with no fields or methods, so it provides only its type.
 */
package com.brarovex.brarovex_gold;

public final class Companion {}
