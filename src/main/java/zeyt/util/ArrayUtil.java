package zeyt.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class contains helpful utility methods for arrays.
 */
public class ArrayUtil {

    // Methods

    private ArrayUtil() {
    }

    // ==========================================
    // QuickSort and fill utilities

    public static int[] getSortIndex(int[] a) {
        // The whole array is ranked, so the returned positions run from 0 to a.length-1. An empty
        // array gives an empty index.
        return getSortIndex(a, 0, a.length);
    }

    /**
     * Returns a permutation of the absolute positions off to off+len-1, ordered so that
     * array[index[0]] <= array[index[1]] <= and so on. The array itself is never reordered.
     * Example: array {5, 30, 10, 20} with off 1 and len 3 gives {2, 3, 1}. Order among equal
     * values is not guaranteed, because the partition step swaps entries across the range.
     */
    public static int[] getSortIndex(final int[] array, int off, int len) {
        int[] index = new int[len];
        // Every slot of index is overwritten, so index[k] starts as off+k. The stored values are
        // positions in array, while the sort below works on positions 0 to len-1 of index.
        fillIncrementally(index, off, 1);
        // The offset 0 here refers to index, not to array, because off is already stored in the
        // index values. An off that is negative or runs past the end of array is only noticed once
        // two entries are compared, and then it surfaces as ArrayIndexOutOfBoundsException.
        sort1(array, index, 0, len);
        return index;
    }

