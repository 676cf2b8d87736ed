/*
 * Declares an empty final class with no fields or methods.
 */
package com.brarovex.brarovex_gold;

public final class RadioPlayerCompanion {
}
