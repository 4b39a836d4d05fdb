/*
 * Static helpers over Vector, array and Hashtable contents, centred on a stable merge sort driven
 * by an ObjectComparator. sortVector copies the vector out, sorts the copy with sort and writes it
 * back. sort clones the array into a helper, and mergeSort then passes data between the two
 * arrays, swapping source and destination at each recursion level. No further arrays are allocated
 * after that.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ArraySorter {

    /**
     * Appends every element of value to target in order and returns target for chaining.
     */
    public static Vector appendAll(final Vector target,
                                   final Vector value) {
        for (int i = 0; i < value.size(); i++) {
            target.addElement(value.elementAt(i));
        }
        return target;
    }

    public static void appendArray(final Object[] source,
                                   final Vector destination) {
        // A null source or destination is a silent no-op.
        if (source == null || destination == null) {
            return;
        }
        for (int i = 0; i < source.length; i++) {
            destination.addElement(source[i]);
        }
    }

    /**
     * Sorts in place: the elements are copied out, sorted stably and written back at the same
     * indices, so the size never changes.
     */
    public static void sortVector(final Vector vector,
                                  final ObjectComparator comparator) {
        final Object[] array = new Object[vector.size()];
        vector.copyInto(array);
        sort(array, comparator);
        for (int i = 0; i < array.length; i++) {
            vector.setElementAt(array[i], i);
        }
    }

    public static void sort(final Object[] array,
                            final ObjectComparator comparator) {
        Object[] helperArray;
        final Object[] in = array;
        final ObjectComparator c = comparator;
        // A row array gets a helper typed Object[][] to match its runtime type; an
        // ArrayStoreException from the copy is rethrown as a RuntimeException.
        if (array instanceof Object[][]) {
            helperArray = new Object[in.length][];
        }
        else {
            helperArray = new Object[in.length];
        }
        try {
            System.arraycopy(in, 0, helperArray, 0, in.length);
        }
        catch (final ArrayStoreException e) {
            throw new RuntimeException(e.getMessage() + " e: " + e);
        }
        mergeSort(helperArray, in, 0, in.length, 0, c);
    }

    /**
     * Sorts dest over [low, high) using src as scratch that holds the same elements on entry; off
     * is 0 from sort and stays 0, since it is only ever negated.
     */
    private static void mergeSort(final Object src[],
                                  final Object dest[],
                                  final int low,
                                  final int high,
                                  final int off,
                                  final ObjectComparator c) {
        final int length = high - low;

        // Runs shorter than seven are insertion-sorted directly in dest; the strict > 0 test never
        // moves equal elements past each other, which keeps the sort stable.
        if (length < 7) {
            for (int i = low; i < high; i++) {
                for (int j = i; j > low &&
                        c.compare(dest[j - 1], dest[j]) > 0; j--) {
                    swap(dest, j, j - 1);
                }
            }
            return;
        }

        final int destLow = low;
        final int destHigh = high;

        final int lowi = low + off;
        final int highi = high + off;

        final int mid = (lowi + highi) >> 1;
        // The roles swap: both halves are sorted into src, using dest as scratch, and then merged
        // back into dest.
        mergeSort(dest, src, lowi, mid, -off, c);
        mergeSort(dest, src, mid, highi, -off, c);

        // If the last element of the left half is not greater than the first of the right, the
        // halves are already in order and are copied unchanged; e.g. halves [1,2,3] and [4,5,6,7]
        // need no merge.
        if (c.compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, lowi, dest, destLow, length);
            return;
        }
        int p = lowi;
        int q = mid;
        for (int i = destLow; i < destHigh; i++) {
            // q >= highi means the right half is used up; ties take from the left (<= 0) so equal
            // elements keep their order.
            if (q >= highi || (p < mid && c.compare(src[p], src[q]) <= 0)) {
                dest[i] = src[p++];
            }
            else {
                dest[i] = src[q++];
            }
        }
    }

    private static void swap(final Object x[],
                             final int a,
                             final int b) {
        final Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

    /**
     * Collects the values in the hashtable's enumeration order, which Hashtable does not define.
     */
    public static final Vector valuesOf(final Hashtable hashtable) {
        final Vector result = new Vector(hashtable.size());

        final Enumeration enumeration = hashtable.elements();
        while (enumeration.hasMoreElements()) {
            result.addElement(enumeration.nextElement());
        }

        return result;
    }

}
