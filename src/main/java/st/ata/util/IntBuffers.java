package st.ata.util;

import java.nio.IntBuffer;

public class IntBuffers
{
   /**
    * Searches indices 0 up to limit() with absolute gets. The buffer's position is ignored and
    * left unchanged.
    */
   public static int binarySearchAscending (IntBuffer a, int key)
   {
       return binarySearchAscending(a, key, 0, a.limit());
   }

   public static int interpolatedSearchAscending (IntBuffer a, int key)
   {
       return interpolatedSearchAscending(a, key, 0, a.limit());
   }

   /**
    * Searches a range of the specified buffer of ints for the specified value
    * using the binary search algorithm.  The range must be <i>sorted</i>
    * (as by the {@link java.util.Arrays#sort(int[], int, int)} method)
    * prior to making this call.  If it is not sorted, the results are undefined.
    * If the range contains multiple elements with the specified value,
    * there is no guarantee which one will be found.
    *
    * @param a the buffer to be searched
    * @param key the value to be searched for
    * @param start the index of the first element (inclusive) to be
    *          searched
    * @param end the index of the last element (exclusive) to be searched
    * @return index of the search key, if it is contained in the buffer;
    *         otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>.  The
    *         <i>insertion point</i> is defined as the point at which the
    *         key would be inserted into the buffer: the index of the first
    *         element in the range greater than the key,
    *         or <tt>end</tt> if all
    *         elements in the range are less than the specified key.  Note
    *         that this guarantees that the return value will be &gt;= 0 if
    *         and only if the key is found.
    * @throws IllegalArgumentException if <tt>start &gt; end</tt>
    * @throws ArrayIndexOutOfBoundsException if <tt>start &lt; 0 or end &gt; a.limit()</tt>
    */
   public static int binarySearchAscending (IntBuffer a, int key, int start, int end)
   {
       checkRange(a.limit(), start, end);

       // high is inclusive. An empty range (start == end) skips the loop and returns -(start + 1).
       int low = start;
       int high = end - 1;

       while (low <= high)
       {
           int mid = (low + high) >> 1;

           assert mid >= start && mid <= end: "mid:"+mid+" start:"+start+" end:"+end;
           
           int midVal = a.get(mid);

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
               return mid; // key found
           }
       }
       // low is the insertion point. For example, {2, 4, 6} with key 5 ends with low 2 and returns
       // -3.
       return -(low + 1);  // key not found.
   } //binarySearchAscending


   /**
    * Searches a range of the specified buffer of ints for the specified value
    * using the interpolated search algorithm.  The range must be <i>sorted</i>
    * in ascending order (as by the {@link java.util.Arrays#sort(int[], int, int)} method)
    * prior to making this call.  If it is not sorted, the results are undefined.
    * If the range contains multiple elements with the specified value,
    * there is no guarantee which one will be found.
    *
    * @param a the buffer to be searched
    * @param key the value to be searched for
    * @param start the index of the first element (inclusive) to be
    *          searched
    * @param end the index of the last element (exclusive) to be searched
    * @return index of the search key, if it is contained in the buffer;
    *         <tt>start - 1</tt> if the key is smaller than the current low value,
    *         <tt>-(end + 1)</tt> if it is greater than the current high value;
    *         otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>.
    * @throws IllegalArgumentException if <tt>start &gt; end</tt>
    * @throws ArrayIndexOutOfBoundsException if <tt>start &lt; 0 or end &gt; a.limit()</tt>
    */
   public static int interpolatedSearchAscending (IntBuffer a, int key, int start, int end)
   {
       checkRange(a.limit(), start, end);

       int low = start;
       int high = end - 1;

       while (low <= high)
       {
           int lowVal= a.get(low);
           int highVal= a.get(high);

           // The bounds are rechecked on each narrowed range, so a key absent from the middle can
           // also end here. For example, {10, 20, 30} with key 15 moves low to index 1 and then
           // returns start - 1, here -1.
           if (key < lowVal)
           {
               return start-1;
           }
           else
           if (highVal < key)
           {
              return -(end+1);
           }
           else
           if (lowVal == highVal)
           {
              assert low == high: "low = "+low+" high = "+high;

              return low;
           }

           // Long arithmetic keeps key - lowVal, its product with the index span, and highVal -
           // lowVal from overflowing int. Example {0, 10, 20, 30, 40} with key 30: 0 + 30 * 4 / 40
           // = 3. Since lowVal <= key <= highVal, mid stays within low..high.
           int mid = low + (int) (((long)key - lowVal) * (high - low) / ((long)highVal - lowVal));

           assert mid >= start && mid <= end: "mid:"+mid+" start:"+start+" end:"+end;

           int midVal = a.get(mid);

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
               return mid; // key found
           }
       }
       return -(low + 1);  // key not found.
   } //interpolatedSearchAscending


   private static void checkRange(int arrayLen, int fromIndex, int toIndex)
   {
       // start == end is allowed and means an empty range.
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
