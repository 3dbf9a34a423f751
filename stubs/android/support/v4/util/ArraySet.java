// Small stand-in for the Android support library's ArraySet: a plain Set.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order; the library's ArraySet iterates in hash-code order.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
