/*
 * Searches and sorts a slice [start, end) of a long array kept in ascending or descending order,
 * so a sorted list of longs can live in a plain array with a separate count. A missed search
 * returns -(insertion point) - 1; insert at that point keeps the order, and delete closes the gap.
 */
package st.ata.util;

import java.util.Arrays;

/**
 * Searches, sorts and edits ranges of long arrays, with the contract of IntBuffers: a missing key
 * gives (-(insertion point) - 1).
 */
public class LongArrays
{
   /**
    * Requires a[start, end) ascending; with duplicates, any matching index may come back. Example:
    * {10, 20, 30}, key 25: mid 1 gives low 2, then mid 2 gives high 1, so it returns -(2 + 1) =
    * -3, insertion point 2.
    */
   public static int binarySearchAscending (long[] a, long key, int start, int end)
   {
       checkRange(a.length, start, end);

       int low = start;
       int high = end - 1;

       while (low <= high)
       {
           // The unsigned shift keeps the midpoint right even when low + high overflows an int.
           int mid = (low + high) >>> 1;
           long midVal = a[mid];

           if (midVal < key)
           {
               low = mid + 1;
           }
           else if (midVal > key)
           {
               high = mid - 1;
           }
           else
           {
               return mid;
           }
       }
       return -(low + 1);
   }

   /**
    * Mirror of the ascending search for a descending range; the insertion point keeps descending
    * order.
    */
   public static int binarySearchDescending (long[] a, long key, int start, int end)
   {
       checkRange(a.length, start, end);

       int low = start;
       int high = end - 1;

       while (low <= high)
       {
           int mid = (low + high) >>> 1;
           long midVal = a[mid];

           if (midVal > key)
           {
               low = mid + 1;
           }
           else if (midVal < key)
           {
               high = mid - 1;
           }
           else
           {
               return mid;
           }
       }
       return -(low + 1);
   }

   public static int interpolatedSearchAscending (long[] a, long key, int start, int end)
   {
       checkRange(a.length, start, end);

       int low = start;
       int high = end - 1;

       while (low <= high)
       {
           long lowVal = a[low];
           long highVal = a[high];

           // Keys outside [lowVal, highVal] are placed at once: before low, or after high as
           // -(high + 1) - 1.
           if (key < lowVal)
           {
               return -(low + 1);
           }
           else if (highVal < key)
           {
               return -(high + 2);
           }
           else if (lowVal == highVal)
           {
               // Every value in the range is equal and the key lies between them, so low matches.
               return low;
           }

           // The checks above give lowVal <= key <= highVal, so mid stays in [low, high]. Example:
           // {0, 10, 20, 30, 40}, key 30: 30 / 40 * 4 = 3, found on the first probe.
           int mid = low + interpolate(key - lowVal, highVal - lowVal, high - low);

           long midVal = a[mid];

           if (midVal < key)
           {
               low = mid + 1;
           }
           else if (midVal > key)
           {
               high = mid - 1;
           }
           else
           {
               return mid;
           }
       }
       return -(low + 1);
   }

   public static int interpolatedSearchDescending (long[] a, long key, int start, int end)
   {
       checkRange(a.length, start, end);

       int low = start;
       int high = end - 1;

       while (low <= high)
       {
           long lowVal = a[low];
           long highVal = a[high];

           if (key > lowVal)
           {
               return -(low + 1);
           }
           else if (highVal > key)
           {
               return -(high + 2);
           }
           else if (lowVal == highVal)
           {
               return low;
           }

           int mid = low + interpolate(lowVal - key, lowVal - highVal, high - low);

           long midVal = a[mid];

           if (midVal > key)
           {
               low = mid + 1;
           }
           else if (midVal < key)
           {
               high = mid - 1;
           }
           else
           {
               return mid;
           }
       }
       return -(low + 1);
   }

   /** part * span / whole, for 0 <= part <= whole, without overflow. */
   private static int interpolate (long part, long whole, int span)
   {
       if (whole < 0 || part < 0)
       {
           // the difference overflowed a long: fall back to the middle
           return span / 2;
       }
       // part <= whole, so the quotient is at most 1 and the result at most span.
       return (int) ((double) part / (double) whole * span);
   }

   public static void sortAscending (long[] a, int start, int end)
   {
       Arrays.sort(a, start, end);
   }

   public static void sortDescending (long[] a, int start, int end)
   {
       // Sorts ascending, then reverses the range in place.
       Arrays.sort(a, start, end);
       for (int i = start, j = end - 1; i < j; i++, j--)
       {
           long t = a[i];
           a[i] = a[j];
           a[j] = t;
       }
   }

   /**
    * Inserts v at idx into the first count elements of a, moving the later ones up by one.
    */
   public static void insert (long[] a, long v, int idx, int count)
   {
       // Needs count < a.length and 0 <= idx <= count; the caller raises its own count. Example:
       // {1, 3, 5, _}, count 3, insert 4 at 2 gives {1, 3, 4, 5}.
       System.arraycopy(a, idx, a, idx + 1, count - idx);
       a[idx] = v;
   }

   /**
    * Deletes the element at idx from the first count elements of a, moving the later ones down.
    */
   public static void delete (long[] a, int idx, int count)
   {
       // The old last element stays in slot count - 1; the caller lowers its count.
       System.arraycopy(a, idx + 1, a, idx, count - idx - 1);
   }

   /**
    * start == end is a valid empty range, for which the searches return -(start + 1).
    */
   private static void checkRange (int arrayLen, int fromIndex, int toIndex)
   {
       if (fromIndex > toIndex)
       {
          throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
       }
       if (fromIndex < 0)
       {
           throw new ArrayIndexOutOfBoundsException(fromIndex);
       }
       if (toIndex > arrayLen)
       {
           throw new ArrayIndexOutOfBoundsException(toIndex);
       }
   }
}