    /**
     * Sorts the specified sub-array of integers into ascending order.
     */
    private static void sort1(int[] array, int[] index, int off, int len) {
        // Insertion sort on smallest arrays
        if (len < 7) {
            // Only index entries are swapped. Comparisons read through them into array, so the
            // data stays where it is. Ranges shorter than 7 are finished here and never
            // partitioned.
            for (int i = off; i < len + off; i++)
                for (int j = i; j > off
                        && array[index[j - 1]] > array[index[j]]; j--)
                    swap(index, j, j - 1);
            return;
        }

        // Choose a partition element, v
        int m = off + len / 2; // Small arrays, middle element
        // A range of exactly 7 keeps the plain middle element as pivot. Ranges of 8 to 40 take the
        // median of the first, middle and last entries. Above 40, three medians of three are taken
        // first.
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) { // Big arrays, pseudomedian of 9
                // Sample spacing: for len 48, s is 6, so the left triple is off, off+6 and off+12,
                // and the right triple ends at off+47. Because len is above 40, s is at least 5
                // and every sampled position stays inside the range.
                int s = len / 8;
                l = med3(array, index, l, l + s, l + 2 * s);
                m = med3(array, index, m - s, m, m + s);
                n = med3(array, index, n - 2 * s, n - s, n);
            }
            // l, m and n hold positions returned by med3, not values, so this picks the median of
            // the three sampled medians.
            m = med3(array, index, l, m, n); // Mid-sized, med. of 3
        }
        // The pivot value is copied out before partitioning, because the entry at m is moved by
        // the swaps below.
        int v = array[index[m]];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while (true) {
            // The left scan stops at the first entry greater than v. Equal entries met on the way
            // are parked at the left end, which is why a moves together with b.
            while (b <= c && array[index[b]] <= v) {
                if (array[index[b]] == v)
                    swap(index, a++, b);
                b++;
            }
            // The right scan mirrors the left one. It stops at the first entry less than v and
            // parks equal entries at the right end by moving d.
            while (c >= b && array[index[c]] >= v) {
                if (array[index[c]] == v)
                    swap(index, c, d--);
                c--;
            }
            // b > c means every entry has been classified. Otherwise index[b] is greater than v
            // and index[c] is less than v, and the swap puts both on their proper side.
            if (b > c)
                break;
            swap(index, b++, c--);
        }

        // Swap partition elements back to middle
        int n = off + len, s;
        // This moves the left block of equal entries between the smaller block and the rest. Only
        // min(equal count, smaller count) entries need swapping, since exchanging the shorter
        // block with the far end of the longer one leaves all equal entries adjacent to the split
        // point. Example: 2 equal and 5 smaller entries give s = 2, which swaps positions
        // off..off+1 with b-2..b-1.
        s = Math.min(a - off, b - a);
        vecswap(index, off, b - s, s);
        // Same for the right side, with d-c greater entries and n-d-1 equal entries. Afterwards
        // the equal entries sit just before the greater block, next to those moved from the left.
        s = Math.min(d - c, n - d - 1);
        vecswap(index, b, n - s, s);

        // Recursively sort non-partition-elements
        if ((s = b - a) > 1)
            sort1(array, index, off, s);
        // The greater block of d-c entries now sits at the end of the range, starting at n-s.
        // Equal entries are final and excluded from both recursive calls, so a range holding one
        // repeated value finishes after a single pass. Blocks of one entry need no call.
        if ((s = d - c) > 1)
            sort1(array, index, n - s, s);
    }

    /**
     * Returns the index of the median of the three indexed integers.
     */
    private static int med3(int[] array, int[] index, int a, int b, int c) {
        // Returns one of the positions a, b or c, not the value, so the caller can keep using it
        // as an index position. Ties resolve to a fixed choice; for example, three equal values
        // return a.
        int _a = array[index[a]];
        int _b = array[index[b]];
        int _c = array[index[c]];
        return (_a < _b ? (_b < _c ? b : _a < _c ? c : a) : (_b > _c ? b
                : _a > _c ? c : a));
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swap(int x[], int a, int b) {
        int t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private static void vecswap(int x[], int a, int b, int n) {
        // The two ranges must not overlap for the blocks to be exchanged intact. Both calls in
        // sort1 pass disjoint ranges, since each s is at most half the span between the two
        // starts.
        for (int i = 0; i < n; i++, a++, b++)
            swap(x, a, b);
    }

    /**
     * Fills the given array with increasing increments (trivial iterator).
     * 
     * @param array
     *            - The array to fill, on input possible already filled with
     *            values
     * @param startValue
     *            - The value to start filling with
     * @param increment
     *            - The value to increment the fill value with, for every
     *            array-step
     */
    public static void fillIncrementally(final int[] array,
            final int startValue, final int increment) {
        // Existing contents are ignored and every slot is overwritten. Example: length 4, start 5
        // and increment 3 give 5, 8, 11, 14. The running value wraps on int overflow without
        // error, so start Integer.MAX_VALUE with increment 1 puts Integer.MIN_VALUE in the second
        // slot. An empty array is left unchanged.
        int value = startValue;
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
            value += increment;
        }
    }

    // ======================================================
    // toString, append, add, remove utilities for basic types

    /**
     * Makes a copy of the sub-array with the specified length
     * (<code>startIndex</code> + <code>length</code> &le; length of
     * <code>array</code>).
     * 
     * @param array
     *            the array where elements are copied from
     * @param fromIndex
     *            the index of the the first element which is copied to the
     *            result
     * @param length
     *            the length of the target array
     * @return Copy of the array.
     */
    public static int[] subFromLen(int[] array, int fromIndex, int length) {
        // The result always has exactly length elements, and slots past the end of the source stay
        // 0. Example: source length 5, fromIndex 3 and length 4 copy two values and give {a[3],
        // a[4], 0, 0}. A fromIndex at or past the end gives an all-zero array. A negative length
        // throws NegativeArraySizeException here, and a negative fromIndex throws from arraycopy
        // once anything would be copied.
        int[] newArray = new int[length];
        if (fromIndex < array.length) {
            // Trims the copy count to what the source still holds. The >= also covers an exact
            // fit, where the count stays the same.
            if (fromIndex + length >= array.length)
                length = array.length - fromIndex;
            if (length > 0)
                System.arraycopy(array, fromIndex, newArray, 0, length);
        }
        return newArray;
    }

    /**
     * Returns string representation of the array in the format:<br>
     * array[0]/del/array[1]/del/array[2]/del/.../array[arrayLast]<br>
     * or <i>array[0], array[1], ...</i> and so on.
     * 
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return String representation of the array.
     */
    public static String toString(int[] array, String del) {
        // A new buffer is used, so nothing from earlier calls leaks in. An empty array appends
        // nothing.
        return append(new StringBuffer(), array, del).toString();
    }

    /**
     * Appends array elements to the string buffer in the format:<br>
     * [0] del [1] del ... del [arrayLast]
     * 
     * @param sb
     *            the StringBuffer to append to
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return StringBuffer (for chaining appendMethods)
     */
    public static StringBuffer append(StringBuffer sb, int[] array, String del) {
        // The delimiter goes only between elements, never before the first or after the last: {1,
        // 2, 3} with ", " appends "1, 2, 3". The buffer is appended to, not cleared, so earlier
        // content stays in front.
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(del);
            }
            sb.append(array[i]);
        }
        return sb;
    }

    /**
     * Adds the int to the end of the array, making a new array.
     * 
     * @param array
     *            The array, which is added at the end with the objToAdd
     * @param objToAdd
     *            The object which is added to the end of the array
     * @return A new array with one object more than the old one.
     */
    public static int[] add(int[] array, int objToAdd) {
        // Always allocates, even for an empty input, so the result is never the argument itself.
        int[] newArray = new int[array.length + 1];
        if (array.length > 0) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        newArray[array.length] = objToAdd;
        return newArray;
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>int</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param value
     *            value to locate
     * @return Index in the array
     */
    public static int indexOf(final int[] array, int value) {
        // The whole array is searched, and the lowest matching position wins.
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>int</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the end index (exclusive) of the search
     * @param value
     *            value to locate
     * @return Index in the array, -1 when not found
     */
    public static int indexOf(final int[] array, final int offset,
            final int length, int value) {
        // length is the exclusive end index, not a count, and it is not clamped. An end past
        // array.length throws ArrayIndexOutOfBoundsException unless the value is found first. An
        // end at or below offset searches nothing and returns -1.
        for (int i = offset; i < length; i++) {
            if (array[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * Removes the first occurrence of <code>value</code> from the array, and
     * <b>returns</b> a the new array.
     * 
     * @param array
     *            Array to remove value from
     * @param value
     *            value to remove
     * @return New array without the first occurrence of the value
     */
    public static int[] removeValue(int[] array, int value) {
        // When the value is absent, the same array instance comes back, so callers cannot count on
        // a fresh copy. Only the first occurrence is removed; later duplicates stay.
        int indx = indexOf(array, value);
        if (indx != -1)
            return remove(array, indx);
        else
            return array;
    }

    /**
     * Removes the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value is removed
     * @param position
     *            The position of the value that is removed
     * @return A new array with one object less than the old one.
     */
    public static int[] remove(int[] array, int position) {
        // Every valid position yields a new array one shorter. Example: {a, b, c, d} at position 1
        // copies a, then c and d shifted left by one. Removing the only element gives an empty
        // array.
        if (position < 0 || position >= array.length) {
            throw new IndexOutOfBoundsException(" " + array.length + ","
                    + position);
        } else {
            int[] newArray = new int[array.length - 1];
            if (position > 0) {
                System.arraycopy(array, 0, newArray, 0, position);
            }
            // The tail copy is skipped when the last element is removed, since nothing follows it.
            if (position + 1 < array.length) {
                System.arraycopy(array, position + 1, newArray, position, array.length - 1
                        - position);
            }
            return newArray;
        }
    }

    /**
     * Inserts the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value should be inserted.
     * @param position
     *            A old index which is now to be a slot where a new value should be put.
     * @param valueThatInserted
     *            The new value that is to be inserted
     * @return A new array with one object more than the old one. IndexOutOfBounds is
     *         only thrown for a negative position, since the array is expanded if necessary
     */
    public static int[] add(int[] array, int position, int valueThatInserted) {
        // Only a negative position is rejected. A position beyond the end grows the array, and the
        // gap keeps the default value. Example: {1, 2, 3} at position 5 gives {1, 2, 3, 0, 0, v}.
        // Position 3 appends, and position 0 prepends.
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        int newLen = Math.max(array.length, position) + 1;
        int[] newArray = new int[newLen];
        // The new value is written first. None of the copies below touches slot position, so the
        // order does not matter.
        newArray[position] = valueThatInserted;
        if (position == 0)
            System.arraycopy(array, 0, newArray, 1, array.length);
        else if (position < array.length) {
            System.arraycopy(array, 0, newArray, 0, position);
            System.arraycopy(array, position, newArray, position + 1, array.length - position);
        } else if (position >= array.length) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        return newArray;
    }

    /**
     * Add an array to a new array
     * 
     * @param firstArray
     *            first added array, added in the start of the new array
     * @param secondArray
     *            second array, added after firstArray in the new array
     * @return the new array
     */
    public static int[] addAll(int[] firstArray, int[] secondArray) {
        // The lengths are added in int. Past Integer.MAX_VALUE the sum goes negative and the
        // allocation throws NegativeArraySizeException. The result is a new array even when one
        // side is empty.
        int newLen = firstArray.length + secondArray.length;
        int[] newArray = new int[newLen];
        if (firstArray.length > 0) {
            System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
        }
        if (secondArray.length > 0) {
            System.arraycopy(secondArray, 0, newArray, firstArray.length, secondArray.length);
        }
        return newArray;
    }

    /**
     * Add an second array into the first in a new array
     * 
     * @param firstArray
     *            first added array, added in the start or in the middle of the new array
     * @param position
     *            the position of the second part. The firstPart is inserted in the position,
     *            pushing the elements after the position to the right
     * @param insertedArray
     *            the array that is inserted in the array
     * @return the new array
     */
    public static int[] addAll(int[] firstArray, int position, int[] insertedArray) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        // Example: {1, 2, 3} with {8, 9} at position 1 gives {1, 8, 9, 2, 3}. At position 5 it
        // gives {1, 2, 3, 0, 0, 8, 9}, with the gap keeping default values.
        int newLen = Math.max(firstArray.length, position) + insertedArray.length;
        int[] newArray = new int[newLen];
        // An empty first array needs no copying. insertedArray still lands at position, after
        // position default-valued slots.
        if (firstArray.length != 0) {
            if (position == 0)
                System.arraycopy(firstArray, 0, newArray, insertedArray.length, firstArray.length);
            else if (position < firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, position);
                System.arraycopy(firstArray, position, newArray, position + insertedArray.length,
                        firstArray.length - position);
            } else if (position >= firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
            }
        }
        if (insertedArray.length > 0) {
            // Written last, into the slots left free by the shifted copy above.
            System.arraycopy(insertedArray, 0, newArray, position, insertedArray.length);
        }
        return newArray;
    }

    /**
     * Returns array initiated to <code>value</code>.
     * 
     * @param size
     *            size of the new array
     * @param value
     *            the value that repeats in the array
     * @return Initiated array.
     */
    public static int[] initArray(int size, int value) {
        // A negative size is treated as 0 instead of throwing.
        return initArray(new int[size < 0 ? 0 : size], value);
    }

    /**
     * Initiates array to <code>value</code>.
     * 
     * @param array
     *            the array that will be filled with the value.
     * @param value
     *            the value that repeats in the array
     * @return array
     */
    public static int[] initArray(int[] array, int value) {
        // Overwrites every slot and returns the same instance that was passed in, which allows
        // chaining.
        for (int i = 0; i < array.length; i++)
            array[i] = value;
        return array;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(int[] array, int value) {
        return indexOf(array, 0, array.length, value) > -1;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the length of the search
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(int[] array, int offset, int length, int value) {
        // Unlike indexOf, the end here is offset+length clamped to the array, so an overlong
        // length does not throw. If the sum overflows int, the end is negative and nothing is
        // searched. A negative offset throws once the loop reads from it.
        int end = Math.min(offset + length, array.length);
        return indexOf(array, offset, end, value) > -1;
    }

    /**
     * Fill part of the array with a value.
     * 
     * @param array
     *            array that is filled with the value
     * @param offset
     *            the start index of the begin of the filling.
     * @param length
     *            the length of the fill
     * @param value
     *            the value that the array is filled with
     */
    public static void initFromLen(int[] array, int offset, int length, int value) {
        // The end is clamped to the array, so nothing is written when offset is at or past the
        // end. A negative offset throws ArrayIndexOutOfBoundsException.
        int end = Math.min(offset + length, array.length);
        for (int i = offset; i < end; i++) {
            array[i] = value;
        }
    }

    // ==========================================================
    // toString, append, add, remove utilities for long[]

    /**
     * Makes a copy of the sub-array with the specified length
     * (<code>startIndex</code> + <code>length</code> &le; length of
     * <code>array</code>).
     * 
     * @param array
     *            the array where elements are copied from
     * @param fromIndex
     *            the index of the the first element which is copied to the
     *            result
     * @param length
     *            the length of the target array
     * @return Copy of the array.
     */
    public static long[] subFromLen(long[] array, int fromIndex, int length) {
        // The result always has length elements, and slots beyond the source stay 0L. Example:
        // source length 3, fromIndex 2 and length 3 give {a[2], 0, 0}.
        long[] newArray = new long[length];
        if (fromIndex < array.length) {
            if (fromIndex + length >= array.length)
                length = array.length - fromIndex;
            if (length > 0)
                System.arraycopy(array, fromIndex, newArray, 0, length);
        }
        return newArray;
    }

    /**
     * Returns string representation of the array in the format:<br>
     * array[0]/del/array[1]/del/array[2]/del/.../array[arrayLast]<br>
     * or <i>array[0], array[1], ...</i> and so on.
     * 
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return String representation of the array.
     */
    public static String toString(long[] array, String del) {
        return append(new StringBuffer(), array, del).toString();
    }

    /**
     * Appends array elements to the string buffer in the format:<br>
     * [0] del [1] del ... del [arrayLast]
     * 
     * @param sb
     *            the StringBuffer to append to
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return StringBuffer (for chaining appendMethods)
     */
    public static StringBuffer append(StringBuffer sb, long[] array, String del) {
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(del);
            }
            sb.append(array[i]);
        }
        return sb;
    }

    /**
     * Adds the long to the end of the array, making a new array.
     * 
     * @param array
     *            The array, which is added at the end with the objToAdd
     * @param objToAdd
     *            The object which is added to the end of the array
     * @return A new array with one object more than the old one.
     */
    public static long[] add(long[] array, long objToAdd) {
        long[] newArray = new long[array.length + 1];
        if (array.length > 0) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        newArray[array.length] = objToAdd;
        return newArray;
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>long</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param value
     *            value to locate
     * @return Index in the array
     */
    public static int indexOf(long[] array, long value) {
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>long</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the end index (exclusive) of the search
     * @param value
     *            value to locate
     * @return Index in the array, -1 when not found
     */
    public static int indexOf(long[] array, int offset, int length, long value) {
        // The end index is exclusive and is not clamped, so an end past array.length throws unless
        // the value is found first.
        for (int i = offset; i < length; i++) {
            if (array[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * Removes the first occurrence of <code>value</code> from the array, and
     * <b>returns</b> a the new array.
     * 
     * @param array
     *            Array to remove value from
     * @param value
     *            value to remove
     * @return New array without the first occurrence of the value
     */
    public static long[] removeValue(long[] array, long value) {
        // An absent value returns the same array instance. Only the first occurrence is removed.
        int indx = indexOf(array, value);
        if (indx != -1)
            return remove(array, indx);
        else
            return array;
    }

    /**
     * Removes the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value is removed
     * @param position
     *            The position of the value that is removed
     * @return A new array with one object less than the old one.
     */
    public static long[] remove(long[] array, int position) {
        if (position < 0 || position >= array.length) {
            throw new IndexOutOfBoundsException(" " + array.length + "," + position);
        } else {
            long[] newArray = new long[array.length - 1];
            if (position > 0) {
                System.arraycopy(array, 0, newArray, 0, position);
            }
            if (position + 1 < array.length) {
                System.arraycopy(array, position + 1, newArray, position, array.length - 1 - position);
            }
            return newArray;
        }
    }

    /**
     * Inserts the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value should be inserted.
     * @param position
     *            A old index which is now to be a slot where a new value should be put.
     * @param valueThatInserted
     *            The new value that is to be inserted
     * @return A new array with one object more than the old one. IndexOutOfBounds is
     *         only thrown for a negative position, since the array is expanded if necessary
     */
    public static long[] add(long[] array, int position, long valueThatInserted) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        // The position may exceed the length, and the gap keeps 0L. Example: {7} at position 2
        // gives {7, 0, v}.
        int newLen = Math.max(array.length, position) + 1;
        long[] newArray = new long[newLen];
        newArray[position] = valueThatInserted;
        if (position == 0)
            System.arraycopy(array, 0, newArray, 1, array.length);
        else if (position < array.length) {
            System.arraycopy(array, 0, newArray, 0, position);
            System.arraycopy(array, position, newArray, position + 1, array.length - position);
        } else if (position >= array.length) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        return newArray;
    }

    /**
     * Add an array to a new array
     * 
     * @param firstArray
     *            first added array, added in the start of the new array
     * @param secondArray
     *            second array, added after firstArray in the new array
     * @return the new array
     */
    public static long[] addAll(long[] firstArray, long[] secondArray) {
        int newLen = firstArray.length + secondArray.length;
        long[] newArray = new long[newLen];
        if (firstArray.length > 0) {
            System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
        }
        if (secondArray.length > 0) {
            System.arraycopy(secondArray, 0, newArray, firstArray.length, secondArray.length);
        }
        return newArray;
    }

    /**
     * Add an second array into the first in a new array
     * 
     * @param firstArray
     *            first added array, added in the start or in the middle of the new array
     * @param position
     *            the position of the second part. The firstPart is inserted in the position,
     *            pushing the elements after the position to the right
     * @param insertedArray
     *            the array that is inserted in the array
     * @return the new array
     */
    public static long[] addAll(long[] firstArray, int position, long[] insertedArray) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        // The gap between the old elements and a far position keeps 0L, as in the int version.
        int newLen = Math.max(firstArray.length, position) + insertedArray.length;
        long[] newArray = new long[newLen];
        if (firstArray.length != 0) {
            if (position == 0)
                System.arraycopy(firstArray, 0, newArray, insertedArray.length, firstArray.length);
            else if (position < firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, position);
                System.arraycopy(firstArray, position, newArray, position + insertedArray.length,
                        firstArray.length - position);
            } else if (position >= firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
            }
        }
        if (insertedArray.length > 0) {
            System.arraycopy(insertedArray, 0, newArray, position, insertedArray.length);
        }
        return newArray;
    }

    /**
     * Returns array initiated to <code>value</code>.
     * 
     * @param size
     *            size of the new array
     * @param value
     *            the value that repeats in the array
     * @return Initiated array.
     */
    public static long[] initArray(int size, long value) {
        return initArray(new long[size < 0 ? 0 : size], value);
    }

    /**
     * Initiates array to <code>value</code>.
     * 
     * @param array
     *            the array that will be filled with the value.
     * @param value
     *            the value that repeats in the array
     * @return array
     */
    public static long[] initArray(long[] array, long value) {
        for (int i = 0; i < array.length; i++)
            array[i] = value;
        return array;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(long[] array, long value) {
        return indexOf(array, 0, array.length, value) > -1;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the length of the search
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(long[] array, int offset, int length, long value) {
        // The end is clamped to the array length. An overflowing offset+length leaves nothing to
        // search.
        int end = Math.min(offset + length, array.length);
        return indexOf(array, offset, end, value) > -1;
    }

    /**
     * Fill part of the array with a value.
     * 
     * @param array
     *            array that is filled with the value
     * @param offset
     *            the start index of the begin of the filling.
     * @param length
     *            the length of the fill
     * @param value
     *            the value that the array is filled with
     */
    public static void initFromLen(long[] array, int offset, int length, long value) {
        // Clamped end: a length beyond the array fills only up to the last slot.
        int end = Math.min(offset + length, array.length);
        for (int i = offset; i < end; i++) {
            array[i] = value;
        }
    }

    // ======================================================================
    // toString, append, add, remove utilities for boolean

    /**
     * Makes a copy of the sub-array with the specified length
     * (<code>startIndex</code> + <code>length</code> &le; length of
     * <code>array</code>).
     * 
     * @param array
     *            the array where elements are copied from
     * @param fromIndex
     *            the index of the the first element which is copied to the
     *            result
     * @param length
     *            the length of the target array
     * @return Copy of the array.
     */
    public static boolean[] subFromLen(boolean[] array, int fromIndex, int length) {
        // Slots beyond the source stay false, so a fromIndex past the end gives an all-false array
        // of the requested length.
        boolean[] newArray = new boolean[length];
        if (fromIndex < array.length) {
            if (fromIndex + length >= array.length)
                length = array.length - fromIndex;
            if (length > 0)
                System.arraycopy(array, fromIndex, newArray, 0, length);
        }
        return newArray;
    }

    /**
     * Returns string representation of the array in the format:<br>
     * array[0]/del/array[1]/del/array[2]/del/.../array[arrayLast]<br>
     * or <i>array[0], array[1], ...</i> and so on.
     * 
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return String representation of the array.
     */
    public static String toString(boolean[] array, String del) {
        return append(new StringBuffer(), array, del).toString();
    }

    /**
     * Appends array elements to the string buffer in the format:<br>
     * [0] del [1] del ... del [arrayLast]
     * 
     * @param sb
     *            the StringBuffer to append to
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return StringBuffer (for chaining appendMethods)
     */
    public static StringBuffer append(StringBuffer sb, boolean[] array, String del) {
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(del);
            }
            // Writes "true" or "false" for each element.
            sb.append(array[i]);
        }
        return sb;
    }

    /**
     * Adds the boolean to the end of the array, making a new array.
     * 
     * @param array
     *            The array, which is added at the end with the objToAdd
     * @param objToAdd
     *            The object which is added to the end of the array
     * @return A new array with one object more than the old one.
     */
    public static boolean[] add(boolean[] array, boolean objToAdd) {
        boolean[] newArray = new boolean[array.length + 1];
        if (array.length > 0) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        newArray[array.length] = objToAdd;
        return newArray;
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>boolean</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param value
     *            value to locate
     * @return Index in the array
     */
    public static int indexOf(boolean[] array, boolean value) {
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>boolean</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the end index (exclusive) of the search
     * @param value
     *            value to locate
     * @return Index in the array, -1 when not found
     */
    public static int indexOf(boolean[] array, int offset, int length, boolean value) {
        // Returns the first slot holding value. For example, searching true in {false, true, true}
        // gives 1.
        for (int i = offset; i < length; i++) {
            if (array[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * Removes the first occurrence of <code>value</code> from the array, and
     * <b>returns</b> a the new array.
     * 
     * @param array
     *            Array to remove value from
     * @param value
     *            value to remove
     * @return New array without the first occurrence of the value
     */
    public static boolean[] removeValue(boolean[] array, boolean value) {
        // An absent value returns the same instance. Only the first matching slot is removed.
        int indx = indexOf(array, value);
        if (indx != -1)
            return remove(array, indx);
        else
            return array;
    }

    /**
     * Removes the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value is removed
     * @param position
     *            The position of the value that is removed
     * @return A new array with one object less than the old one.
     */
    public static boolean[] remove(boolean[] array, int position) {
        if (position < 0 || position >= array.length) {
            throw new IndexOutOfBoundsException(" " + array.length + "," + position);
        } else {
            boolean[] newArray = new boolean[array.length - 1];
            if (position > 0) {
                System.arraycopy(array, 0, newArray, 0, position);
            }
            if (position + 1 < array.length) {
                System.arraycopy(array, position + 1, newArray, position, array.length - 1 - position);
            }
            return newArray;
        }
    }

    /**
     * Inserts the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value should be inserted.
     * @param position
     *            A old index which is now to be a slot where a new value should be put.
     * @param valueThatInserted
     *            The new value that is to be inserted
     * @return A new array with one object more than the old one. IndexOutOfBounds is
     *         only thrown for a negative position, since the array is expanded if necessary
     */
    public static boolean[] add(boolean[] array, int position, boolean valueThatInserted) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        // Gap slots keep false. Example: {true} at position 2 gives {true, false, v}.
        int newLen = Math.max(array.length, position) + 1;
        boolean[] newArray = new boolean[newLen];
        newArray[position] = valueThatInserted;
        if (position == 0)
            System.arraycopy(array, 0, newArray, 1, array.length);
        else if (position < array.length) {
            System.arraycopy(array, 0, newArray, 0, position);
            System.arraycopy(array, position, newArray, position + 1, array.length - position);
        } else if (position >= array.length) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        return newArray;
    }

    /**
     * Add an array to a new array
     * 
     * @param firstArray
     *            first added array, added in the start of the new array
     * @param secondArray
     *            second array, added after firstArray in the new array
     * @return the new array
     */
    public static boolean[] addAll(boolean[] firstArray, boolean[] secondArray) {
        int newLen = firstArray.length + secondArray.length;
        boolean[] newArray = new boolean[newLen];
        if (firstArray.length > 0) {
            System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
        }
        if (secondArray.length > 0) {
            System.arraycopy(secondArray, 0, newArray, firstArray.length, secondArray.length);
        }
        return newArray;
    }

    /**
     * Add an second array into the first in a new array
     * 
     * @param firstArray
     *            first added array, added in the start or in the middle of the new array
     * @param position
     *            the position of the second part. The firstPart is inserted in the position,
     *            pushing the elements after the position to the right
     * @param insertedArray
     *            the array that is inserted in the array
     * @return the new array
     */
    public static boolean[] addAll(boolean[] firstArray, int position, boolean[] insertedArray) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        // A far position leaves false slots between the old elements and the inserted ones.
        int newLen = Math.max(firstArray.length, position) + insertedArray.length;
        boolean[] newArray = new boolean[newLen];
        if (firstArray.length != 0) {
            if (position == 0)
                System.arraycopy(firstArray, 0, newArray, insertedArray.length, firstArray.length);
            else if (position < firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, position);
                System.arraycopy(firstArray, position, newArray, position + insertedArray.length,
                        firstArray.length - position);
            } else if (position >= firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
            }
        }
        if (insertedArray.length > 0) {
            System.arraycopy(insertedArray, 0, newArray, position, insertedArray.length);
        }
        return newArray;
    }

    /**
     * Returns array initiated to <code>value</code>.
     * 
     * @param size
     *            size of the new array
     * @param value
     *            the value that repeats in the array
     * @return Initiated array.
     */
    public static boolean[] initArray(int size, boolean value) {
        return initArray(new boolean[size < 0 ? 0 : size], value);
    }

    /**
     * Initiates array to <code>value</code>.
     * 
     * @param array
     *            the array that will be filled with the value.
     * @param value
     *            the value that repeats in the array
     * @return array
     */
    public static boolean[] initArray(boolean[] array, boolean value) {
        for (int i = 0; i < array.length; i++)
            array[i] = value;
        return array;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(boolean[] array, boolean value) {
        return indexOf(array, 0, array.length, value) > -1;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the length of the search
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(boolean[] array, int offset, int length, boolean value) {
        // The end is clamped to the array, and an overflowing offset+length searches nothing.
        int end = Math.min(offset + length, array.length);
        return indexOf(array, offset, end, value) > -1;
    }

    /**
     * Fill part of the array with a value.
     * 
     * @param array
     *            array that is filled with the value
     * @param offset
     *            the start index of the begin of the filling.
     * @param length
     *            the length of the fill
     * @param value
     *            the value that the array is filled with
     */
    public static void initFromLen(boolean[] array, int offset, int length, boolean value) {
        int end = Math.min(offset + length, array.length);
        for (int i = offset; i < end; i++) {
            array[i] = value;
        }
    }

    // Byte

    /**
     * Makes a copy of the sub-array with the specified length
     * (<code>startIndex</code> + <code>length</code> &le; length of
     * <code>array</code>).
     * 
     * @param array
     *            the array where elements are copied from
     * @param fromIndex
     *            the index of the the first element which is copied to the
     *            result
     * @param length
     *            the length of the target array
     * @return Copy of the array.
     */
    public static byte[] subFromLen(byte[] array, int fromIndex, int length) {
        // Slots beyond the source stay 0, as in the int version.
        byte[] newArray = new byte[length];
        if (fromIndex < array.length) {
            if (fromIndex + length >= array.length)
                length = array.length - fromIndex;
            if (length > 0)
                System.arraycopy(array, fromIndex, newArray, 0, length);
        }
        return newArray;
    }

    /**
     * Returns string representation of the array in the format:<br>
     * array[0]/del/array[1]/del/array[2]/del/.../array[arrayLast]<br>
     * or <i>array[0], array[1], ...</i> and so on.
     * 
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return String representation of the array.
     */
    public static String toString(byte[] array, String del) {
        return append(new StringBuffer(), array, del).toString();
    }

    /**
     * Appends array elements to the string buffer in the format:<br>
     * [0] del [1] del ... del [arrayLast]
     * 
     * @param sb
     *            the StringBuffer to append to
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return StringBuffer (for chaining appendMethods)
     */
    public static StringBuffer append(StringBuffer sb, byte[] array, String del) {
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(del);
            }
            // StringBuffer has no byte overload, so each byte is appended as a signed decimal int;
            // (byte) 255 appears as -1.
            sb.append(array[i]);
        }
        return sb;
    }

    /**
     * Adds the byte to the end of the array, making a new array.
     * 
     * @param array
     *            The array, which is added at the end with the objToAdd
     * @param objToAdd
     *            The object which is added to the end of the array
     * @return A new array with one object more than the old one.
     */
    public static byte[] add(byte[] array, byte objToAdd) {
        byte[] newArray = new byte[array.length + 1];
        if (array.length > 0) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        newArray[array.length] = objToAdd;
        return newArray;
    }

    /**
     * Adds the byte[] to the byte[] array, making and returning a new array.
     * 
     * @param array
     *            The array, which is added at the end with the objToAdd
     * @param objToAdd
     *            The byte[] which is added to the end of the array
     * @return A new array with (array.length + add.length) bytes.
     */
    public static byte[] add(byte[] array, byte[] objToAdd) {
        // Both arguments must be non-null. The second copy also runs when objToAdd is empty, as a
        // zero-length copy. Example: {1, 2} plus {3} gives {1, 2, 3}.
        byte[] newArray = new byte[array.length + objToAdd.length];
        if (array.length > 0) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        System.arraycopy(objToAdd, 0, newArray, array.length, objToAdd.length);
        return newArray;
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>byte</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param value
     *            value to locate
     * @return Index in the array
     */
    public static int indexOf(byte[] array, byte value) {
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>byte</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the end index (exclusive) of the search
     * @param value
     *            value to locate
     * @return Index in the array, -1 when not found
     */
    public static int indexOf(byte[] array, int offset, int length, byte value) {
        // The end index is exclusive and is not clamped; byte comparison is exact.
        for (int i = offset; i < length; i++) {
            if (array[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * Removes the first occurrence of <code>value</code> from the array, and
     * <b>returns</b> a the new array.
     * 
     * @param array
     *            Array to remove value from
     * @param value
     *            value to remove
     * @return New array without the first occurrence of the value
     */
    public static byte[] removeValue(byte[] array, byte value) {
        int indx = indexOf(array, value);
        if (indx != -1)
            return remove(array, indx);
        else
            return array;
    }

    /**
     * Removes the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value is removed
     * @param position
     *            The position of the value that is removed
     * @return A new array with one object less than the old one.
     */
    public static byte[] remove(byte[] array, int position) {
        if (position < 0 || position >= array.length) {
            throw new IndexOutOfBoundsException(" " + array.length + "," + position);
        } else {
            byte[] newArray = new byte[array.length - 1];
            if (position > 0) {
                System.arraycopy(array, 0, newArray, 0, position);
            }
            if (position + 1 < array.length) {
                System.arraycopy(array, position + 1, newArray, position, array.length - 1 - position);
            }
            return newArray;
        }
    }

    /**
     * Inserts the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value should be inserted.
     * @param position
     *            A old index which is now to be a slot where a new value should be put.
     * @param valueThatInserted
     *            The new value that is to be inserted
     * @return A new array with one object more than the old one. IndexOutOfBounds is
     *         only thrown for a negative position, since the array is expanded if necessary
     */
    public static byte[] add(byte[] array, int position, byte valueThatInserted) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        // Gap slots keep 0 when the position lies beyond the end.
        int newLen = Math.max(array.length, position) + 1;
        byte[] newArray = new byte[newLen];
        newArray[position] = valueThatInserted;
        if (position == 0)
            System.arraycopy(array, 0, newArray, 1, array.length);
        else if (position < array.length) {
            System.arraycopy(array, 0, newArray, 0, position);
            System.arraycopy(array, position, newArray, position + 1, array.length - position);
        } else if (position >= array.length) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        return newArray;
    }

    /**
     * Add an array to a new array
     * 
     * @param firstArray
     *            first added array, added in the start of the new array
     * @param secondArray
     *            second array, added after firstArray in the new array
     * @return the new array
     */
    public static byte[] addAll(byte[] firstArray, byte[] secondArray) {
        int newLen = firstArray.length + secondArray.length;
        byte[] newArray = new byte[newLen];
        if (firstArray.length > 0) {
            System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
        }
        if (secondArray.length > 0) {
            System.arraycopy(secondArray, 0, newArray, firstArray.length, secondArray.length);
        }
        return newArray;
    }

    /**
     * Add an second array into the first in a new array
     * 
     * @param firstArray
     *            first added array, added in the start or in the middle of the new array
     * @param position
     *            the position of the second part. The firstPart is inserted in the position,
     *            pushing the elements after the position to the right
     * @param insertedArray
     *            the array that is inserted in the array
     * @return the new array
     */
    public static byte[] addAll(byte[] firstArray, int position, byte[] insertedArray) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        int newLen = Math.max(firstArray.length, position) + insertedArray.length;
        byte[] newArray = new byte[newLen];
        if (firstArray.length != 0) {
            if (position == 0)
                System.arraycopy(firstArray, 0, newArray, insertedArray.length, firstArray.length);
            else if (position < firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, position);
                System.arraycopy(firstArray, position, newArray, position + insertedArray.length,
                        firstArray.length - position);
            } else if (position >= firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
            }
        }
        if (insertedArray.length > 0) {
            System.arraycopy(insertedArray, 0, newArray, position, insertedArray.length);
        }
        return newArray;
    }

    /**
     * Returns array initiated to <code>value</code>.
     * 
     * @param size
     *            size of the new array
     * @param value
     *            the value that repeats in the array
     * @return Initiated array.
     */
    public static byte[] initArray(int size, byte value) {
        return initArray(new byte[size < 0 ? 0 : size], value);
    }

    /**
     * Initiates array to <code>value</code>.
     * 
     * @param array
     *            the array that will be filled with the value.
     * @param value
     *            the value that repeats in the array
     * @return array
     */
    public static byte[] initArray(byte[] array, byte value) {
        for (int i = 0; i < array.length; i++)
            array[i] = value;
        return array;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(byte[] array, byte value) {
        return indexOf(array, 0, array.length, value) > -1;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the length of the search
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(byte[] array, int offset, int length, byte value) {
        int end = Math.min(offset + length, array.length);
        return indexOf(array, offset, end, value) > -1;
    }

    /**
     * Fill part of the array with a value.
     * 
     * @param array
     *            array that is filled with the value
     * @param offset
     *            the start index of the begin of the filling.
     * @param length
     *            the length of the fill
     * @param value
     *            the value that the array is filled with
     */
    public static void initFromLen(byte[] array, int offset, int length, byte value) {
        int end = Math.min(offset + length, array.length);
        for (int i = offset; i < end; i++) {
            array[i] = value;
        }
    }

    // char

    /**
     * Makes a copy of the sub-array with the specified length
     * (<code>startIndex</code> + <code>length</code> &le; length of
     * <code>array</code>).
     * 
     * @param array
     *            the array where elements are copied from
     * @param fromIndex
     *            the index of the the first element which is copied to the
     *            result
     * @param length
     *            the length of the target array
     * @return Copy of the array.
     */
    public static char[] subFromLen(char[] array, int fromIndex, int length) {
        // Slots beyond the source stay the char with code 0.
        char[] newArray = new char[length];
        if (fromIndex < array.length) {
            if (fromIndex + length >= array.length)
                length = array.length - fromIndex;
            if (length > 0)
                System.arraycopy(array, fromIndex, newArray, 0, length);
        }
        return newArray;
    }

    /**
     * Returns string representation of the array in the format:<br>
     * array[0]/del/array[1]/del/array[2]/del/.../array[arrayLast]<br>
     * or <i>array[0], array[1], ...</i> and so on.
     * 
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return String representation of the array.
     */
    public static String toString(char[] array, String del) {
        return append(new StringBuffer(), array, del).toString();
    }

    /**
     * Appends array elements to the string buffer in the format:<br>
     * [0] del [1] del ... del [arrayLast]
     * 
     * @param sb
     *            the StringBuffer to append to
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return StringBuffer (for chaining appendMethods)
     */
    public static StringBuffer append(StringBuffer sb, char[] array, String del) {
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(del);
            }
            // Appends the character itself, not its numeric code, so {'a', 'b'} with "-" gives
            // "a-b".
            sb.append(array[i]);
        }
        return sb;
    }

    /**
     * Adds the char to the end of the array, making a new array.
     * 
     * @param array
     *            The array, which is added at the end with the objToAdd
     * @param objToAdd
     *            The object which is added to the end of the array
     * @return A new array with one object more than the old one.
     */
    public static char[] add(char[] array, char objToAdd) {
        char[] newArray = new char[array.length + 1];
        if (array.length > 0) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        newArray[array.length] = objToAdd;
        return newArray;
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>char</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param value
     *            value to locate
     * @return Index in the array
     */
    public static int indexOf(char[] array, char value) {
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>char</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the end index (exclusive) of the search
     * @param value
     *            value to locate
     * @return Index in the array, -1 when not found
     */
    public static int indexOf(char[] array, int offset, int length, char value) {
        for (int i = offset; i < length; i++) {
            if (array[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * Removes the first occurrence of <code>value</code> from the array, and
     * <b>returns</b> a the new array.
     * 
     * @param array
     *            Array to remove value from
     * @param value
     *            value to remove
     * @return New array without the first occurrence of the value
     */
    public static char[] removeValue(char[] array, char value) {
        int indx = indexOf(array, value);
        if (indx != -1)
            return remove(array, indx);
        else
            return array;
    }

    /**
     * Removes the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value is removed
     * @param position
     *            The position of the value that is removed
     * @return A new array with one object less than the old one.
     */
    public static char[] remove(char[] array, int position) {
        if (position < 0 || position >= array.length) {
            throw new IndexOutOfBoundsException(" " + array.length + "," + position);
        } else {
            char[] newArray = new char[array.length - 1];
            if (position > 0) {
                System.arraycopy(array, 0, newArray, 0, position);
            }
            if (position + 1 < array.length) {
                System.arraycopy(array, position + 1, newArray, position, array.length - 1 - position);
            }
            return newArray;
        }
    }

    /**
     * Inserts the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value should be inserted.
     * @param position
     *            A old index which is now to be a slot where a new value should be put.
     * @param valueThatInserted
     *            The new value that is to be inserted
     * @return A new array with one object more than the old one. IndexOutOfBounds is
     *         only thrown for a negative position, since the array is expanded if necessary
     */
    public static char[] add(char[] array, int position, char valueThatInserted) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        // Gap slots keep the char with code 0 when the position lies beyond the end.
        int newLen = Math.max(array.length, position) + 1;
        char[] newArray = new char[newLen];
        newArray[position] = valueThatInserted;
        if (position == 0)
            System.arraycopy(array, 0, newArray, 1, array.length);
        else if (position < array.length) {
            System.arraycopy(array, 0, newArray, 0, position);
            System.arraycopy(array, position, newArray, position + 1, array.length - position);
        } else if (position >= array.length) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        return newArray;
    }

    /**
     * Add an array to a new array
     * 
     * @param firstArray
     *            first added array, added in the start of the new array
     * @param secondArray
     *            second array, added after firstArray in the new array
     * @return the new array
     */
    public static char[] addAll(char[] firstArray, char[] secondArray) {
        int newLen = firstArray.length + secondArray.length;
        char[] newArray = new char[newLen];
        if (firstArray.length > 0) {
            System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
        }
        if (secondArray.length > 0) {
            System.arraycopy(secondArray, 0, newArray, firstArray.length, secondArray.length);
        }
        return newArray;
    }

    /**
     * Add an second array into the first in a new array
     * 
     * @param firstArray
     *            first added array, added in the start or in the middle of the new array
     * @param position
     *            the position of the second part. The firstPart is inserted in the position,
     *            pushing the elements after the position to the right
     * @param insertedArray
     *            the array that is inserted in the array
     * @return the new array
     */
    public static char[] addAll(char[] firstArray, int position, char[] insertedArray) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        int newLen = Math.max(firstArray.length, position) + insertedArray.length;
        char[] newArray = new char[newLen];
        if (firstArray.length != 0) {
            if (position == 0)
                System.arraycopy(firstArray, 0, newArray, insertedArray.length, firstArray.length);
            else if (position < firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, position);
                System.arraycopy(firstArray, position, newArray, position + insertedArray.length,
                        firstArray.length - position);
            } else if (position >= firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
            }
        }
        if (insertedArray.length > 0) {
            System.arraycopy(insertedArray, 0, newArray, position, insertedArray.length);
        }
        return newArray;
    }

    /**
     * Returns array initiated to <code>value</code>.
     * 
     * @param size
     *            size of the new array
     * @param value
     *            the value that repeats in the array
     * @return Initiated array.
     */
    public static char[] initArray(int size, char value) {
        return initArray(new char[size < 0 ? 0 : size], value);
    }

    /**
     * Initiates array to <code>value</code>.
     * 
     * @param array
     *            the array that will be filled with the value.
     * @param value
     *            the value that repeats in the array
     * @return array
     */
    public static char[] initArray(char[] array, char value) {
        for (int i = 0; i < array.length; i++)
            array[i] = value;
        return array;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(char[] array, char value) {
        return indexOf(array, 0, array.length, value) > -1;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the length of the search
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(char[] array, int offset, int length, char value) {
        int end = Math.min(offset + length, array.length);
        return indexOf(array, offset, end, value) > -1;
    }

    /**
     * Fill part of the array with a value.
     * 
     * @param array
     *            array that is filled with the value
     * @param offset
     *            the start index of the begin of the filling.
     * @param length
     *            the length of the fill
     * @param value
     *            the value that the array is filled with
     */
    public static void initFromLen(char[] array, int offset, int length, char value) {
        int end = Math.min(offset + length, array.length);
        for (int i = offset; i < end; i++) {
            array[i] = value;
        }
    }

    // ==========================================================
    // toString, append, add, remove utilities for float[]

    /**
     * Makes a copy of the sub-array with the specified length
     * (<code>startIndex</code> + <code>length</code> &le; length of
     * <code>array</code>).
     * 
     * @param array
     *            the array where elements are copied from
     * @param fromIndex
     *            the index of the the first element which is copied to the
     *            result
     * @param length
     *            the length of the target array
     * @return Copy of the array.
     */
    public static float[] subFromLen(float[] array, int fromIndex, int length) {
        // Slots beyond the source stay 0.0f.
        float[] newArray = new float[length];
        if (fromIndex < array.length) {
            if (fromIndex + length >= array.length)
                length = array.length - fromIndex;
            if (length > 0)
                System.arraycopy(array, fromIndex, newArray, 0, length);
        }
        return newArray;
    }

    /**
     * Returns string representation of the array in the format:<br>
     * array[0]/del/array[1]/del/array[2]/del/.../array[arrayLast]<br>
     * or <i>array[0], array[1], ...</i> and so on.
     * 
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return String representation of the array.
     */
    public static String toString(float[] array, String del) {
        return append(new StringBuffer(), array, del).toString();
    }

    /**
     * Appends array elements to the string buffer in the format:<br>
     * [0] del [1] del ... del [arrayLast]
     * 
     * @param sb
     *            the StringBuffer to append to
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return StringBuffer (for chaining appendMethods)
     */
    public static StringBuffer append(StringBuffer sb, float[] array, String del) {
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(del);
            }
            // Each float is written in the form of Float.toString, so 1 appears as "1.0".
            sb.append(array[i]);
        }
        return sb;
    }

    /**
     * Adds the float to the end of the array, making a new array.
     * 
     * @param array
     *            The array, which is added at the end with the objToAdd
     * @param objToAdd
     *            The object which is added to the end of the array
     * @return A new array with one object more than the old one.
     */
    public static float[] add(float[] array, float objToAdd) {
        float[] newArray = new float[array.length + 1];
        if (array.length > 0) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        newArray[array.length] = objToAdd;
        return newArray;
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>float</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param value
     *            value to locate
     * @return Index in the array
     */
    public static int indexOf(float[] array, float value) {
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>float</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the end index (exclusive) of the search
     * @param value
     *            value to locate
     * @return Index in the array, -1 when not found
     */
    public static int indexOf(float[] array, int offset, int length, float value) {
        for (int i = offset; i < length; i++) {
            // Uses ==, so NaN never matches, not even itself; indexOf, contains and removeValue
            // therefore cannot find NaN. 0.0f and -0.0f match each other. The end index is
            // exclusive and is not clamped.
            if (array[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * Removes the first occurrence of <code>value</code> from the array, and
     * <b>returns</b> a the new array.
     * 
     * @param array
     *            Array to remove value from
     * @param value
     *            value to remove
     * @return New array without the first occurrence of the value
     */
    public static float[] removeValue(float[] array, float value) {
        int indx = indexOf(array, value);
        if (indx != -1)
            return remove(array, indx);
        else
            return array;
    }

    /**
     * Removes the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value is removed
     * @param position
     *            The position of the value that is removed
     * @return A new array with one object less than the old one.
     */
    public static float[] remove(float[] array, int position) {
        if (position < 0 || position >= array.length) {
            throw new IndexOutOfBoundsException(" " + array.length + "," + position);
        } else {
            float[] newArray = new float[array.length - 1];
            if (position > 0) {
                System.arraycopy(array, 0, newArray, 0, position);
            }
            if (position + 1 < array.length) {
                System.arraycopy(array, position + 1, newArray, position, array.length - 1 - position);
            }
            return newArray;
        }
    }

    /**
     * Inserts the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value should be inserted.
     * @param position
     *            A old index which is now to be a slot where a new value should be put.
     * @param valueThatInserted
     *            The new value that is to be inserted
     * @return A new array with one object more than the old one. IndexOutOfBounds is
     *         only thrown for a negative position, since the array is expanded if necessary
     */
    public static float[] add(float[] array, int position, float valueThatInserted) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        // Gap slots keep 0.0f when the position lies beyond the end.
        int newLen = Math.max(array.length, position) + 1;
        float[] newArray = new float[newLen];
        newArray[position] = valueThatInserted;
        if (position == 0)
            System.arraycopy(array, 0, newArray, 1, array.length);
        else if (position < array.length) {
            System.arraycopy(array, 0, newArray, 0, position);
            System.arraycopy(array, position, newArray, position + 1, array.length - position);
        } else if (position >= array.length) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        return newArray;
    }

    /**
     * Add an array to a new array
     * 
     * @param firstArray
     *            first added array, added in the start of the new array
     * @param secondArray
     *            second array, added after firstArray in the new array
     * @return the new array
     */
    public static float[] addAll(float[] firstArray, float[] secondArray) {
        int newLen = firstArray.length + secondArray.length;
        float[] newArray = new float[newLen];
        if (firstArray.length > 0) {
            System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
        }
        if (secondArray.length > 0) {
            System.arraycopy(secondArray, 0, newArray, firstArray.length, secondArray.length);
        }
        return newArray;
    }

    /**
     * Add an second array into the first in a new array
     * 
     * @param firstArray
     *            first added array, added in the start or in the middle of the new array
     * @param position
     *            the position of the second part. The firstPart is inserted in the position,
     *            pushing the elements after the position to the right
     * @param insertedArray
     *            the array that is inserted in the array
     * @return the new array
     */
    public static float[] addAll(float[] firstArray, int position, float[] insertedArray) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        int newLen = Math.max(firstArray.length, position) + insertedArray.length;
        float[] newArray = new float[newLen];
        if (firstArray.length != 0) {
            if (position == 0)
                System.arraycopy(firstArray, 0, newArray, insertedArray.length, firstArray.length);
            else if (position < firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, position);
                System.arraycopy(firstArray, position, newArray, position + insertedArray.length,
                        firstArray.length - position);
            } else if (position >= firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
            }
        }
        if (insertedArray.length > 0) {
            System.arraycopy(insertedArray, 0, newArray, position, insertedArray.length);
        }
        return newArray;
    }

    /**
     * Returns array initiated to <code>value</code>.
     * 
     * @param size
     *            size of the new array
     * @param value
     *            the value that repeats in the array
     * @return Initiated array.
     */
    public static float[] initArray(int size, float value) {
        return initArray(new float[size < 0 ? 0 : size], value);
    }

    /**
     * Initiates array to <code>value</code>.
     * 
     * @param array
     *            the array that will be filled with the value.
     * @param value
     *            the value that repeats in the array
     * @return array
     */
    public static float[] initArray(float[] array, float value) {
        for (int i = 0; i < array.length; i++)
            array[i] = value;
        return array;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(float[] array, float value) {
        return indexOf(array, 0, array.length, value) > -1;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the length of the search
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(float[] array, int offset, int length, float value) {
        int end = Math.min(offset + length, array.length);
        return indexOf(array, offset, end, value) > -1;
    }

    /**
     * Fill part of the array with a value.
     * 
     * @param array
     *            array that is filled with the value
     * @param offset
     *            the start index of the begin of the filling.
     * @param length
     *            the length of the fill
     * @param value
     *            the value that the array is filled with
     */
    public static void initFromLen(float[] array, int offset, int length, float value) {
        int end = Math.min(offset + length, array.length);
        for (int i = offset; i < end; i++) {
            array[i] = value;
        }
    }

    // ==========================================================
    // toString, append, add, remove utilities for double[]

    /**
     * Makes a copy of the sub-array with the specified length
     * (<code>startIndex</code> + <code>length</code> &le; length of
     * <code>array</code>).
     * 
     * @param array
     *            the array where elements are copied from
     * @param fromIndex
     *            the index of the the first element which is copied to the
     *            result
     * @param length
     *            the length of the target array
     * @return Copy of the array.
     */
    public static double[] subFromLen(double[] array, int fromIndex, int length) {
        // Slots beyond the source stay 0.0.
        double[] newArray = new double[length];
        if (fromIndex < array.length) {
            if (fromIndex + length >= array.length)
                length = array.length - fromIndex;
            if (length > 0)
                System.arraycopy(array, fromIndex, newArray, 0, length);
        }
        return newArray;
    }

    /**
     * Returns string representation of the array in the format:<br>
     * array[0]/del/array[1]/del/array[2]/del/.../array[arrayLast]<br>
     * or <i>array[0], array[1], ...</i> and so on.
     * 
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return String representation of the array.
     */
    public static String toString(double[] array, String del) {
        return append(new StringBuffer(), array, del).toString();
    }

    /**
     * Appends array elements to the string buffer in the format:<br>
     * [0] del [1] del ... del [arrayLast]
     * 
     * @param sb
     *            the StringBuffer to append to
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return StringBuffer (for chaining appendMethods)
     */
    public static StringBuffer append(StringBuffer sb, double[] array, String del) {
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(del);
            }
            // Each double is written in the form of Double.toString, so 1 appears as "1.0".
            sb.append(array[i]);
        }
        return sb;
    }

    /**
     * Adds the double to the end of the array, making a new array.
     * 
     * @param array
     *            The array, which is added at the end with the objToAdd
     * @param objToAdd
     *            The object which is added to the end of the array
     * @return A new array with one object more than the old one.
     */
    public static double[] add(double[] array, double objToAdd) {
        double[] newArray = new double[array.length + 1];
        if (array.length > 0) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        newArray[array.length] = objToAdd;
        return newArray;
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>double</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param value
     *            value to locate
     * @return Index in the array
     */
    public static int indexOf(double[] array, double value) {
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>double</code>, or -1 if the object is not found.
     * 
     * @param array
     *            Array to search in
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the end index (exclusive) of the search
     * @param value
     *            value to locate
     * @return Index in the array, -1 when not found
     */
    public static int indexOf(double[] array, int offset, int length, double value) {
        for (int i = offset; i < length; i++) {
            // Uses ==, so NaN is never found and removeValue leaves it in place. 0.0 and -0.0
            // match each other. The end index is exclusive and is not clamped.
            if (array[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * Removes the first occurrence of <code>value</code> from the array, and
     * <b>returns</b> a the new array.
     * 
     * @param array
     *            Array to remove value from
     * @param value
     *            value to remove
     * @return New array without the first occurrence of the value
     */
    public static double[] removeValue(double[] array, double value) {
        int indx = indexOf(array, value);
        if (indx != -1)
            return remove(array, indx);
        else
            return array;
    }

    /**
     * Removes the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value is removed
     * @param position
     *            The position of the value that is removed
     * @return A new array with one object less than the old one.
     */
    public static double[] remove(double[] array, int position) {
        if (position < 0 || position >= array.length) {
            throw new IndexOutOfBoundsException(" " + array.length + "," + position);
        } else {
            double[] newArray = new double[array.length - 1];
            if (position > 0) {
                System.arraycopy(array, 0, newArray, 0, position);
            }
            if (position + 1 < array.length) {
                System.arraycopy(array, position + 1, newArray, position, array.length - 1 - position);
            }
            return newArray;
        }
    }

    /**
     * Inserts the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value should be inserted.
     * @param position
     *            A old index which is now to be a slot where a new value should be put.
     * @param valueThatInserted
     *            The new value that is to be inserted
     * @return A new array with one object more than the old one. IndexOutOfBounds is
     *         only thrown for a negative position, since the array is expanded if necessary
     */
    public static double[] add(double[] array, int position, double valueThatInserted) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        // Gap slots keep 0.0 when the position lies beyond the end.
        int newLen = Math.max(array.length, position) + 1;
        double[] newArray = new double[newLen];
        newArray[position] = valueThatInserted;
        if (position == 0)
            System.arraycopy(array, 0, newArray, 1, array.length);
        else if (position < array.length) {
            System.arraycopy(array, 0, newArray, 0, position);
            System.arraycopy(array, position, newArray, position + 1, array.length - position);
        } else if (position >= array.length) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        return newArray;
    }

    /**
     * Add an array to a new array
     * 
     * @param firstArray
     *            first added array, added in the start of the new array
     * @param secondArray
     *            second array, added after firstArray in the new array
     * @return the new array
     */
    public static double[] addAll(double[] firstArray, double[] secondArray) {
        int newLen = firstArray.length + secondArray.length;
        double[] newArray = new double[newLen];
        if (firstArray.length > 0) {
            System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
        }
        if (secondArray.length > 0) {
            System.arraycopy(secondArray, 0, newArray, firstArray.length, secondArray.length);
        }
        return newArray;
    }

    /**
     * Add an second array into the first in a new array
     * 
     * @param firstArray
     *            first added array, added in the start or in the middle of the new array
     * @param position
     *            the position of the second part. The firstPart is inserted in the position,
     *            pushing the elements after the position to the right
     * @param insertedArray
     *            the array that is inserted in the array
     * @return the new array
     */
    public static double[] addAll(double[] firstArray, int position, double[] insertedArray) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        int newLen = Math.max(firstArray.length, position) + insertedArray.length;
        double[] newArray = new double[newLen];
        if (firstArray.length != 0) {
            if (position == 0)
                System.arraycopy(firstArray, 0, newArray, insertedArray.length, firstArray.length);
            else if (position < firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, position);
                System.arraycopy(firstArray, position, newArray, position + insertedArray.length,
                        firstArray.length - position);
            } else if (position >= firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
            }
        }
        if (insertedArray.length > 0) {
            System.arraycopy(insertedArray, 0, newArray, position, insertedArray.length);
        }
        return newArray;
    }

    /**
     * Returns array initiated to <code>value</code>.
     * 
     * @param size
     *            size of the new array
     * @param value
     *            the value that repeats in the array
     * @return Initiated array.
     */
    public static double[] initArray(int size, double value) {
        return initArray(new double[size < 0 ? 0 : size], value);
    }

    /**
     * Initiates array to <code>value</code>.
     * 
     * @param array
     *            the array that will be filled with the value.
     * @param value
     *            the value that repeats in the array
     * @return array
     */
    public static double[] initArray(double[] array, double value) {
        for (int i = 0; i < array.length; i++)
            array[i] = value;
        return array;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(double[] array, double value) {
        return indexOf(array, 0, array.length, value) > -1;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param array
     *            the array that the value is tested for
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the length of the search
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static boolean contains(double[] array, int offset, int length, double value) {
        int end = Math.min(offset + length, array.length);
        return indexOf(array, offset, end, value) > -1;
    }

    /**
     * Fill part of the array with a value.
     * 
     * @param array
     *            array that is filled with the value
     * @param offset
     *            the start index of the begin of the filling.
     * @param length
     *            the length of the fill
     * @param value
     *            the value that the array is filled with
     */
    public static void initFromLen(double[] array, int offset, int length, double value) {
        int end = Math.min(offset + length, array.length);
        for (int i = offset; i < end; i++) {
            array[i] = value;
        }
    }

    // ==========================================================
    // Object

    /**
     * Returns an new array of the same type as the given array.
     * 
     * @param <T>
     *            the array type of the array
     * @param objects
     *            the array to copy the type from
     * @param length
     *            the length of the new array
     * @return T[]
     */
    public static <T> T[] newObjArray(T[] objects, final int length) {
        // The runtime component type of the argument is used, not the static T. A String[] seen as
        // Object[] therefore yields another String[], and storing a value of a different type into
        // the result throws ArrayStoreException in add, addAll and the other methods built on
        // this. Entries start as null, and a negative length throws NegativeArraySizeException.
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) objects.getClass().getComponentType();

        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(cls, length);

        return result;
    }

    /**
     * Makes a copy of the sub-array with the specified length
     * (<code>startIndex</code> + <code>length</code> &le; length of
     * <code>array</code>).
     * 
     * @param array
     *            the array where elements are copied from
     * @param fromIndex
     *            the index of the the first element which is copied to the
     *            result
     * @param length
     *            the length of the target array
     * @return Copy of the array.
     */
    public static <T> T[] subFromLen(T[] array, int fromIndex, int length) {
        // The result always has exactly length slots, and slots past the end of the source stay
        // null. A fromIndex at or beyond the end gives an array of nulls.
        T[] newArray = newObjArray(array, length);
        if (fromIndex < array.length) {
            if (fromIndex + length >= array.length)
                length = array.length - fromIndex;
            if (length > 0)
                System.arraycopy(array, fromIndex, newArray, 0, length);
        }
        return newArray;
    }

    /**
     * Adds the object to the end of the array, making a new array.
     * 
     * @param array
     *            The array, which is added at the end with the objToAdd
     * @param objToAdd
     *            The object which is added to the end of the array
     * @return A new array with one object more than the old one.
     */
    public static <T> T[] add(T[] array, T objToAdd) {
        // The new array takes its component type from array, not from objToAdd.
        T[] newArray = newObjArray(array, array.length + 1);
        if (array.length > 0) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        // Throws ArrayStoreException when objToAdd does not fit the runtime component type of
        // array, even though it satisfies T at compile time.
        newArray[array.length] = objToAdd;
        return newArray;
    }

    public static <T> T[] collectionToArray(T[] array, Collection<T> col) {
        // The capacity is fixed from col.size(), so the collection must not grow between that call
        // and the loop, or the loop writes past the end. Elements keep iteration order, and null
        // entries are stored as null.
        T[] newArray = newObjArray(array, array.length + col.size());
        if (array.length > 0) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        int i = 0;
        for (T s : col) {
            newArray[array.length + i] = s;
            i++;
        }
        return newArray;
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>T</code>, or -1 if the object is not found.
     * 
     * @param <T>
     *            the array type of the array
     * @param array
     *            Array to search in
     * @param value
     *            value to locate
     * @return Index in the array
     */
    public static <T> int indexOf(final T[] array, T value) {
        // The whole array is searched with identity first, then equals.
        return indexOf(array, 0, array.length, value);
    }

    /**
     * Returns the index in this array of the first occurrence of the specified
     * <code>T</code>, or -1 if the object is not found.
     * 
     * @param <T>
     *            the array type of the array
     * @param array
     *            Array to search in
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the end index (exclusive) of the search
     * @param value
     *            value to locate
     * @return Index in the array, -1 when not found
     */
    public static <T> int indexOf(final T[] array, final int offset, final int length, T value) {
        for (int i = offset; i < length; i++) {
            // Identity is checked first, which also matches a null value against a null slot.
            // Otherwise equals is called on the array element, never on value, so a null value
            // only ever matches null slots. The end index is exclusive and is not clamped.
            if (array[i] == value)
                return i;
            else if (array[i] != null && value != null && array[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Removes the first occurrence of <code>value</code> from the array, and
     * <b>returns</b> a the new array.
     * 
     * @param <T>
     *            the array type of the array
     * @param array
     *            Array to remove value from
     * @param value
     *            value to remove
     * @return New array without the first occurrence of the value
     */
    public static <T> T[] removeValue(T[] array, T value) {
        // When nothing matches, the same array instance is returned, so callers cannot count on a
        // fresh copy. Only the first match is removed.
        int indx = indexOf(array, value);
        if (indx != -1) {
            return remove(array, indx);
        }
        return array;
    }

    /**
     * Removes, for every element of <code>values</code>, its first occurrence
     * from the array, and <b>returns</b> a the new array.
     * 
     * @param <T>
     *            the array type of the array
     * @param array
     *            Array to remove value from
     * @param values
     *            values to remove
     * @return New array without the removed occurrences
     */
    public static <T> T[] removeValues(T[] array, T[] values) {
        // A null array or null values returns the first argument unchanged, possibly null. Each
        // element of values removes at most one occurrence, matched with equals and null-aware
        // through List.indexOf, so listing a value twice removes two occurrences. Example: {a, b,
        // a} minus {a, a} gives {b}.
        if (array == null || values == null) {
            return array;
        }
        List<T> al = new ArrayList<T>(Arrays.asList(array));
        for (int i = 0; i < values.length; i++) {
            int ind = al.indexOf(values[i]);
            if (ind >= 0) {
                al.remove(ind);
            }
        }
        // Presized to the final count so that toArray fills this array, and the result keeps the
        // component type of the input rather than becoming a plain Object[].
        T[] strA = newObjArray(array, al.size());
        return al.toArray(strA);
    }

    /**
     * Removes the object in the array at the selected index, making a new array.
     * 
     * @param <T>
     *            the array type of the array
     * @param array
     *            The array, in which a value is removed
     * @param position
     *            The position of the value that is removed
     * @return A new array with one object less than the old one.
     */
    public static <T> T[] remove(T[] array, int position) {
        // A valid position always yields a new array one shorter, with its component type taken
        // from array. Removing the only element gives an empty array.
        if (position < 0 || position >= array.length) {
            throw new IndexOutOfBoundsException(" " + array.length + "," + position);
        } else {
            T[] newArray = newObjArray(array, array.length - 1);
            if (position > 0) {
                System.arraycopy(array, 0, newArray, 0, position);
            }
            if (position + 1 < array.length) {
                System.arraycopy(array, position + 1, newArray, position, array.length - 1
                        - position);
            }
            return newArray;
        }
    }

    /**
     * Inserts the value in the array at the selected index, making a new array.
     * 
     * @param array
     *            The array, in which a value should be inserted.
     * @param position
     *            A old index which is now to be a slot where a new value should be put.
     * @param valueThatInserted
     *            The new value that is to be inserted
     * @return A new array with one object more than the old one. IndexOutOfBounds is
     *         only thrown for a negative position, since the array is expanded if necessary
     */
    public static <T> T[] add(T[] array, int position, T valueThatInserted) {
        if (position < 0) {
            throw new IndexOutOfBoundsException(" " + position);
        }
        // The position may exceed the length, and the gap is then left as null. Example: {a, b} at
        // position 4 gives {a, b, null, null, v}. Position equal to the length appends.
        int newLen = Math.max(array.length, position) + 1;
        T[] newArray = newObjArray(array, newLen);
        newArray[position] = valueThatInserted;
        if (position == 0)
            System.arraycopy(array, 0, newArray, 1, array.length);
        else if (position < array.length) {
            System.arraycopy(array, 0, newArray, 0, position);
            System.arraycopy(array, position, newArray, position + 1, array.length - position);
        } else if (position >= array.length) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        return newArray;
    }

    /**
     * Add an array to a new array
     * 
     * @param firstArray
     *            first added array, added in the start of the new array
     * @param secondArray
     *            second array, added after firstArray in the new array
     * @return the new array
     */
    public static <T> T[] addAll(T[] firstArray, T[] secondArray) {
        int newLen = firstArray.length + secondArray.length;
        // The component type comes from firstArray only. Elements of secondArray must fit it, or
        // arraycopy throws ArrayStoreException.
        T[] newArray = newObjArray(firstArray, newLen);
        if (firstArray.length > 0) {
            System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
        }
        if (secondArray.length > 0) {
            System.arraycopy(secondArray, 0, newArray, firstArray.length, secondArray.length);
        }
        return newArray;
    }

    /**
     * Add an second array into the first in a new array
     * 
     * @param firstArray
     *            first added array, added in the start or in the middle of the new array
     * @param position
     *            the position of the second part. The firstPart is inserted in the position,
     *            pushing the elements after the position to the right
     * @param insertedArray
     *            the array that is inserted in the array
     * @return the new array
     */
    public static <T> T[] addAll(T[] firstArray, int position, T[] insertedArray) {
        if (position < 0)
            throw new IndexOutOfBoundsException(" " + position);
        int newLen = Math.max(firstArray.length, position) + insertedArray.length;
        // A position past the end leaves null slots between the old elements and the inserted
        // ones. Example: {a} with {x, y} at position 3 gives {a, null, null, x, y}.
        T[] newArray = newObjArray(firstArray, newLen);
        if (firstArray.length != 0) {
            if (position == 0)
                System.arraycopy(firstArray, 0, newArray, insertedArray.length, firstArray.length);
            else if (position < firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, position);
                System.arraycopy(firstArray, position, newArray, position + insertedArray.length,
                        firstArray.length - position);
            } else if (position >= firstArray.length) {
                System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
            }
        }
        if (insertedArray.length > 0) {
            System.arraycopy(insertedArray, 0, newArray, position, insertedArray.length);
        }
        return newArray;
    }

    /**
     * Returns array initiated to <code>value</code>.
     * 
     * @param <T>
     *            the type of the new array elements
     * @param cls
     *            the class of the new array elements
     * @param size
     *            size of the new array
     * @param value
     *            the value that repeats in the array
     * @return Initiated array.
     */
    public static <T> T[] initArray(Class<T> cls, int size, T value) {
        // cls must be a reference type. For a primitive class such as int.class, the created array
        // is not an Object[] and the cast throws ClassCastException. A negative size is treated as
        // 0.
        @SuppressWarnings("unchecked")
        T[] newArray = (T[]) (Object[]) Array.newInstance(cls, size < 0 ? 0 : size);
        return initArray(newArray, value);
    }

    /**
     * Initiates array to <code>value</code>.
     * 
     * @param <T>
     *            the type of the new array elements
     * @param array
     *            the array that will be filled with the value.
     * @param value
     *            the value that repeats in the array
     * @return array
     */
    public static <T> T[] initArray(T[] array, T value) {
        for (int i = 0; i < array.length; i++)
            array[i] = value;
        return array;
    }

    /**
     * Initiates the two-dimensional array to <code>value</code>.
     * 
     * @param array
     *            the array that will be filled with the value
     * @param value
     *            the value that repeats in the array
     * @return the filled array
     */
    public static Object[] initArray2(Object[][] array, Object value) {
        // Fills every row, and rows may differ in length. A null row throws NullPointerException.
        // The outer array passed in is returned, typed as Object[].
        for (int i = array.length - 1; i >= 0; i--) {
            for (int j = array[i].length - 1; j >= 0; j--) {
                array[i][j] = value;
            }
        }
        return array;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param <T>
     *            the array type of the array
     * @param array
     *            the array that the value is tested for
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static <T> boolean contains(T[] array, T value) {
        // Matches by identity or equals, so a null value finds the first null slot.
        return indexOf(array, 0, array.length, value) > -1;
    }

    /**
     * Test if the value occurs in the array
     * 
     * @param <T>
     *            the array type of the array
     * @param array
     *            the array that the value is tested for
     * @param offset
     *            the position from which to begin the search
     * @param length
     *            the length of the search
     * @param value
     *            the seeked value
     * @return true when the value occurs in the array else false
     */
    public static <T> boolean contains(T[] array, int offset, int length, T value) {
        // The end is offset+length clamped to the array, so an overlong length does not throw. If
        // offset+length overflows int, the end is negative and nothing is searched.
        int end = Math.min(offset + length, array.length);
        return indexOf(array, offset, end, value) > -1;
    }

    /**
     * Fill part of the array with a value.
     * 
     * @param <T>
     *            the array type of the array
     * @param array
     *            array that is filled with the value
     * @param offset
     *            the start index of the begin of the filling.
     * @param length
     *            the length of the fill
     * @param value
     *            the value that the array is filled with
     */
    public static <T> void initFromLen(T[] array, int offset, int length, T value) {
        // The end is clamped to the array, so a length running past the end fills only to the last
        // slot. A negative offset throws ArrayIndexOutOfBoundsException.
        int end = Math.min(offset + length, array.length);
        for (int i = offset; i < end; i++) {
            array[i] = value;
        }
    }

    /**
     * Returns string representation of the array in the format:<br>
     * array[0]/del/array[1]/del/array[2]/del/.../array[arrayLast]<br>
     * or <i>array[0], array[1], ...</i> and so on. When an element is null,
     * the empty string is used instead.
     * 
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return String representation of the array.
     */
    public static String toString(Object[] array, String del) {
        return append(new StringBuffer(), array, del, "").toString();
    }

    /**
     * Appends array elements to the string buffer in the format: [0] del [1]
     * del ... del [arrayLast]
     * 
     * @param sb
     *            the StringBuffer to append to
     * @param array
     *            the array to get the string representation for
     * @param del
     *            the delimiter string
     * @return StringBuffer (for chaining appendMethods)
     */
    public static StringBuffer append(StringBuffer sb, Object[] array, String del, String ifNull) {
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(del);
            }
            // Null elements are replaced by ifNull, and every other element is written through its
            // own toString. Example: {"a", null, "b"} with "," and "?" appends "a,?,b".
            String s = array[i] == null ? ifNull : array[i].toString();
            sb.append(s);
        }
        return sb;
    }

    /**
     * Returns string-array initiated to <code>value</code>.
     * 
     * @param size
     *            size of the new array
     * @param value
     *            the value that repeats in the array
     * @return string-array initiated.
     */
    public static String[] initArray(int size, String value) {
        // A negative size is treated as 0 instead of throwing.
        return initArray(new String[size < 0 ? 0 : size], value);
    }

    /**
     * Creates a new array from the original array and adds all the elements in the
     * collection collectionOfStrings to the array
     * 
     * @param array
     *            The array to which the collection should be added. Not changed.
     * @param collectionOfStrings
     *            Elements from that collection are converted to strings with the toString()
     *            method
     * @return A new array contain both the old array and the converted elements from
     *         the collectionOfStrings collection.
     */
    public static String[] addAll(String[] array, Collection<?> collectionOfStrings) {
        int newLen = array.length + collectionOfStrings.size();
        // The capacity is fixed from size(), so the collection must not grow while it is iterated.
        // Null elements stay null rather than becoming the text "null". The input array is only
        // read.
        String[] newArray = new String[newLen];
        if (array.length > 0) {
            System.arraycopy(array, 0, newArray, 0, array.length);
        }
        int i = array.length;
        Iterator<?> iter = collectionOfStrings.iterator();
        Object obj = null;
        while (iter.hasNext()) {
            obj = iter.next();
            newArray[i++] = obj == null ? null : obj.toString();
        }
        return newArray;
    }

    /**
     * Compares two arrays.
     */
    public static int compare(int[] o1, int[] o2) {
        int j;

        // Lexicographic: the first unequal pair decides through Util.compare. When one array is a
        // prefix of the other, the shorter sorts first. The length difference is returned as is,
        // so {1, 2} against {1, 2, 3, 4} gives -2; callers must test the sign only.
        int compLen = Math.min(o1.length, o2.length);
        for (int i = 0; i < compLen; i++) {
            j = Util.compare(o1[i], o2[i]);
            if (j != 0)
                return j;
        }

        return o1.length - o2.length;
    }

    /**
     * Compares two arrays.
     */
    public static int compare(long[] o1, long[] o2) {
        int j;

        // Same ordering as the int version; the result is only meaningful by its sign.
        int compLen = Math.min(o1.length, o2.length);
        for (int i = 0; i < compLen; i++) {
            j = Util.compare(o1[i], o2[i]);
            if (j != 0)
                return j;
        }

        return o1.length - o2.length;
    }

    /**
     * Compares two arrays.
     */
    public static int compare(boolean[] o1, boolean[] o2) {
        int j;

        // Same ordering as the int version, with each pair decided by Util.compare on booleans.
        int compLen = Math.min(o1.length, o2.length);
        for (int i = 0; i < compLen; i++) {
            j = Util.compare(o1[i], o2[i]);
            if (j != 0)
                return j;
        }

        return o1.length - o2.length;
    }

    public static boolean[] copy(boolean[] a) {
        // Null and empty inputs come back as the same instance, not a copy. Any other input gets a
        // new array with equal contents. The backward loop order has no effect.
        if (a == null || a.length == 0) {
            return a;
        }

        boolean[] b = new boolean[a.length];
        for (int i = a.length - 1; i >= 0; i--) {
            b[i] = a[i];
        }
        return b;
    }

    public static int[] copy(int[] a) {
        // Null and empty inputs are returned as themselves, so a caller may share an empty array
        // with its source.
        if (a == null || a.length == 0) {
            return a;
        }

        int[] b = new int[a.length];
        for (int i = a.length - 1; i >= 0; i--) {
            b[i] = a[i];
        }
        return b;
    }

    public static long[] copy(long[] a) {
        // Null and empty inputs are returned as themselves; all others are copied element by
        // element.
        if (a == null || a.length == 0) {
            return a;
        }

        long[] b = new long[a.length];
        for (int i = a.length - 1; i >= 0; i--) {
            b[i] = a[i];
        }
        return b;
    }

    public static Object[] copy(Object[] a) {
        // An empty input is returned as itself and keeps its component type.
        if (a == null || a.length == 0) {
            return a;
        }

        // A non-empty result is always a plain Object[], whatever the component type of a, so it
        // cannot be cast back to a String[]. Elements are shared, not copied.
        Object[] b = new Object[a.length];
        for (int i = a.length - 1; i >= 0; i--) {
            b[i] = a[i];
        }
        return b;
    }

    /**
     * Converts an array to a set.
     */
    public static <T> Set<T> toSet(final T[] a) {
        // Null gives null, not an empty set.
        if (a == null) {
            return null;
        }

        // Presized to the array length. Duplicates collapse under equals and hashCode, a null
        // element is kept as a single null entry, and the set has no defined order.
        Set<T> ret = new HashSet<T>(a.length);
        for (int i = 0; i < a.length; i++) {
            ret.add(a[i]);
        }
        return ret;
    }
}
